/*
 * Shows one podcast's episode list and drives playback, downloading and ringtone-setting for it
 * through two bound services and local broadcasts. onCreate either builds the playlist straight
 * from string-array resources or, when the playlist is expandable, asks the playlist manager
 * service to load or expand it; the manager's broadcasts then replace the playlist field, hand it
 * to the audio service and refresh the RecyclerView. onStart binds the audio and cache services
 * and registers four receivers, and onStop unbinds the services, unregisters the receivers and
 * cancels the cache sync. A background sync task matches each episode's cache status against files
 * on disk and against the service's current track. Context-menu and options-menu handlers turn
 * user choices into service intents for play, pause, stop, download, delete, share and sound
 * setting.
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
import android.support.v4.content.ContextCompat;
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
import java.util.Date;

/**
 * Passed to the PlaylistAdapter in refreshList as its click, context-menu and cache listener, so
 * row taps and long presses arrive here with the row position.
 */
public class Podcast24863 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
                                                           EpisodeListeners.ContextMenuListener,
                                                           PlaylistAdapter.AdapterClickListener,
                                                           PlaylistAdapter.AdapterCacheListener
{
   /**
    * Static, so shared by every instance of this activity; while true, the context menu offers
    * download entries for remote episodes that are not yet cached.
    */
   private static boolean showDownloadOptions = true;
   /**
    * Shared by all instances; shouldShowAds asks it whether ads may be shown.
    */
   private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
   /**
    * Last message passed to setStatusText; saved in onSaveInstanceState and shown again in
    * onCreate so the text survives recreation.
    */
   private String statusText;
   /**
    * Handed to AppUtils.getAppName when a share text has to fall back to the app name; this class
    * never changes it from -1.
    */
   int fallbackTitleIndex = -1;

   /**
    * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; most handlers
    * check it for null because binding finishes after onStart returns.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * cacheBound is true once the cache connection has arrived, and cacheBinding while a bind is
    * pending; onStart checks both so it never binds twice.
    */
   private boolean cacheBound;
   private boolean cacheBinding;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the newest sync task only; each new start replaces the reference, and onStop cancels
    * whichever one is held.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated once in onCreateDialog for the track-info dialog and filled with the fields below in
    * onPrepareDialog.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * Text for the track-info dialog sections; an empty or null field hides that section, and each
    * one is saved and restored with the instance state.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Episode whose details are being fetched while the progress dialog is showing; saved as a
    * Parcelable so a recreated activity knows a fetch was under way.
    */
   AudioItem gettingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last live stream whose info download failed; set in the downloader's error
    * callback and compared by differsFromLastHtml so the same stream is not fetched again.
    */
   volatile String lastBadHtml;

   /**
    * autoPlayFirst is reset to false in onCreate and only cleared afterwards; retainingInstance is
    * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean playlistExpandable, autoPlayFirst, retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * progressWhenReady records a refresh animation requested before the refresh menu item existed,
    * and onCreateOptionsMenu starts it then; needRefreshAction decides whether the refresh item
    * stays in the menu.
    */
   private boolean progressWhenReady, needRefreshAction;
   /**
    * True from the moment the track-info dialog is shown until it is dismissed or cancelled;
    * onCreate uses it to pick a zero maximum age when loading the playlist.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheSnapshot cacheData;
   private SeekBar seekBar;
   private TextView currentTimeView, trackTitleView;
   private int headerColor;
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and row index kept across the permission
    * and system-settings round trips; -1 in either means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionItem = -1;

   /**
    * Replaced in onStart with the play mode read from PodcastPreferences.
    */
   private PlayMode playerType = PlayMode.STREAM;
   /**
    * Created once and reused by setRepeatMode, so quick repeated taps change the text of one toast
    * instead of queuing several.
    */
   private Toast toast = null;
   private int lastSeekPosition = 0xdfffffff, lastProgress = 0xdfffffff;
   /**
    * serviceBound is set when the audio service connects; serviceBinding is set as a bind starts,
    * so onStart does not bind again while one is pending.
    */
   private boolean serviceBound = false, serviceBinding = false;
   /**
    * Gate the context-menu handlers for sound setting and sharing; with these values the ringtone,
    * notification and alarm handlers do nothing, and sharing is offered and shown in the action
    * bar.
    */
   private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareVisible = true;
   private boolean blinkOn = false;
   /**
    * Created with the activity, so it posts to the main thread's looper; task callbacks use it to
    * change dialogs on the UI thread.
    */
   private final Handler handler = new Handler();
   private int initialRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the first of
    * onServiceConnected or refreshList to act on it resets it, so it plays at most once.
    */
   private int autoPlayTrack = -1;


   /**
    * Runs when the audio service binds: the service's playlist wins if it is the same playlist,
    * otherwise an empty service receives this one, and then a cache sync and any pending autoplay
    * start.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The binder is assumed to be the app's ServiceBinder; the null check below covers a
         // service reference that is missing.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A non-empty service playlist is adopted only when it is the same playlist, so the
            // list shows the service's current track and state; if it belongs to another podcast
            // nothing is changed and the service keeps it.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Each place that hands the service a playlist also sets playerType to 2, the
                  // same value createPlayIntent puts in the PLAYER_TYPE extra.
                  audioService.playerType = 2;
                  // isCachingEnabled returns true here, so the service is marked active.
                  audioService.setActive(isCachingEnabled());
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // A service with no playlist, or an empty one, receives this activity's playlist so
               // later play intents have something to index into.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(isCachingEnabled());
            }

            // Started now because the sync's status choices depend on the service's current track,
            // which was unknown before the bind.
            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null)
               cacheSyncTask.execute();

            // An explicit track from the intent takes priority over autoPlayFirst; both are
            // cleared so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
               playTrackAt(0);
               autoPlayFirst = false;
            }
         }

         // Forces onPrepareOptionsMenu to run again so the go-to-current-track item reflects the
         // new service state.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Runs when the cache service binds: it picks the cache files, reactivates the audio service if
    * it plays this playlist, gives the adapter the cache and starts a sync.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         // Selects the cache file named audio_cache.dat, then loads and merges this podcast's own
         // cache file into it; the LOADED broadcast for either name later triggers another sync in
         // AudioCacheServiceReceiver.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast24863_cache.dat");

         if (audioService != null && playlist != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // The service is reactivated only when it holds this playlist; with a null service
            // playlist the outcome depends on isSamePlaylist.
            if (playlist.isSamePlaylist(servicePlaylist))
               audioService.setActive(true);
         }

         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         // From here on the adapter reads each row's download status from the live service.
         if (adapter != null)
            adapter.setCache(audioCacheService);

         cacheSyncTask = new CacheSyncTask();

         if (cacheSyncTask != null)
            cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         // The adapter gets a null cache so rows stop querying the service that just went away.
         cacheData = null;
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
            adapter.setCache((CacheSnapshot)null);
      }
   };


   /**
    * Each run flips the elapsed-time view between visible and invisible; blinkOn holds the state
    * the next run will apply, and a missing view makes the run do nothing.
    */
   private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
      @Override
      public void run()
      {
         if (currentTimeView == null)
            return;

         currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
         blinkOn = !blinkOn;
      }
   });


   /**
    * Polls the service once a second and copies its position to the seek bar and elapsed-time
    * label; it posts itself again only while the service is playing, so polling stops after the
    * first run that finds playback paused or stopped.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
            return;

         if (seekBar == null)
         {
            return;
         }

         int position = audioService.getPosition();

         // A position of -1 is still passed to the seek bar, but the label shows 0:00 instead of a
         // formatted time.
         if (position != -1)
         {
            seekBar.setProgress(position);

            // The view lookup is cached in the field; onStop does not clear it, so the same view
            // is reused on later runs.
            if (currentTimeView == null)
               currentTimeView = (TextView)findViewById(R.id.time_current);

            if (currentTimeView != null)
               currentTimeView.setText(TimeFormatter.format(position));
         }
         else
         {
            seekBar.setProgress(position);

            if (currentTimeView == null)
               currentTimeView = (TextView)findViewById(R.id.time_current);

            if (currentTimeView != null)
               currentTimeView.setText("0:00");
         }

         if (audioService.isPlaying())
            seekBar.postDelayed(this, 1000L);
      }
   };


   /**
    * Updates the list and the position display from audio service broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context receiverContext, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts are ignored unless the service holds this playlist, so playback of another
         // podcast does not redraw this list or move its seek bar.
         if (!isCurrentPlaylistPlaying())
            return;

         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            // A state change can alter any row's playing indicator, so the whole list is redrawn
            // rather than one row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The SEEK_POSITION extra defaults to 0, so a broadcast without it puts the bar and
               // label back at the start.
               int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);

               if (currentTimeView == null)
                  currentTimeView = (TextView)findViewById(R.id.time_current);

               if (currentTimeView != null)
                  currentTimeView.setText(TimeFormatter.format(seekPosition));
            }
            else
               isDebugEnabled();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
         {

         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
         {
            // Errors are shown in the track title view through setStatusText, which also keeps the
            // text for recreation.
            String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

            if (errorMessage != null)
               setStatusText(errorMessage);
         }
      }
   }


   /**
    * Reacts to cache service broadcasts by redrawing rows, re-syncing after a cache file load, and
    * showing delete and error toasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context receiverContext, Intent intent)
      {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                     || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            // Only the lookup runs for downloaded or already-cached uris; the row redraw comes
            // from the STATUS_CHANGE branch.
            if (fromUri != null && fromUri.length() > 0)
               if (playlist != null)
                  playlist.indexOfUri(fromUri);
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

            // The toast appears only when the deleted uri is in this playlist; deletions for other
            // uris are ignored.
            if (fromUri != null && fromUri.length() > 0)
               if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                  Toast.makeText(Podcast24863.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

            // Only loads of the two cache files selected in cacheServiceConnection start a new
            // sync and redraw; other file names are ignored.
            if (filename != null && (filename.equals("audio_cache.dat")
                                        || filename.equals("Podcast24863_cache.dat")))
            {
               cacheSyncTask = new CacheSyncTask();

               if (cacheSyncTask != null)
                  cacheSyncTask.execute();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
         {

         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

            // Empty or missing messages produce no toast.
            if (errorMessage != null && errorMessage.length() > 0)
               Toast.makeText(Podcast24863.this, errorMessage, Toast.LENGTH_LONG).show();
         }
      }
   }


   /**
    * Registered in onStart for the ringtone service's result actions; both branches are empty, so
    * results cause no UI change here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context receiverContext, Intent intent)
      {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
         {

         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
         {

         }
      }
   }


   /**
    * Applies playlists delivered by the playlist manager service and starts or stops the refresh
    * animation around expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // True when the service has no playlist or holds this one, computed before the field
            // is replaced; only then is the service handed the new playlist below.
            boolean playing = audioService != null
                                 && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat mode is reset to OFF on each load, and getShuffleMode returns SEQUENTIAL, so
            // earlier repeat choices on the old playlist object are not carried over.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Podcast24863_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Called after the field is replaced, so syncServicePlaylist compares the service's
               // playlist against the new object.
               syncServicePlaylist(playlist);
               refreshList();
               // Only a loaded playlist is saved again here; an expanded one is saved by the
               // manager because expandPlaylist sets SAVE_AFTER_EXPANDING.
               savePlaylist();

               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // With nothing stored to load, the playlist is rebuilt from the resource arrays
            // instead.
            expandPlaylist();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playing = audioService != null
                                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Podcast24863_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();

               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }

            // Runs whether or not a playlist arrived, so the refresh spinner never outlives the
            // expansion.
            stopRefreshAnimation();
         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {

         }
         else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // Enum valueOf throws IllegalArgumentException for a name that is not a
               // PlaylistStatus constant, so the manager must send exact constant names.
               PlaylistStatus s = PlaylistStatus.valueOf(status);

               switch (s)
               {
                  // Only a failed expansion needs handling here, to stop the spinner that
                  // expandPlaylist started.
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
    * Runs off the UI thread to match each episode's cache record against files on disk and the
    * audio service's state; it returns true when any record was changed so onPostExecute redraws
    * the list.
    */
   private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      @Override
      protected Boolean doInBackground(Void... params)
      {
         // The field is read once into a local, so the loop keeps using the same service object
         // even if onStop clears the field while the task runs.
         AudioCacheService audioCacheService = Podcast24863.this.audioCacheService;
         if (playlist == null || audioCacheService == null)
         {

            return false;
         }

         // Storage availability and the download allowance are read once per run and applied to
         // every row.
         final boolean allowExtStorage = StorageUtils.isExternalStorageAvailable();
         final boolean allowQueued = StorageUtils.isDownloadAllowed();
         boolean changes = false;

         if (audioService != null)
         {
            // When the service is not on this playlist, the current track is an empty item, so no
            // row is treated as the current one.
            final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            final AudioItem currentTrack = playing ? audioService.getCurrentItem() : AudioItem.empty();

            // The cancel check in the loop condition lets onStop stop a long sync between rows.
            for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
            {
               AudioItem item = playlist.getItem(i);

               if (item == null)
                  continue;

               String trackUri = item.uri;
               final boolean isCurrentTrack = item.isSameAs(currentTrack);

               if (audioCacheService.isCached(trackUri))
               {
                  CacheItem cacheItem = audioCacheService.getItem(trackUri);

                  // An item marked available stays so only if external storage is usable, its file
                  // name is non-empty and that file exists under getFilePath; otherwise it is
                  // marked unavailable.
                  if (cacheItem.available)
                  {
                     boolean valid = false;

                     if (allowExtStorage && audioCacheService != null && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                     {
                        valid = true;
                     }

                     if (!valid)
                     {
                        audioCacheService.setAvailable(trackUri, false);
                        changes = true;
                     }
                  }
                  else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                  {
                     // See if the downloaded file is still on disk
                     boolean hasLoopbackEntry = false;

                     if (allowExtStorage && audioCacheService != null && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                     {
                        hasLoopbackEntry = true;
                     }

                     if (!hasLoopbackEntry)
                     {
                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                     }
                     else
                        audioCacheService.setAvailable(trackUri, true);

                     changes = true;
                  }

                  CacheItem.CacheStatus status = cacheItem.status;

                  // Queued downloads are started again only when downloads are allowed, and only
                  // for remote items that are not live streams, because a live stream has no end
                  // to download.
                  if (allowQueued && status == CacheItem.CacheStatus.QUEUED)
                  {
                     if (item.isRemote())
                     {
                        if (!item.type.isLiveStream())
                           audioCacheService.startDownload(item.uri, false);
                     }
                  }
                  else if (status == CacheItem.CacheStatus.PLAYING
                           || status == CacheItem.CacheStatus.STREAMING)
                  {
                     if (!playing || !isCurrentTrack)
                     {
                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                        changes = true;
                     }
                  }
               }

               // The current track's status is taken from the live service: STREAMING or PLAYING
               // while playing, PAUSED while paused; any other service state leaves the record
               // unchanged.
               if (playing && isCurrentTrack)
               {
                  if (audioService.isPlaying())
                  {
                     // Update cache with new state
                     CacheItem.CacheStatus state = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
                                                      : CacheItem.CacheStatus.PLAYING;
                     audioCacheService.setStatus(trackUri, state);
                     changes = true;
                  }
                  else if (audioService.isPaused())
                  {
                     audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                     changes = true;
                  }
               }
            }
         }
         else
         {
            // Without the audio service only the file checks run; the continue statements skip
            // items whose records need no change, so changes becomes true only after a write.
            for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
            {
               AudioItem item = playlist.getItem(i);

               if (item == null)
                  continue;

               String trackUri = item.uri;

               if (audioCacheService.isCached(trackUri))
               {
                  CacheItem cacheItem = audioCacheService.getItem(trackUri);

                  if (cacheItem.available)
                  {
                     boolean valid = false;

                     if (allowExtStorage && audioCacheService != null && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                     {
                        valid = true;
                     }

                     // Example: an item marked available whose file was deleted keeps valid false,
                     // is marked unavailable, sets changes to true, and onPostExecute then redraws
                     // the list.
                     if (!valid)
                        audioCacheService.setAvailable(trackUri, false);
                     else
                        continue;
                  }
                  else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                  {
                     // See if the downloaded file is still on disk
                     boolean hasLoopbackEntry = false;

                     if (allowExtStorage && audioCacheService != null && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())
                     {
                        hasLoopbackEntry = true;
                     }

                     if (!hasLoopbackEntry)
                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                     else
                        audioCacheService.setAvailable(trackUri, true);
                  }
                  else
                     continue;

                  changes = true;
               }
            }

         }

         return changes;
      }


      @Override
      protected void onPostExecute(Boolean result)
      {
         // No redraw after cancellation or when nothing changed, and none if the view is gone.
         if (!isCancelled() && result && recyclerView != null)
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }


      @Override
      protected void onCancelled()
      {
      }
   }


   /**
    * Always false, so any branch guarded by it has no effect.
    */
   private static boolean isDebugEnabled()
   {
      return false;
   }



   /**
    * Always true, so each setActive(isCachingEnabled()) call passes true.
    */
   private static boolean isCachingEnabled()
   {
      return true;
   }



   // Hands the given playlist to the audio service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing to do without a bound service or a playlist to give it.
      if (audioService == null || newPlaylist == null)
         return;

      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
         Playlist.prepare();

         // If the service's playlist does not match and is not the same playlist, the method
         // returns and leaves the service alone, since it is playing another podcast.
         if (!servicePlaylist.matches((Object) playlist))
         {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
               return;

            // The service's current index is kept when the new playlist has the same item at that
            // position; otherwise the item is searched for by equality, then by uri.
            int currentTrack = servicePlaylist.getCurrentIndex();

            if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
            {
               AudioItem serviceCurrentTrack = audioService.getCurrentItem();

               if (serviceCurrentTrack != null)
               {
                  // Example: the service is on index 3 and a refresh added one episode at the top,
                  // so index 3 now holds a different item; indexOf finds the playing episode at 4
                  // and the new playlist's current index becomes 4.
                  currentTrack = newPlaylist.indexOf(serviceCurrentTrack);

                  if (currentTrack == -1)
                     currentTrack = newPlaylist.indexOfUri(serviceCurrentTrack.uri);
               }
               else
                  currentTrack = -1;
            }

            // An index of -1, or one out of range, leaves the new playlist's own current index
            // unchanged.
            if (newPlaylist.isValidIndex(currentTrack))
               newPlaylist.setCurrentIndex(currentTrack);
         }

         // Copied so code that reads playlist.playbackState, such as the cached-item context menu,
         // sees the service's real state.
         newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
   }


   /**
    * Shows the spinner in the refresh item's action view; if the menu has not been created yet the
    * request is parked in progressWhenReady for onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
         progressWhenReady = true;
   }


   private void stopRefreshAnimation()
   {
      // A missing menu item just clears the parked request.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

      progressWhenReady = false;
   }


   /**
    * The intent carries only the file name; the playlist itself goes through the manager's static
    * setter, which must run before the service reads it.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.action.SAVE",
                                 null, this, Podcast24863_PlaylistManager.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24863_playlist.json");
      Podcast24863_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }


   /**
    * Wraps createPlayIntent so the cache service can fire it when a download-and-play download
    * finishes; a distinct requestCode keeps it from replacing another pending intent.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
   {
      Intent intent = createPlayIntent(context, playlist, index, title);
      return PendingIntent.getService(context, requestCode, intent, 0);
   }


   /**
    * Builds a PLAY intent for the audio service with the track index, player type, playlist id and
    * the playlist manager's action prefix.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
   {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                                 AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

      if (playlist != null)
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                      Podcast24863_PlaylistManager.getActionPrefix());

      // A null or empty title adds no TITLE extra.
      if (title != null && !title.isEmpty())
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

      // Also attaches a PendingIntent that starts the playlist manager's load of the same json
      // file; RequestCodes.next() gives it its own request code so it does not replace an earlier
      // one.
      Intent managerIntent = Podcast24863_PlaylistManager.newLoadIntent(context, "Podcast24863_playlist.json");
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(context, RequestCodes.next(), managerIntent, 0));
      return intent;
   }


   /**
    * Builds the share sentence: the title, then album, artist and formatted date in parentheses
    * where present, then the uri, all passed into the listening_to string.
    */
   private String describeTrack(AudioItem item)
   {
      String trackText = "";

      if (item != null)
      {
         String trackTitle = item.title;

         // Without a title the text is the uri alone, or empty if the uri is empty too; a null
         // item also leaves the text empty inside the listening_to string.
         if (trackTitle == null || trackTitle.length() <= 0)
         {
            if (item.uri != null && item.uri.length() > 0)
               trackText = item.uri;
         }
         else
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Example: title "Sermon 1", artist "Choir", no album or date gives "Sermon 1 (Choir)
            // " followed by the uri.
            if (hasAlbum || hasArtist || hasYear)
            {
               trackTitle += " (";

               if (hasAlbum)
               {
                  trackTitle += album;

                  if (hasArtist)
                     trackTitle += ", " + artist;

                  if (hasYear)
                  {
                     // The date string is parsed and shown as an abbreviated date using the device
                     // locale.
                     Date date = DateParser.parse(year);
                     trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasArtist)
               {
                  trackTitle += artist;

                  if (hasYear)
                  {
                     Date date = DateParser.parse(year);
                     trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasYear)
               {
                  Date date = DateParser.parse(year);
                  trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }

               trackTitle += ")";
            }

            if (trackTitle.length() > 0)
               trackTitle += " ";

            trackTitle += item.uri;

            trackText = trackTitle;
         }
      }

      return getString(R.string.listening_to, trackText);
   }


   /**
    * Asks the playlist manager to load the saved json file; onCreate passes 0 while the track-info
    * dialog is involved and otherwise one day, 86 400 000 ms, as does onRestart.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.action.LOAD",
                                 null, this, Podcast24863_PlaylistManager.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24863_playlist.json");
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }


   /**
    * The same listener handles both buttons, so each caller switches on the button code it
    * receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                           .setMessage(message)
                           .setPositiveButton(android.R.string.ok, listener)
                           .setNegativeButton(android.R.string.cancel, listener)
                           .setOnCancelListener(cancelListener)
                           .create();
      dialog.show();
   }


   /**
    * Clears the pending fetch, then posts the UI work to the handler so it runs on the main thread
    * even when called from a download callback.
    */
   private void startTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      trackInfoTask = null;
      gettingTrackInfoItem = null;

      if (handler == null)
         return;

      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            removeDialog(3); // Downloading track info
            String linebreak = System.getProperty("line.separator");

            // An empty result, compared by reference with the TrackInfo2.empty() value, shows only
            // the item's own title with no listener statistics.
            if (info == null || info == TrackInfo2.empty())
            {
               trackInfoTitle = item.title;
               trackInfoShoutcast = "";
            }
            else
            {
               // Example: item title "Live" and song title "Hymn" give "Live", two line breaks,
               // then "Hymn".
               trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + linebreak + linebreak + info.getSongTitle() : item.title;
               // The statistics block lists online status, current and unique listeners, peak and
               // maximum listeners and bitrate, one per line.
               trackInfoShoutcast =
                  getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                     + linebreak
                     + getString(R.string.metadata_current_listeners, info.currentListeners,
                                 info.uniqueListeners) + linebreak
                     + getString(R.string.metadata_peak_listeners, info.peakListeners) + linebreak
                     + getString(R.string.metadata_max_listeners, info.maxListeners) + linebreak
                     + getString(R.string.metadata_bitrate, info.bitrate);
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // The scroll position is reset for new content; onPrepareDialog scrolls the dialog to
            // this value.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);// Track info
            differsFromLastHtml(item.uri);
         }
      });
   }


   private boolean differsFromLastHtml(String html)
   {
      // A null uri counts as not different, so callers treat it like a stream that already failed.
      return html != null && !html.equals(lastBadHtml);
   }


   private void setStatusText(String status)
   {
      // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
      statusText = status;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(status);
   }


   /**
    * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
    * shared preferences, and shows the message if one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                                                     MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();

         if (edit != null)
         {
            edit.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously on the calling thread.
            edit.commit();
         }
      }

      // A null or empty message changes the mode silently, as the options-menu repeat items do.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }


   /**
    * Stores the pending request, then either asks for storage permission, possibly after a
    * rationale dialog, or, when it is already granted, sets the sound at once.
    */
   private void checkStoragePermission(int requestCode, int indexOfItem)
   {
      pendingPermissionRequest = requestCode;
      pendingPermissionItem = indexOfItem;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog's OK button starts the system request; Cancel, back or a dismiss
         // all clear the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int code)
               {
                  switch (code)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored field as request code, which equals the requestCode
                        // argument unless another request has replaced it meanwhile.
                        ActivityCompat.requestPermissions(Podcast24863.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
               }
            });
         }
         else
         {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
         }

         // Whether it is granted or not, the answer comes later in onRequestPermissionsResult,
         // which reads pendingPermissionItem.
         return;
      }

      // Request codes map to sound types: 1 ringtone to 1, 2 notification to 2, 3 alarm to 4, the
      // values soundTypeName accepts.
      switch (requestCode)
      {
         case 1:
            setAsSound(indexOfItem, 1);
            break;
         case 2:
            setAsSound(indexOfItem, 2);
            break;
         case 3:
            setAsSound(indexOfItem, 4);
            break;
         default:
            break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
   }


   /**
    * Explains why system settings access is needed and, on OK, opens the system screen for this
    * app with request code 50; onActivityResult resumes with the storage check.
    */
   private void requestWriteSettings(int requestCode, int itemIndex)
   {
      pendingPermissionRequest = requestCode;
      pendingPermissionItem = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int code)
         {
            switch (code)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
         }
      });
   }


   /**
    * Checks external storage, the playlist, the index, that the item is not a live stream, and for
    * ringtones that the device has telephony, then hands the work to SetRingtoneService.
    */
   private void setAsSound(int indexOfItem, int ringtoneType)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;

      // An index outside the playlist leaves item null and ends in the could-not-get-item toast.
      if (playlist.isValidIndex(indexOfItem))
         item = playlist.getItem(indexOfItem);

      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      else
      {
         if (item.type.isLiveStream())
         {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
         }
         else if (!hasPhoneService() && ringtoneType == 1)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }

         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
         startService(intent);
      }
   }


   /**
    * Moves the playlist's current index, hands the playlist to the service and starts playback of
    * that row, resuming from the cache's saved progress when there is one.
    */
   private void playTrackAt(int position)
   {
      // The index is moved before the checks below, so the list's current row changes even if
      // playback cannot start.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      AudioItem audioItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
         audioItem = (AudioItem)adapter.getItem(position);

      // With no item in the adapter at that position or no bound service, nothing is sent to the
      // service.
      if (audioItem == null || audioService == null)
         return;

      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

      if (audioCacheService != null)
      {
         // A saved progress of 0 or more becomes the SEEK_TO extra; a negative value leaves it
         // out.
         int seekPosition = audioCacheService.getProgress(audioItem.uri);
         if (seekPosition >= 0)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
      }

      startService(intent);
      // Cleared so the next setStatusText looks the title view up again.
      trackTitleView = null;

      // Binding with the play intent makes onServiceConnected run, which also handles any pending
      // autoplay.
      if (!serviceBound)
      {
         serviceBinding = true;
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
   }


   /**
    * Returns the display name for a sound type; only 1, 2 and 4 are valid, and any other value
    * throws IllegalArgumentException.
    */
   private String soundTypeName(int type)
   {
      int resId;

      switch (type)
      {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 4:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return getString(resId);
   }


   /**
    * Opens the episode screen for the tapped row after an interstitial; the playlist is shared
    * through the manager's static setter because the intent carries only the index.
    */
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored.
      if (position < 0)
         return;

      Intent intent = new Intent(this, Podcast24863_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast24863_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
   }


   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }


   /**
    * -1 means keep the current header colour; the accent colour is not used.
    */
   @Override
   protected final void applyThemeColors(int newHeaderColor, int newAccentColor)
   {
      if (newHeaderColor != -1)
         headerColor = newHeaderColor;

   }


   @Override
   public final void loadAds()
   {
      super.loadAds();
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }


   /**
    * Each entry's group id names the action and its item id is the row position, which
    * onContextItemSelected reads back: 11 download and play, 12 download, 13 cancel download, 14
    * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null)
         menu.setHeaderTitle(audioItem.title);
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      // All playback and download entries need the cache service; without it only share can be
      // added.
      if (audioCacheService != null)
      {
         // Remote, non-local episodes that are not cached get download and stream entries; cached
         // or local ones get play, pause, stop, rewind and delete.
         if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                && !audioCacheService.isCached(audioItem.uri))
         {
            if (showDownloadOptions)
            {
               String trackUri = audioItem.uri;
               boolean downloadOK = false;

               if (audioCacheService != null)
               {
                  CacheItem.CacheStatus dStatus = audioCacheService.getStatus(trackUri);
                  // Downloading is offered unless the item is already queued, downloading,
                  // downloaded or playing.
                  downloadOK = dStatus != CacheItem.CacheStatus.QUEUED
                                  && dStatus != CacheItem.CacheStatus.DOWNLOADING
                                  && dStatus != CacheItem.CacheStatus.DOWNLOADED
                                  && dStatus != CacheItem.CacheStatus.PLAYING;
               }

               if (downloadOK)
               {
                  // Download-and-play is not offered while the item streams.
                  if (audioCacheService.getStatus(audioItem.uri)
                         != CacheItem.CacheStatus.STREAMING)
                  {
                     menu.add(11, position, 0,
                              R.string.audio_context_menu_download_and_play);
                  }

                  menu.add(12, position, 0,
                           R.string.audio_context_menu_download);
               }
            }

            boolean isDownloading = false;
            String trackUri = audioItem.uri;

            if (audioCacheService != null && audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING)
               isDownloading = true;

            if (isDownloading)
            {
               menu.add(13, position, 0,
                        R.string.audio_context_menu_cancel_download);
            }

            trackUri = audioItem.uri;
            boolean canStream = false;

            if (audioCacheService != null)
            {
               CacheItem.CacheStatus sStatus = audioCacheService.getStatus(trackUri);
               // Streaming is offered unless the item is already streaming, downloading,
               // downloaded or playing.
               canStream = sStatus != CacheItem.CacheStatus.STREAMING
                              && sStatus != CacheItem.CacheStatus.DOWNLOADING
                              && sStatus != CacheItem.CacheStatus.DOWNLOADED
                              && sStatus != CacheItem.CacheStatus.PLAYING;
            }

            if (canStream)
            {
               menu.add(14, position, 0,
                        R.string.audio_context_menu_stream);
            }

            // The row is current only when the service holds this playlist and this row is its
            // current index.
            boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);

            if (isCurrentTrack && audioService.isPlaying())
            {
               menu.add(16, position, 0,
                        R.string.audio_context_menu_pause);
            }

            // Stop is offered while playing or paused, and rewind only once the position is past
            // 0; a row that is not current gets rewind when it has saved progress above 0.
            if (isCurrentTrack
                   && (audioService.isPlaying() || audioService.isPaused()))
            {
               menu.add(17, position, 0,
                        R.string.audio_context_menu_stop);

               if (audioService != null && audioService.getPosition() > 0)
               {
                  menu.add(18, position, 0,
                           R.string.audio_context_menu_rewind);
               }
            }
            else if (audioCacheService.getProgress(audioItem.uri) > 0)
            {
               menu.add(18, position, 0,
                        R.string.audio_context_menu_rewind);
            }
         }
         else
         {
            boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);
            // The cached branch reads the state copied into the playlist by syncServicePlaylist
            // instead of asking the service.
            AudioService.PlaybackState state = playlist.playbackState;

            // Play is offered unless this row is current and playing; Pause also covers Preparing,
            // and Stop appears for any state other than Stopped.
            if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
            {
               menu.add(15, position, 0,
                        R.string.audio_context_menu_play);
            }

            if (isCurrentTrack)
            {
               if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
               {
                  menu.add(16, position, 0,
                           R.string.audio_context_menu_pause);
               }

               if (state != AudioService.PlaybackState.Stopped)
               {
                  menu.add(17, position, 0,
                           R.string.audio_context_menu_stop);
               }

               if (audioService != null && audioService.getPosition() > 0)
               {
                  menu.add(18, position, 0,
                           R.string.audio_context_menu_rewind);
               }
            }
            else if (audioCacheService.getProgress(audioItem.uri) > 0)
            {
               menu.add(18, position, 0,
                        R.string.audio_context_menu_rewind);
            }

            if (audioItem != null && audioCacheService.isCached(audioItem.uri))
               menu.add(19, position, 0, R.string.audio_context_menu_delete);
         }
      }

      if (shareEnabled)
         menu.add(4, position, 0, R.string.audio_context_menu_share);
   }


   /**
    * The item id is the row position set in onCreateItemContextMenu; -1 means the item did not
    * come from that menu and goes to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      if (position != -1)
      {
         int groupId = item.getGroupId();
         Intent intent = null;

         switch (groupId)
         {
            // Stream and play both just start the row through playTrackAt.
            case 14:
            case 15:
            {
               playTrackAt(position);

               Analytics.logEvent("Podcast", "Play", "Podcast24863");
               break;
            }
            // Download and play: a pending play intent lets the cache service start playback when
            // the download finishes; without a bound cache service the same request goes as a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null && audioItem.isRemote())
                  {
                     if (!audioItem.type.isLiveStream())
                     {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position,
                                                                           audioItem.title, requestCode);

                        if (playIntent != null)
                        {
                           if (audioCacheService != null)
                              audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                           else
                           {
                              intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                              intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                              startService(intent);
                           }

                           Analytics.logEvent("Podcast", "Play", "Podcast24863");
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }

               break;
            }
            // Download only, through the bound service or, when it is not bound, a DOWNLOAD intent
            // with AUTOPLAY false; live streams are skipped.
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null && audioItem.isRemote())
                  {
                     if (!audioItem.type.isLiveStream())
                     {
                        if (audioCacheService != null)
                           audioCacheService.startDownload(audioItem.uri, false);
                        else
                        {
                           intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }

               break;
            }
            case 13:
            {
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                     audioCacheService.cancelDownload(audioItem.uri);
               }

               break;
            }
            // Pause and stop act only when this row is the service's current track of this
            // playlist, so a stale menu cannot stop other playback.
            case 16:
            {
               if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }

               break;
            }
            case 17:
            {
               if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }

               break;
            }
            // Rewind: on the current track the service seeks to 0 and the saved progress is reset;
            // on any other row only the saved progress is reset, and the list is redrawn if either
            // happened.
            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  boolean handled = false;

                  if (isCurrent)
                  {
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                     handled = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                     handled = true;
                  }

                  if (handled)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }

               break;
            }
            // Delete goes to the bound service or, when it is not bound, as a DELETE intent; the
            // DELETED broadcast then shows the toast.
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.deleteItem(audioItem.uri);
                     else
                     {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }

               break;
            }
            // Sound setting first needs system write-settings access, then storage permission;
            // each step may pause for a dialog and resume through onActivityResult or
            // onRequestPermissionsResult.
            case 1:
            {
               if (ringtoneEnabled)
               {
                  if (!canWriteSettings())
                     requestWriteSettings(1, position);
                  else
                     checkStoragePermission(1, position);
               }

               break;
            }
            case 2:
            {
               if (notificationEnabled)
               {
                  if (!canWriteSettings())
                     requestWriteSettings(2, position);
                  else
                     checkStoragePermission(2, position);
               }

               break;
            }
            case 3:
            {
               if (alarmEnabled)
               {
                  if (!canWriteSettings())
                     requestWriteSettings(3, position);
                  else
                     checkStoragePermission(3, position);
               }

               break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     gettingTrackInfoItem = audioItem;
                     showDialog(3); // Downloading track info
                  }
               }

               break;
            }
            // Shares describeTrack's text for the row as plain text; if that text is empty the
            // app-name sentence is used instead.
            case 4:
            {
               if (shareEnabled)
               {
                  if (playlist != null)
                  {
                     intent = null;
                     AudioItem audioItem = playlist.getItem(position);

                     if (audioItem != null)
                     {
                        String shareText;
                        shareText = describeTrack(audioItem);

                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                                          AppUtils.getAppName(this, fallbackTitleIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if (intent != null)
                     startActivity(intent);
               }

               break;
            }
            // Unknown groups go to the base class; each group handled above returns true.
            default:
            {
               return super.onContextItemSelected(item);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }


   /**
    * Inflates the list menu, pins share as an action when visible, and keeps the refresh item only
    * when needRefreshAction is set, starting any parked spinner.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         // The refresh item is kept in a field so startRefreshAnimation and stopRefreshAnimation
         // can reach it later.
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }


   /**
    * Handles the action bar items; items that set an intent are launched after the switch, and
    * unhandled ones fall through to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      Intent intent = null;

      switch (item.getItemId())
      {
         case R.id.share:
         {
            String shareText = "";

            // While the service is active, the text is the now-playing text in the listening_to
            // string followed by the current item's uri; a now-playing text equal to the no_track
            // string is left out.
            if (audioService != null && audioService.isActive())
            {
               String trackText = audioService.getNowPlayingText();

               if (trackText != null && trackText.length() > 0
                      && !trackText.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, trackText);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null)
               {
                  if (shareText.length() > 0)
                     shareText += " ";

                  shareText += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               shareText = describeTrack(audioItem);
            }

            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleIndex));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            handled = true;
            startActivity(sendIntent);
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshList can return to it after the
            // expanded playlist arrives.
            saveListIndex();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24863");
            break;
         }
         case R.id.goto_current_track:
         {
            boolean navigable = false;

            // Navigation needs the service to hold this playlist and a current index; the same
            // rule controls the item's visibility in onPrepareOptionsMenu.
            if (playlist != null && audioService != null)
            {
               boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
               int track = playlist.getCurrentIndex();

               if (playing && track != -1)
                  navigable = true;
            }

            if (navigable)
            {
               intent = new Intent(this, Podcast24863_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               int trackIndex = playlist.getCurrentIndex();
               intent.putExtra("TRACK_INDEX", trackIndex);
               Podcast24863_PlaylistManager.setCurrentPlaylist(playlist);
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            break;
         }
         case R.id.preferences:
         {
            intent = new Intent(this, PodcastPreferences.class);
            break;
         }
         // Shuffle items are not handled here and go to the base class.
         case R.id.shuffle_mode_off:
         {
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            handled = false;
            break;
         }
         // The repeat items change the mode without a toast, and only when a playlist exists.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;

            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;

            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;

            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }

            break;
         }
         default:
            handled = false;
            break;
      }

      if (intent != null)
         startActivity(intent);

      // Returns true when handled; otherwise the base class decides.
      return handled || super.onOptionsItemSelected(item);
   }


   /**
    * Creates the adapter on first use or gives the existing one the new playlist and cache,
    * restores the scroll position, then consumes any pending autoplay.
    */
   private void refreshList()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         // The activity is passed three times as the adapter's listeners; the row layout is this
         // podcast's own.
         PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                                                                       this, playlist, audioCacheService,
                                                                       R.layout.podcast_list_row_podcast24863);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);

            if (audioCacheService != null)
               adapter.setCache(audioCacheService);
         }
      }

      restoreListIndex();

      // Autoplay waits for both a playlist and a bound service; otherwise onServiceConnected
      // handles it later.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            // Playback starts only if the service is stopped, or paused on another playlist.
            // Example: autoPlayTrack 2 with the service paused on this playlist plays nothing, yet
            // autoPlayTrack is still reset to -1.
            if (audioService.isStopped() || (audioService.isPaused() && !playing))
               playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
         } else {
            if (! autoPlayFirst)
               return;

            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playing))
               playTrackAt(0);
         }

         autoPlayFirst = false;
      }
   }


   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Podcast24863_activity_title);
   }


   @Override
   protected final String getActivityType()
   {
      return "Podcast";
   }


   @Override
   protected final boolean isHomeActivity()
   {
      return false;
   }


   @Override
   protected final boolean shouldShowAds()
   {
      // "none" is passed as the placement name to the ad gate.
      return adGate.isAllowed(this, "none");
   }


   @Override
   public void onActivityResult(int request, int result, Intent data)
   {
      switch (request)
      {
         // Returning from the write-settings screen: canWriteSettings is checked again instead of
         // the result code, and a granted request continues with the storage check.
         case 50:
            if (canWriteSettings())
            {
               if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                  checkStoragePermission(pendingPermissionRequest, pendingPermissionItem);
            }
            else
            {
               pendingPermissionRequest = -1;
               pendingPermissionItem = -1;
            }

            break;
      }

      super.onActivityResult(request, result, data);
   }


   /**
    * Below API 23 this permission does not need a runtime grant, so it counts as granted.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      else
         return true;
   }


   /**
    * Asks the playlist manager to expand the playlist from the resource arrays and save it
    * afterwards; the result comes back as PLAYLIST_EXPANDED and the spinner runs meanwhile.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Podcast24863_PlaylistManager.class);

      // The builder's empty playlist is handed to the manager through the static setter before the
      // service starts, so expansion fills a playlist with this path, source and modes.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.path = "Podcast24863/podcast_playlist_407387_214224_24863";
      builder.source = Playlist.PlaylistSource.MANUAL;
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      builder.shuffleMode = shuffleMode;
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863_Episode";
      Podcast24863_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Podcast24863_track_files);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Podcast24863_track_titles);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Podcast24863_track_descriptions);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Podcast24863_track_types);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24863_playlist.json");
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }


   /**
    * Returns SEQUENTIAL in this class, so loaded, expanded and built playlists all start
    * unshuffled.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      mode = Playlist.ShuffleMode.SEQUENTIAL;

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }


   /**
    * Scrolls the list to the index stored by saveListIndex in this activity's own preferences, or
    * to the top when none was stored.
    */
   private void restoreListIndex()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs == null)
         return;

      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
         layoutManager.scrollToPosition(index);
   }


   /**
    * Stores the first fully visible row, using 0 when none is fully visible, together with the
    * playlist's playback state name and current index.
    */
   private void saveListIndex()
   {
      if (layoutManager == null)
         return;

      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs == null)
         return;

      SharedPreferences.Editor edit = prefs.edit();

      if (edit == null)
         return;

      edit.putInt("listIndex", index);

      if (playlist != null)
      {
         edit.putString("playerState", playlist.playbackState.name());
         edit.putInt("currentTrack", playlist.getCurrentIndex());
      }

      edit.commit();
   }


   /**
    * Handles the player buttons; prev and next use the service when it holds this playlist and
    * otherwise only move the local current index and redraw.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the playlist's current index, or 0 when there is no playlist.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            startService(intent);
            Analytics.logEvent("Podcast", "Play", "Podcast24863");
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         if (isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
      }
      else if (id == R.id.indicator_repeat)
      {
         // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
         // new mode; with no playlist the cycle starts from OFF.
         Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                 getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                 getString(R.string.repeating_all_songs));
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
    * Fills dialog 2 with the track-info fields and, for dialog 3, starts the track-info fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (titleView != null)
                  titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle : getString(R.string.track_has_no_title));


               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

               // Each section has a heading, a divider line and a text view; an empty field hides
               // all three so no empty heading appears.
               if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.GONE);

                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);

                  if (artistView != null)
                     artistView.setVisibility(View.GONE);
               }
               else
               {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.VISIBLE);

                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);

                  if (artistView != null)
                  {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.GONE);

                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);

                  if (albumView != null)
                     albumView.setVisibility(View.GONE);
               }
               else
               {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.VISIBLE);

                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);

                  if (albumView != null)
                  {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear == null || trackInfoYear.length() <= 0)
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.GONE);

                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);

                  if (yearView != null)
                     yearView.setVisibility(View.GONE);
               }
               else
               {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.VISIBLE);

                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);

                  if (yearView != null)
                  {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.GONE);

                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);

                  if (shoutcastView != null)
                     shoutcastView.setVisibility(View.GONE);
               }
               else
               {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.VISIBLE);

                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);

                  if (shoutcastView != null)
                  {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.GONE);

                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.GONE);

                  if (descriptionView != null)
                     descriptionView.setVisibility(View.GONE);
               }
               else
               {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.VISIBLE);

                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.VISIBLE);

                  if (descriptionView != null)
                  {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Posted so the scroll is applied after the view has been laid out with
                        // the new text.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }

            break;
         case 3:
         {
            // The item is copied to a final local so the listeners below keep it even after the
            // field is cleared.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // Live streams fetch info with Downloader unless this uri failed last time, in
                  // which case the dialog shows the plain title straight away.
                  if (differsFromLastHtml(item.uri))
                  {
                     gettingTrackInfoItem = item;
                     Downloader.DownloadListener2 trackInfoListener = new Downloader.DownloadListener2()
                     {
                        @Override
                        public void onTrackInfo(TrackInfo2 info)
                        {
                           startTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String uri, int errorCode)
                        {
                           // Remembering the failed uri makes the next request for it skip the
                           // network.
                           lastBadHtml = item.uri;
                           startTrackInfo(item, TrackInfo2.empty());
                        }
                     };
                     Downloader downloader = new Downloader(trackInfoListener);
                     trackInfoTask = downloader;
                     downloader.execute(item.uri);
                  }
                  else
                     startTrackInfo(item, TrackInfo2.empty());
               }
               else
               {
                  // Other items read their tags with an AssetInfoTask or a RemoteInfoTask; both
                  // report to this listener.
                  gettingTrackInfoItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(final TrackInfo2 info)
                     {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        handler.post(new Runnable() {
                           @Override
                           public void run()
                           {
                              removeDialog(3);

                              if (info == null)
                              {
                                 startTrackInfo(item, TrackInfo2.empty());
                                 return;
                              }

                              String title = info.title;

                              // The tag title wins over the playlist title when present; the
                              // listener-statistics section stays empty because this is not a live
                              // stream.
                              trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                              trackInfoShoutcast = "";
                              trackInfoArtist = info.artist;
                              trackInfoAlbum = info.album;
                              trackInfoYear = info.year;
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);// Track info
                           }
                        });
                     }

                     // On error only the progress dialog is removed and no track-info dialog is
                     // shown.
                     public void onError(Object loader, String message)
                     {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable() {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  };

                  if (item.isAsset())
                  {
                     AssetInfoTask infoTask = new AssetInfoTask(listener);
                     trackInfoTask = infoTask;

                     try
                     {
                        String trackUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "sermons" and uri "a.mp3" open the asset
                        // "sermons/a.mp3"; a null or empty folder opens the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                        infoTask.execute(getAssets().openFd(path));
                     }
                     catch (IOException e)
                     {
                        // An asset that cannot be opened ends the fetch and closes the progress
                        // dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable() {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                     trackInfoTask = remoteTask;
                     remoteTask.execute(item.uri);
                  }
               }
            }
            else
            {
               // With no item to fetch, the progress dialog is closed at once.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
            }

            break;
         }
      }
   }


   /**
    * Creates dialog 2 for track info, keeping its inflated view for onPrepareDialog, and dialog 3
    * as an indeterminate progress dialog whose cancel stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2:
         {
            // Inflated without a parent because the alert dialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                           showingTrackInfo = false;
                        }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                           showingTrackInfo = false;
                        }
                     })
                     .create();
            break;
         }
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling while a fetch runs stops the task and removes the dialog so it is
                  // created again on the next request.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(3); // Downloading track info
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


   @Override
   public void onPause()
   {
      super.onPause();
      // The scroll position is saved on each pause so it can be restored when the list is
      // refreshed.
      saveListIndex();
      retainingInstance = false;
   }


   /**
    * Binds the audio service and starts and binds the cache service when not already bound or
    * binding, then registers the four broadcast receivers through the local broadcast manager.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayMode(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                                    AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         // The audio service is only bound here, not started, so this bind alone does not keep it
         // alive after onStop unbinds.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBinding)
      {
         cacheBinding = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                    getApplicationContext(), AudioCacheService.class);
         // Started as well as bound, so the cache service keeps running after onStop unbinds;
         // BIND_IMPORTANT raises its priority while bound.
         startService(intent);
         bindService(intent, cacheServiceConnection,
                     Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && audioCacheService != null)
      {
         // Already bound: the cache files are selected and merged again, since another screen may
         // have selected a different cache meanwhile.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast24863_cache.dat");
      }

      // Each receiver is registered only when its field is null, and onStop nulls the fields, so
      // one start registers each receiver once.
      if (audioCacheReceiver == null)
      {
         // Register receiver
         IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new AudioCacheServiceReceiver();

         if (audioCacheReceiver != null)
            localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
      }

      if (audioServiceReceiver == null)
      {
         // Register receiver
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
   }


   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }


   /**
    * Saves the track-info state, the refresh flags and the status text; onCreate reads the same
    * keys back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (gettingTrackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

      // The key is spelled LastBad7Html and must match the one read in onCreate.
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            // The dialog's scroll position is read from the live view so a rotation keeps the
            // reader's place.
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }


   /**
    * Shows the go-to-current-track item only when the service holds this playlist and it has a
    * current index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

      if (gotoCurrentTrack != null)
      {
         boolean visible = false;

         if (playlist != null && audioService != null)
         {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            int track = playlist.getCurrentIndex();

            if (playing && track != -1)
               visible = true;
         }

         gotoCurrentTrack.setVisible(visible);
      }

      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * Maps request 1 to ringtone type 1, 2 to notification type 2 and 3 to alarm type 4, using the
    * row stored in pendingPermissionItem; denial does nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingPermissionItem, 1);

            break;
         }
         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingPermissionItem, 2);

            break;
         }
         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingPermissionItem, 4);

            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
   }


   @Override
   protected void onRestart()
   {
      super.onRestart();

      // For expandable playlists the ad loader is reset and, depending on the manager's status,
      // the playlist is expanded again or reloaded if it is older than a day.
      if (playlistExpandable)
      {
         AdLoader.reset();
         PlaylistStatus status = Podcast24863_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400 * 1000L);
      }
   }


   @Override
   public void onResume()
   {
      super.onResume();
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Recorded so code can tell a configuration-change recreation from a real exit; onPause
      // clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }


   /**
    * Sets up the list, restores saved state, reads the autoplay extra, then loads, expands or
    * builds the playlist unless the manager is already busy with it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Podcast24863_activity_title);
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean showingTrackInfoNow = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

         // A saved fetch in progress counts as showing track info when picking the playlist's
         // maximum age below.
         if (gettingTrackInfoItem != null)
            showingTrackInfoNow = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // The restored status text is shown in the title view again.
         if (statusText != null)
            setStatusText(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // If the manager is already loading or expanding, no new request is sent; its broadcast will
      // deliver the playlist to the receiver.
      if (!Podcast24863_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
                                  R.array.Podcast24863_track_types,
                                  R.array.Podcast24863_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Zero instead of one day is passed whenever the track-info dialog was showing or
            // being fetched.
            long maxAgeMillisecs = (showingTrackInfo || showingTrackInfoNow) ? 0 : 86400 * 1000L;
            loadPlaylist(maxAgeMillisecs);
         }
         else
         {
            // A non-expandable playlist is built directly from the resource arrays and shown at
            // once, without the manager service.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.path = "Podcast24863/podcast_playlist_407387_214224_24863";
            builder = builder.fromResources(this,
                                    R.array.Podcast24863_track_files,
                                    R.array.Podcast24863_track_titles,
                                    R.array.Podcast24863_track_descriptions,
                                    R.array.Podcast24863_track_types);
            builder.source = Playlist.PlaylistSource.MANUAL;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            builder.shuffleMode = shuffleMode;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            builder.repeatMode = repeatMode;
            builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24863_Episode";

            playlist = builder.build();

            refreshList();
         }
      }
      else
      {
         // On a fresh start the expandable flags are worked out again; after recreation the
         // restored values are kept.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24863_track_types,
                                                        R.array.Podcast24863_track_files);
            needRefreshAction = playlistExpandable;
         }

         // A running expansion gets its spinner back; it stops when PLAYLIST_EXPANDED or an
         // expansion error arrives.
         if (Podcast24863_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }


      // Makes the hardware volume keys change the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      // The display rotation at creation is recorded.
      if (display != null)
         initialRotation = display.getRotation();

   }


   @Override
   public void onDestroy()
   {
      // A running track-info fetch is cancelled so its callbacks do not reach a destroyed
      // activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackInfoItem = null;

      if (audioService != null)
         audioService = null;

      super.onDestroy();
   }


   @Override
   public void onStop()
   {
      super.onStop();

      // Expandable playlists are saved unless the manager is already saving or expanding, which
      // would overlap this save.
      if (playlistExpandable)
      {
         if (!Podcast24863_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
      }

      // The sync task is cancelled before the services are unbound, since it reads both of them.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }


      // The adapter drops the cache before the service is unbound and the field is cleared.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
         adapter.setCache((CacheSnapshot)null);

      // Asks for the cache to be saved; the field may already be null if the cache service never
      // bound.
      AudioCacheService.requestSaveCache(this, audioCacheService);

      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBinding = false;
         audioCacheService = null;
      }

      // Each receiver is unregistered and its field nulled so onStart registers a fresh one.
      if (audioCacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      // Collapses the spinner; onCreateOptionsMenu does not restart it because progressWhenReady
      // is cleared here.
      stopRefreshAnimation();
   }


   @Override
   protected void onUserLeaveHint()
   {
   }


   /**
    * True whenever the service holds this playlist, whether it is playing, paused or stopped.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
   }


   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A missing telephony manager counts as having phone service; otherwise any phone type other
      // than NONE does.
      return telephonyManager == null
                || telephonyManager.getPhoneType()
                       != TelephonyManager.PHONE_TYPE_NONE;
   }


   private static boolean isExternalStorageMounted()
   {
      // Only MEDIA_MOUNTED counts; read-only and other states return false.
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }


}
