/*
 * Shows one podcast episode and lets the user play, pause, stream, download or delete it. It binds
 * an audio playback service and an audio cache service, whose references stay null until their
 * connection callbacks run. onStart fetches the shared playlist, loads the chosen track into the
 * views, binds both services and registers three local broadcast receivers; onStop undoes the
 * binding and the registration. User actions reach the services by intent or by direct call, and
 * the services answer with broadcasts that refresh the status text, seek bar, play and pause
 * buttons and menu items.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Holds the index of the track on screen, the two bound services with their bind flags, the three
 * broadcast receivers and views looked up on first use. onStop clears the service references,
 * receivers, status label and seek bar, so the next onStart acquires them again.
 */
public class Podcast39668_Episode extends AndromoActivity
{
   //
   // Private constants
   //
   private static final String EXTRA_TRACK_INDEX                = "TRACK_INDEX";

   /**
    * Bundle key for mTrackIndex: onSaveInstanceState writes it and onCreate reads it back, after
    * which onStart reloads that track once the playlist has been fetched.
    */
   private static final String STATE_TRACK                      = "Track";

   /**
    * Context menu item ids: addMenuItem adds them and onContextItemSelected dispatches on them,
    * while the options menu uses resource ids instead. The values only need to differ from one
    * another.
    */
   private static final int MENU_PLAY_STREAM                    = 14;
   private static final int MENU_PLAY                           = 15;
   private static final int MENU_PAUSE                          = 16;
   private static final int MENU_STOP                           = 17;
   private static final int MENU_REWIND                         = 18;
   private static final int MENU_DOWNLOAD_AND_PLAY              = 11;
   private static final int MENU_DOWNLOAD                       = 12;
   private static final int MENU_CANCEL_DOWNLOAD                = 13;
   private static final int MENU_DELETE                         = 19;

   //
   // Static members
   //
   private static boolean sDownloadsEnabled                     = true;

   /**
    * Static, so it is shared by every instance of this activity; shouldShowAds asks it with the
    * key "none" whether ads may show.
    */
   private static AndromoActivity.AdGate sAdGate                = new AndromoActivity.AdGate();

   //
   // Private members
   //
   int mPodcastId                                             = -1;

   /**
    * Index of the displayed track in mPlaylist, or -1 when none is loaded. loadTrack sets it only
    * after getItem returns an item, so a bad index leaves the previous value. Service checks such
    * as isPlayingCurrentTrack compare the service's trackIndex against it.
    */
   private int mTrackIndex                                      = -1;

   /**
    * When true, onCreateOptionsMenu pins the share item as an always-shown action with its icon;
    * when false it removes the item from the menu.
    */
   private boolean mShareEnabled                                = true;

   /**
    * True once the cache connection callback has run; onStop unbinds the cache service only when
    * this is set, and then clears it.
    */
   private boolean mCacheBound;

   /**
    * Set when onStart issues the cache bind, so a second onStart before the callback arrives does
    * not bind again; onStop resets it.
    */
   private boolean mCacheBindingRequested;

   /**
    * Playback service taken from the binder in onServiceConnected; null while unbound, after a
    * disconnect and after onStop. Code here checks it directly or through helpers such as
    * isPlaylistPlaying before calling it.
    */
   private AudioService mAudioService;

   /**
    * True from a successful onServiceConnected until onServiceDisconnected or onStop;
    * startAudioService binds only while it is false.
    */
   private boolean mServiceBound;

   /**
    * Marks a pending audio bind so onStart does not bind twice; startAudioService and onStart set
    * it and onStop clears it.
    */
   private boolean mBindingRequested;

   /**
    * Each receiver is created and registered with the local broadcast manager in onStart only
    * while its field is null, and onStop unregisters it and sets it back to null, so one instance
    * of each is registered per started period.
    */
   private AudioServiceReceiver mAudioServiceReceiver;

   /**
    * Receives progress, cancel and error broadcasts from the file downloader and applies them to
    * the displayed URL only.
    */
   private FileDownloaderReceiver mFileDownloaderReceiver;

   /**
    * Receives cache broadcasts such as downloaded, already cached, deleted, cancelled, error and
    * status change, and refreshes status text and menus for the displayed URL.
    */
   private AudioCacheServiceReceiver mCacheServiceReceiver;

   /**
    * Cache service taken from the binder. Download, delete, status and saved-position calls go
    * through it, and several menu actions fall back to starting the service with an action intent
    * while it is null.
    */
   private AudioCacheService mCacheService;

   /**
    * In-process broadcast manager obtained in onCreate and used to register and unregister the
    * three receivers.
    */
   private LocalBroadcastManager mLocalBroadcastManager;

   /**
    * Read from PodcastPreferences on each onStart; play() uses it to decide whether an uncached
    * remote item is streamed (STREAM) or downloaded first.
    */
   private PlayMode mPlayMode                                   = PlayMode.STREAM;

   /**
    * Created with the activity on the main thread; it posts the delayed status refresh after a
    * cached file is deleted.
    */
   private final Handler mHandler                               = new Handler();

   /**
    * Tint for the play and pause icons and for the time, status, track and date texts; applyColor
    * replaces this initial value.
    */
   private int mTextColor                                   	= 0xDFFFFFFF;

   /**
    * Background colour for the control strip and the episode header, taken from the primary theme
    * colour in applyThemeColors.
    */
   private int mBackgroundColor;

   /**
    * One listener of each kind is reused; updatePlayButtons swaps which one handles clicks on the
    * buttons container.
    */
   private PlayClickListener mPlayListener                      = new PlayClickListener();

   private PauseClickListener mPauseListener                    = new PauseClickListener();

   /**
    * Playlist shown by this screen. onServiceConnected can make it the very object the audio
    * service holds, in which case its current index moves as the service plays.
    */
   private Playlist mPlaylist;

   /**
    * Options menu items captured in onCreateOptionsMenu; null until the menu exists, after which
    * updateGoToTrackItem, updateMenuItems and onPrepareOptionsMenu toggle their visibility.
    */
   private MenuItem mGoToTrackItem;

   private MenuItem mDownloadItem;

   private MenuItem mCancelDownloadItem;

   private MenuItem mDeleteItem;

   /**
    * Download progress bar, looked up on first use and shown only while progress broadcasts report
    * a known total that has not yet been reached.
    */
   private ProgressBar mDownloadProgress;

   /**
    * Seek bar measured in milliseconds; loadTrack sets its maximum from the item duration and
    * setupSeekBar from the service duration. onStop clears the field, which also ends the
    * progressUpdater loop.
    */
   private SeekBar mSeekBar;

   /**
    * Current and total time labels, looked up on first use by showCurrentTime and showTotalTime.
    */
   private TextView mCurrentTimeText;

   private TextView mTotalTimeText;

   /**
    * Status label; showStatus and showStatusText look it up on first use, and onStop clears it so
    * the next start looks it up again.
    */
   private TextView mStatusText;

   /**
    * Play and pause buttons; updatePlayButtons makes one of them visible and the other gone.
    */
   private ImageButton mPlayButton;

   private ImageButton mPauseButton;

   /**
    * Container around the buttons; its click listener is switched between play and pause, and
    * onCreate registers it for the context menu.
    */
   private View mButtonsView;

   /** Service connection */
   private ServiceConnection mAudioConnection              = new ServiceConnection()
   {
      // Reconciles playlists once the playback service is bound. With a playlist of its own, the
      // activity hands it to the service if the service has none or an empty one, adopts the
      // service's instance if both are the same playlist, and replaces a different one only when
      // the service is not preparing, playing or paused. Without a playlist of its own, it adopts
      // the service's playlist when that list has items, player type 2 and an owner name matching
      // this class, then shows its current track.
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
      {
         // Get the service instance from the binder
         final ServiceBinder binder          = (ServiceBinder)iBinder;
         // Assumes the binder is this app's ServiceBinder; if its reference yields null the method
         // returns before marking the service bound.
         mAudioService                       = (AudioService)binder.serviceRef.get();

         if (mAudioService == null)
         {
            return;
         }
         Podcast39668_Episode.this.mServiceBound = true;

         // setupSeekBar returns early while mAudioService is null, so only now can it show the
         // service position and start the progress updater.
         setupSeekBar();

         if (mPlaylist != null)
         {
            final Playlist playlist = mAudioService.getPlaylist();
            // An empty service playlist counts as no playlist, so the service simply takes this
            // one.
            if ((playlist == null) || (playlist.size() == 0))
            {
               // Replace audio service playlist
               mAudioService.setPlaylist(mPlaylist);  // Replace
               // 2 is the player type this activity sends with each play intent and expects back
               // in STATE_CHANGED broadcasts.
               mAudioService.playerType = 2;
            }
            else if (mPlaylist.isSamePlaylist(playlist))
            {
               // Same playlist: keep the service's object so that its current index and playback
               // state are shared with this screen.
               mPlaylist = playlist;
            }
            else if ((playlist.playbackState != PlaybackState.Preparing) &&
            		   (playlist.playbackState != PlaybackState.Playing) &&
            		   (playlist.playbackState != PlaybackState.Paused))
            {
               // A different playlist is replaced only when the service is idle on it, so opening
               // this screen does not cut off active playback of another list.
               mAudioService.setPlaylist(mPlaylist);  // Replace
               mAudioService.playerType = 2;
            }

            // Menu visibility depends on whether the service now holds this playlist, so the menu
            // is rebuilt.
            supportInvalidateOptionsMenu();

            if (mAudioService != null)
            {
               // When the paused service item is the displayed track, stopBlinking starts the
               // blink timer so the time label flashes for the paused state.
               if (mPlaylist.getCurrentIndex() == mTrackIndex)
               {
                  if (mAudioService.state == PlaybackState.Paused)
                  {
                     final AudioItem track = mPlaylist.getCurrentItem();
                     // isSameAs compares this playlist's current item with the service's item, so
                     // a matching index alone is not enough.
                     if ((track != null) && (track.isSameAs(mAudioService.getCurrentItem()) == true))
                     {
                        stopBlinking();
                     }
                  }
               }
            }
         }
         else
         {
            final Playlist playlist = mAudioService.getPlaylist();
            // Only a non-empty playlist of player type 2 is considered, so a list started by
            // another player type is left alone.
            if ((playlist != null) && (playlist.size() > 0) && (mAudioService.getPlayerType() == 2))
            {
               final String className = Podcast39668_Episode.this.getClass().getName();
               // The owner name matches by equality or by substring; for example an owner name of
               // Podcast39668_Episode is contained in this class's full name and therefore
               // matches.
               if ((className.equals(playlist.ownerName) == true) || (className.contains(playlist.ownerName) == true))
               {
                  mPlaylist = playlist;
                  // Shows whichever track the service is on, which also sets mTrackIndex.
                  loadTrack(mPlaylist.getCurrentIndex());
               }
            }
         }
      }

      // Runs when the connection to the service is lost; only the bound flag and the reference are
      // cleared here, so helpers see the service as unavailable.
      @Override
      public final void onServiceDisconnected(final ComponentName componentName)
      {
         Podcast39668_Episode.this.mServiceBound = false;
         mAudioService               = null;
      }
   };

   /** Service connection */
   private ServiceConnection mCacheConnection               = new ServiceConnection()
   {
      // Loads cache contents and refreshes the screen once the cache service is bound. The shared
      // cache file is selected first and the podcast's own file merged into it; then the displayed
      // track's status is shown, its saved position restored unless the audio service is already
      // on that track, and the menu items updated.
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
      {
         // Get the service instance from the binder
         final ServiceBinder binder          = (ServiceBinder)iBinder;
         mCacheService                       = (AudioCacheService)binder.serviceRef.get();
         // The bound flag is set even when the reference is null, so onStop still unbinds.
         Podcast39668_Episode.this.mCacheBound       = true;

         if (mCacheService != null)
         {
            // Load cache contents
            mCacheService.selectCache("audio_cache.dat");
            mCacheService.loadAndMerge("Podcast39668_cache.dat");

            if (mPlaylist != null)
            {
               final AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
               if (audioItem != null)
               {
                  updateStatus(audioItem.uri);

                  // If the service is on this track, don't restore
                  boolean doNotShow = (mAudioService != null) &&
                                      (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
                                      (mAudioService.trackIndex == mTrackIndex);
                  // When the service holds this very track, setupSeekBar and progressUpdater own
                  // the seek bar, and restoring the saved position would overwrite the live one.
                  if (doNotShow == false)
                  {
                     restoreProgress(audioItem.uri);
                  }
               }

               // Download, cancel and delete depend on the cache, so they are refreshed now that
               // it is available.
               updateMenuItems();      // Update menu items
            }
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName)
      {
         Podcast39668_Episode.this.mCacheBound = false;
         mCacheService                 = null;
      }
   };

   /**
    * A primary colour other than -1 becomes the background of the control strip and the episode
    * header; the accent colour goes to applyColor, where -1 means resolve it from the toolbar
    * theme.
    */
   @Override
   protected final void applyThemeColors(final int primaryColor, final int accentColor)
   {
      if (primaryColor != -1)
      {
         mBackgroundColor = primaryColor;
         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null)
         {
            ll.setBackgroundColor(mBackgroundColor);
         }

         ll = (LinearLayout)findViewById(R.id.episode_header);
         if (ll != null)
         {
            ll.setBackgroundColor(mBackgroundColor);
         }
      }

      applyColor(accentColor);
   }

   /**
    * Starts the playback service with the given intent and binds to it if not yet bound. Starting
    * rather than only binding lets playback continue after onStop unbinds. When already bound no
    * connection callback will follow, so the seek bar is refreshed here instead.
    */
   private void startAudioService(Intent i)
   {
      startService(i);

      if (this.mServiceBound == false)
      {
         // Marks the bind as pending so onStart does not issue another one.
         mBindingRequested = true;
         bindService(i, mAudioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         setupSeekBar();
      }
   }

   @Override
   protected final boolean isHomeActivity()
   {
      return true;
   }

   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Podcast Episode";
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Podcast39668_activity_title);
   }

   /**
    * Adds an item only if its id is not already in the menu, so repeated adds leave one entry per
    * id.
    */
   private static void addMenuItem(final ContextMenu menu, final int itemId, final int title)
   {
      if (menu.findItem(itemId) == null)
      {
         menu.add(0, itemId, 0, title);
      }
   }

   /**
    * Compares against the displayed track's URL. A null or empty argument never matches, which
    * keeps an empty extra from matching the empty string getCurrentUrl returns when no track is
    * loaded.
    */
   private boolean isCurrentFile(String file)
   {
      boolean isCurrentFile = false;
      if ((file != null) && (file.length() > 0))
      {
         final String currentUrl = getCurrentUrl();
         isCurrentFile = file.equals(currentUrl);
      }
      return isCurrentFile;
   }

   /**
    * STOPPED and READY clear the label instead of showing text; any other status shows its
    * localized label from getLabel.
    */
   private void showStatus(CacheStatus cacheStatus)
   {
      if (mStatusText == null)
      {
         mStatusText = (TextView)findViewById(R.id.status_text);
      }

      if (mStatusText != null)
      {
    	  if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY))
    	  {
    		  mStatusText.setText("");
    	  }
    	  else
    	  {
    		  mStatusText.setText(cacheStatus.getLabel(this));
    	  }
      }
   }

   /**
    * Starts playback of the displayed track according to mode. Local files and assets play
    * directly. For remote items that are not live streams the cache service decides: a cached copy
    * plays at once, otherwise STREAM mode plays from the network and other modes queue a download.
    * A live stream matches neither branch, so nothing happens for it. Each play path saves the
    * seek bar position as progress and shows a provisional status before starting the service.
    */
   private void play(PlayMode mode)
   {
      final Playlist playlist = mPlaylist;

      // Nothing to play without a playlist or with an index outside it, such as -1 before any
      // track is loaded.
      if ((playlist == null) || (playlist.isValidIndex(mTrackIndex) == false))
      {
         return;
      }

      if (mAudioService != null)
      {
         // The service gets this playlist before the intent is sent, so TRACK_INDEX in the intent
         // indexes into it; this happens even when a later check returns early.
         mAudioService.setPlaylist(mPlaylist);
         mAudioService.playerType = 2;
         mAudioService.setActive(true);
      }

      final AudioItem audioItem = playlist.getItem(mTrackIndex);
      if (audioItem == null)
      {
         return;    // No playable or valid audio item
      }

      if ((audioItem.isLocalFile() == true) ||
          (audioItem.isAsset() == true))
      {
         // Play intent: TRACK_INDEX selects the item, PLAYER_TYPE 2 tags this screen and SEEK_TO
         // carries the seek bar position in milliseconds.
         final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", mTrackIndex);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         // Zero when the seek bar is missing, so playback then starts at the beginning.
         final int seekPosition = getSeekPosition();
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
         // Saving the start position in the cache lets restoreProgress and setupSeekBar show it
         // later.
         if (mCacheService != null)
         {
            mCacheService.setProgress(audioItem.uri, seekPosition);
         }
         
         // Shown before the service reports anything; the STATE_CHANGED broadcast that follows
         // updates it.
         showStatus(CacheStatus.PLAYING);
         startAudioService(intent);
      }
      else if ((audioItem.isLiveStream() == false) &&
               (audioItem.isRemote() == true))
      {
         if (mCacheService != null)
         {
            // A cached remote file plays the same way as a local one, with the saved start
            // position.
            if (mCacheService.isCached(audioItem.uri) == true)
            {
               final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", mTrackIndex);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
               final int seekPosition = getSeekPosition();
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

               mCacheService.setProgress(audioItem.uri, seekPosition);

               CacheStatus cacheStatus = CacheStatus.PLAYING;
               // STREAMING is shown instead when the service is already streaming this same URL,
               // so the label matches what is heard.
               if ((mAudioService != null) &&
            	   (isCurrentFile(mAudioService.getCurrentItem().uri) == true) &&
            	   (mAudioService.isStreaming() == true))
               {
            	   // Player is streaming current file
            	   cacheStatus = CacheStatus.STREAMING;
               }

               showStatus(cacheStatus);
               startAudioService(intent);
               return;
            }
            else
            {
	            // Streaming plays the remote URL without downloading; PLAYING is shown instead
	            // when the service is already playing this URL from a local file.
	            if (mode == PlayMode.STREAM)
	            {
	               final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
	               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", mTrackIndex);
	               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	               final int seekPosition = getSeekPosition();
	               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
	               mCacheService.setProgress(audioItem.uri, seekPosition);
	
	               CacheStatus cacheStatus = CacheStatus.STREAMING;
	               if ((mAudioService != null) &&
	             	   (isCurrentFile(mAudioService.getCurrentItem().uri) == true) &&
	             	   (mAudioService.isPlayingLocalFile() == true))
	               {
	             	  // Player is playing current file
	             	  cacheStatus = CacheStatus.PLAYING;
	               }
	
	               showStatus(cacheStatus);
	               startAudioService(intent);
	               return;
	            }

	            // Other modes download first, but only when the status is not already queued,
	            // downloading, downloaded or playing; in those cases the click does nothing.
	            if (isDownloadable(audioItem.uri) == true)
	            {
	               final String url = audioItem.uri;
	               if ((url != null) && (url.length() > 0))
	               {
	                  // The download needs external storage; the seek position is saved before
	                  // starting it, and a false result from startDownload is reported with a
	                  // toast.
	                  if (StorageUtils.isExternalStorageAvailable() == true)
	                  {
	                     mCacheService.setProgress(audioItem.uri, getSeekPosition());
	                     if (mCacheService.startDownload(url, true) == false)
	                     {
	                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	                     }
	                  }
	                  else
	                  {
	                     Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	                  }
	               }
	               return;
	            }
            }
         }
         else
         {
            // Without the cache service a remote item cannot play at all, not even in stream mode;
            // the user gets a toast instead.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
         }
      }
   }

   /**
    * Shows the pause button while playing and the play button otherwise, and points the
    * container's click listener at the matching action. The three views are looked up on first
    * use, and a missing one is skipped.
    */
   private void updatePlayButtons(final boolean isPlaying)
   {
      if (mPlayButton == null)
      {
         mPlayButton = (ImageButton)findViewById(R.id.play);
      }

      if (mPauseButton == null)
      {
         mPauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (mButtonsView == null)
      {
         mButtonsView = findViewById(R.id.buttons);
      }

      if (mButtonsView != null)
      {
         mButtonsView.setOnClickListener(isPlaying == true ? mPauseListener : mPlayListener);
      }

      if (mPlayButton != null)
      {
         mPlayButton.setVisibility(isPlaying == true ? View.GONE : View.VISIBLE);
      }
      if (mPauseButton != null)
      {
         mPauseButton.setVisibility(isPlaying == true ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False without a cache service. Otherwise true for any status other than QUEUED, DOWNLOADING,
    * DOWNLOADED and PLAYING; for example NONE, CANCELLED, ERROR, STREAMING and PAUSED all allow a
    * download.
    */
   private boolean isDownloadable(String url)
   {
      if (mCacheService == null)
      {
         return false;
      }

      final CacheStatus status = mCacheService.getStatus(url);
      final boolean isDownloadable = ((status != CacheStatus.QUEUED) &&
                                      (status != CacheStatus.DOWNLOADING) &&
                                      (status != CacheStatus.DOWNLOADED) &&
                                      (status != CacheStatus.PLAYING));
      return isDownloadable;
   }

   /**
    * Makes trackIndex the displayed track and fills the views from its item: title, position in
    * the list, date, description, artist, cache status, duration and saved position, then
    * refreshes menus and syncs with the player. It does nothing when there is no playlist or
    * getItem returns null, and mTrackIndex keeps its old value in that case.
    */
   private void loadTrack(int trackIndex)
   {
      if (mPlaylist == null)
      {
         return;
      }

      final AudioItem item = mPlaylist.getItem(trackIndex);
      if (item != null)
      {
         mTrackIndex             = trackIndex;
         final String title      = item.title;
         final String text       = item.description;

         String nicetime   = "";
         // A parseable date is shown relative to now at minute resolution with abbreviated units;
         // an unparseable one is shown as the raw string; a missing one hides the date view.
         if ((item.date != null) && (item.date.length() > 0))
         {
            Date date      = DateParser.parse(item.date);
            Date now       = new Date();

            if (date != null)
            {
               nicetime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
            		   	  	  	  	  	  	  	  	  	      DateUtils.MINUTE_IN_MILLIS,
            		   	  	  	  	  	  	  	  	  	      DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
            	nicetime = item.date; // raw publication date
            }
         }

         TextView titleText = (TextView)findViewById(R.id.title_text);
         if (titleText != null)
         {
            titleText.setText(title);
         }

         TextView trackTextView = (TextView)findViewById(R.id.track_text);
         if ((mTrackIndex != -1) && (mPlaylist != null))
         {
            // The label is one-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            final int trackNumber = mTrackIndex + 1;
            final int total = mPlaylist.size();
            String trackString = getString(R.string.x_of_y, trackNumber, total);
            if (trackTextView != null)
            {
               trackTextView.setText(trackString);
               trackTextView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (trackTextView != null)
            {
               trackTextView.setVisibility(View.GONE);
            }
         }

         // Display the publication date
         TextView dateText = (TextView)findViewById(R.id.date_text);
         if ((nicetime != null) && (nicetime.length() > 0))
         {
            if (dateText != null)
            {
               dateText.setText(nicetime);
               dateText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (dateText != null)
            {
               dateText.setVisibility(View.GONE);
            }
         }

         final TextView descriptionText = (TextView)findViewById(R.id.description_text);
         if (descriptionText != null)
         {
            // A null description shows the placeholder string; an empty one is shown as it is.
            descriptionText.setText(text == null ? getString(R.string.no_description) : text);
         }

         // artist is a constant empty string here, so only the else branch runs and the artist
         // heading, divider and text are hidden.
         final String artist = "";
         final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
         final View artistLine        = findViewById(R.id.artist_line);
         final TextView artistText    = (TextView)findViewById(R.id.artist_text);
         if (artist.length() > 0)
         {
            if (artistHeading != null)
            {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
               artistText.setText("");
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null)
            {
               artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
               artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
               artistText.setVisibility(View.GONE);
            }
         }

         updateStatus(item.uri);

         // A progress bar left over from another track's download is hidden unless this track is
         // the one downloading.
         final CacheStatus status = getCacheStatus(item.uri);
         if (status != CacheStatus.DOWNLOADING)
         {
            hideDownloadProgress();
         }

         // Duration is in seconds and the seek bar in milliseconds: 90 seconds gives a maximum of
         // 90000. A zero duration leaves the previous maximum and total time text as they were.
         if (item.duration > 0)
         {
            showTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
               mSeekBar.setMax(item.duration * 1000);
            }
         }

         // Shows the position saved in the cache, or resets to 0:00 when none is saved.
         restoreProgress(item.uri);

         // Update menu item visibility
         updateGoToTrackItem();
         updateMenuItems();

         // Sync pause button with current audio service player state
         syncPlaybackState();

         // Logs a Show Track event named after this podcast's activity name, with the track title.
         Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, mPodcastId) + ")", "Show Track", title);
      }
   }

   /**
    * True only for DOWNLOADING; a queued item does not count here.
    */
   private boolean isDownloading(String file)
   {
      if (mCacheService == null)
      {
         return false;
      }

      final CacheStatus status = mCacheService.getStatus(file);
      return (status == CacheStatus.DOWNLOADING);
   }

   /**
    * True for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use it to offer
    * cancelling.
    */
   private boolean isQueuedOrDownloading(String file)
   {
      if (mCacheService == null)
      {
         return false;
      }

      final CacheStatus status = mCacheService.getStatus(file);
      return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
   }

   /**
    * Returns NONE while the cache service is unbound, otherwise the cache's status for the URL.
    */
   private CacheStatus getCacheStatus(String url)
   {
      CacheStatus status = CacheStatus.NONE;

      if (mCacheService != null)
      {
         status = mCacheService.getStatus(url);
      }

      return status;
   }

   /**
    * Shows free text, such as buffering or download progress, in the same label showStatus uses.
    */
   private void showStatusText(String statusText)
   {
      if (mStatusText == null)
      {
         mStatusText = (TextView)findViewById(R.id.status_text);
      }

      if (mStatusText != null)
      {
         mStatusText.setText(statusText);
      }
   }

   /**
    * Does nothing while the cache service is unbound, so the previous text stays.
    */
   private void updateStatus(String file)
   {
      if (mCacheService != null)
      {
         final CacheStatus status = mCacheService.getStatus(file);
         showStatus(status);
      }
   }

   /**
    * Only a saved position above 0 is applied. Otherwise the bar is reset to the start.
    */
   private void restoreProgress(String url)
   {
      // Without the cache service the seek bar is left as it is, whereas a saved position of zero
      // resets it to 0:00.
      if (mCacheService == null)
      {
         return;     // Invalid, unable to restore progress
      }

      final int seekPosition = mCacheService.getProgress(url);
      if (seekPosition > 0)
      {
         if (getSeekBar() != null)
         {
            mSeekBar.setProgress(seekPosition);
            showCurrentTime(TimeFormatter.format(seekPosition));
         }
      }
      else
      {
         resetProgress();
      }
   }

   private void showTotalTime(String time)
   {
      if (mTotalTimeText == null)
      {
         mTotalTimeText = (TextView)findViewById(R.id.time_total);
      }

      if (mTotalTimeText != null)
      {
         mTotalTimeText.setText(time);
      }
   }

   private void showCurrentTime(String time)
   {
      if (mCurrentTimeText == null)
      {
         mCurrentTimeText = (TextView)findViewById(R.id.time_current);
      }

      if (mCurrentTimeText != null)
      {
         mCurrentTimeText.setText(time);
      }
   }

   /**
    * Looks the seek bar up on first use and caches it; callers then use mSeekBar directly after a
    * null check.
    */
   private SeekBar getSeekBar()
   {
      if (mSeekBar == null)
      {
         mSeekBar = (SeekBar)Podcast39668_Episode.this.findViewById(R.id.seekbar);
      }
      return mSeekBar;
   }

   /**
    * True when the service holds the same playlist as this screen, whether or not it is currently
    * playing.
    */
   private boolean isPlaylistPlaying()
   {
      boolean isPlaylistPlaying = ((mAudioService != null) && (mPlaylist != null) &&
                                    (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true));
      return isPlaylistPlaying;
   }

   /**
    * True when the playlist's current index is the displayed track; the service is not consulted.
    */
   private boolean isCurrentTrack()
   {
      return (mPlaylist != null) && (mPlaylist.getCurrentIndex() == mTrackIndex);
   }

   /**
    * True when the service holds this playlist and its trackIndex is the displayed track,
    * regardless of whether it is playing, paused or stopped.
    */
   private boolean isPlayingCurrentTrack()
   {
      boolean isPlayingCurrentTrack = (mAudioService != null) && (mPlaylist != null) &&
                (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
                (mAudioService.trackIndex == mTrackIndex);
      return isPlayingCurrentTrack;
   }

   /**
    * Pauses only when the service is on the displayed track. The cache status for the URL is set
    * to PAUSED first, then a PAUSE action intent reaches the service through startService.
    */
   private void pausePlayback()
   {
	   boolean isPlayingCurrentTrack = ((mAudioService != null) &&
			   						  (mPlaylist != null) &&
			   						  (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
			   						  (mAudioService.trackIndex == mTrackIndex));
	   if (isPlayingCurrentTrack == true)
	   {
		   if (mCacheService != null)
		   {
			   mCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
		   }

		   final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
		   startService(intent);
	   }
   }
   
   /**
    * Seek bar position in milliseconds, or 0 when the seek bar cannot be found.
    */
   private int getSeekPosition()
   {
      int seekPosition = 0;
      if (getSeekBar() != null)
      {
         seekPosition = mSeekBar.getProgress();
      }
      return seekPosition;
   }

   /**
    * URL of the displayed item, or an empty string when there is no playlist or no item at
    * mTrackIndex.
    */
   private String getCurrentUrl()
   {
      String url = "";
      if (mPlaylist != null)
      {
         final AudioItem item = mPlaylist.getItem(mTrackIndex);
         if (item != null)
         {
            url = item.uri;
         }
      }
      return url;
   }

   private void hideDownloadProgress()
   {
      if (mDownloadProgress == null)
      {
         mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }

      if (mDownloadProgress != null)
      {
         mDownloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Shows the go-to-current-track item when the service is bound, a track is displayed, the
    * service holds this playlist and its current index differs from the displayed track. The menu
    * is invalidated only when visibility actually changes.
    */
   private void updateGoToTrackItem()
   {
      if (mGoToTrackItem != null)
      {
         final boolean isCurrentlyVisible = mGoToTrackItem.isVisible();

         boolean isVisible = false;
         if ((mAudioService != null) && (mTrackIndex != -1))
         {
            if (isPlaylistPlaying() == true)
            {
               if (isCurrentTrack() == false)
               {
                  isVisible = true;
               }
            }
         }

         if (isCurrentlyVisible != isVisible)
         {
            mGoToTrackItem.setVisible(isVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Sets the download, cancel and delete items from the displayed item's cache state and
    * invalidates the options menu only if something changed. Without the cache service or a
    * playlist all three are hidden. Invalidating makes the framework build the menu again, and
    * onPrepareOptionsMenu then recomputes these items, also honouring sDownloadsEnabled.
    */
   private void updateMenuItems()
   {
      if ((mCacheService == null) || (mPlaylist == null))
      {
         boolean hasChanged = false;

         if ((mDownloadItem != null) && (mDownloadItem.isVisible() == true))
         {
            mDownloadItem.setVisible(false);
            hasChanged = true;
         }

         if ((mCancelDownloadItem != null) && (mCancelDownloadItem.isVisible() == true))
         {
            mCancelDownloadItem.setVisible(false);
            hasChanged = true;
         }

         if ((mDeleteItem != null) && (mDeleteItem.isVisible() == true))
         {
            mDeleteItem.setVisible(false);
            hasChanged = true;
         }

         if (hasChanged == true)
         {
            supportInvalidateOptionsMenu();
         }

         return;
      }

      final String currentUrl    = getCurrentUrl();
      final AudioItem currentItem = mPlaylist.getItem(mTrackIndex);
      // Only remote items count, so a local file or asset hides all three items.
      final boolean isAudio = ((currentItem != null) &&
                               (currentItem.isRemote() == true));
      final boolean isCached = ((mCacheService != null) &&
                                (mCacheService.isCached(currentUrl) == true));

      boolean hasChanged = false;

      // Download menu item is visible:
      // * when not cached and
      // * not queued or downloading and
      // * is audio
      if (mDownloadItem != null)
      {
         final boolean isCurrentlyVisible = mDownloadItem.isVisible();
         // Example: a remote item with status NONE and no cached copy shows Download.
         final boolean isDownloadable = (isAudio == true) &&
                                        (isCached == false) &&
                                        (isDownloadable(currentUrl));
         if (isCurrentlyVisible != isDownloadable)
         {
            mDownloadItem.setVisible(isDownloadable);
            hasChanged = true;
         }
      }

      // Cancel Download menu item is visible:
      // * when not downloaded and
      // * is downloading and
      // * is audio
      if (mCancelDownloadItem != null)
      {
         final boolean isCurrentlyVisible = mCancelDownloadItem.isVisible();
         // Here only the DOWNLOADING status shows Cancel; onPrepareOptionsMenu also counts QUEUED.
         final boolean isQueuedOrDownloading = (isAudio) &&
                                               (isCached == false) &&
                                               (isDownloading(currentUrl));
         if (isCurrentlyVisible != isQueuedOrDownloading)
         {
            mCancelDownloadItem.setVisible(isQueuedOrDownloading);
            hasChanged = true;
         }
      }

      // Delete menu item visibility
      if (mDeleteItem != null)
      {
    	  final boolean isCurrentlyVisible = mDeleteItem.isVisible();
    	  // Delete appears for a remote item that has a cached copy.
    	  final boolean isDownloaded = (isAudio == true) &&
    			                       (mCacheService.isCached(getCurrentUrl()) == true);
    	  if (isCurrentlyVisible != isDownloaded)
    	  {
    		  mDeleteItem.setVisible(isDownloaded);
    		  hasChanged = true;
    	  }
      }

      // Invalidate options menu if one or more items have changed
      if (hasChanged == true)
      {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Makes the buttons, seek bar, blink timer and status label match the service's current state,
    * and does nothing while unbound. Playing refreshes the seek bar, keeps the time label steady
    * and shows the cache status or PLAYING. Paused starts the blink timer. Stopped resets progress
    * and shows the cache status or STOPPED. Preparing shows a buffering message for a remote item
    * without a cached copy.
    */
   private void syncPlaybackState()
   {
	   if (mAudioService != null)
	   {
		   // Sync play/pause button to audio service
		   updatePlayButtons(mAudioService.isPlaying());

		   // Sync the blinker to the player state.
		   final PlaybackState audioState = mAudioService.getState();
		   if (audioState == PlaybackState.Playing)
		   {
			   setupSeekBar();
			   startBlinking();

			   final String currentUrl = getCurrentUrl();
			   CacheStatus cacheStatus = resolveCacheStatus(currentUrl, CacheStatus.PLAYING);
			   showStatus(cacheStatus);
		   }
		   else if (audioState == PlaybackState.Paused)
		   {
			   stopBlinking();
			   showStatus(CacheStatus.PAUSED);
		   }
		   else if (audioState == PlaybackState.Stopped)
		   {
			   resetProgress();
			   startBlinking();

			   final String currentUrl = getCurrentUrl();
			   CacheStatus cacheStatus = resolveCacheStatus(currentUrl, CacheStatus.STOPPED);
			   showStatus(cacheStatus);
		   }
		   else if (audioState == PlaybackState.Preparing)
		   {
			   startBlinking();

			   if (mPlaylist != null)
			   {
				   // Check to see if the item is streamed rather than cached
				   final AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
				   if ((audioItem != null) &&
					   (audioItem.isRemote() == true) &&
					   ((mCacheService == null) ||
					    (mCacheService.isCached(audioItem.uri) == false)))
				   {
					   showStatusText(getString(R.string.buffering));  // Display buffering message
				   }
			   }
		   }
	   }
   }

   /** Reset the progress bar and current time text */
   private void resetProgress()
   {
      if (mSeekBar == null)
      {
         mSeekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (mSeekBar != null)
      {
         // Only the position is reset; the maximum set from the duration stays.
         mSeekBar.setProgress(0);
      }
      showCurrentTime("0:00");
   }

   /**
    * Looks the seek bar up again, then either mirrors the service or shows the saved position.
    * When the service is prepared and on the displayed track, the maximum becomes the service
    * duration, the bar and time show its position, and progressUpdater is scheduled if playing.
    * Otherwise the cache's saved position for the displayed item is shown. Each call installs a
    * new change listener in place of the old one and syncs the buttons. Returns early without a
    * seek bar or service.
    */
   private void setupSeekBar()
   {
      mSeekBar = (SeekBar)Podcast39668_Episode.this.findViewById(R.id.seekbar);

      if ((mSeekBar == null) || (mAudioService == null))
      {
         return;
      }

      final boolean isTrackPlaying = ((mPlaylist != null) &&
                                      (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
                                      (mAudioService.trackIndex == mTrackIndex));
      if ((mAudioService.isPrepared() == true) && (isTrackPlaying == true))
      {
         // Set the seek bar to the current play position and progress
         mSeekBar.setMax(mAudioService.getDuration());

         String timeNow = "0:00";
         final int currentPosition = mAudioService.getPosition();
         if (currentPosition > 0)
         {
            mSeekBar.setProgress(currentPosition);
            timeNow = TimeFormatter.format(currentPosition);
         }
         else
         {
            mSeekBar.setProgress(0);
         }

         showCurrentTime(timeNow);

         String timeEnd = "0:00";
         final int len = mAudioService.getDuration();
         if (len > 0)
         {
            timeEnd = TimeFormatter.format(len);
         }

         showTotalTime(timeEnd);

         // Setup and start the progress bar update timer
         if (mAudioService.isPlaying() == true)
         {
            // Update progressbar after 1 second lapse
            final long updateDelayMillis = 1000;
            // The first update comes a second later; progressUpdater then reposts itself while the
            // service plays.
            mSeekBar.postDelayed(progressUpdater, updateDelayMillis);
         }
      }
      else
      {
         // Not the service's track: show the position saved in the cache for this item, keeping
         // the maximum loadTrack set.
         AudioItem item = null;
         if (mPlaylist != null)
         {
            item = mPlaylist.getItem(mTrackIndex);
         }

         if ((mCacheService != null) && (item != null))
         {
            final int seekPosition = mCacheService.getProgress(item.uri);
            String timeString = "0:00";
            if (seekPosition > 0)
            {
               mSeekBar.setProgress(seekPosition);
               timeString = TimeFormatter.format(seekPosition);
            }
            else
            {
               mSeekBar.setProgress(0);
            }
            showCurrentTime(timeString);
         }
         else
         {
            // Without a cache service or item only the bar is set to zero; the time label is left
            // unchanged.
            mSeekBar.setProgress(0);
         }
      }

      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
         {
            // Only user drags count; setProgress calls made from code also fire this callback,
            // with fromUser false.
            if (fromUser == true)
            {
               // While unbound a drag moves only the bar; the time label and the saved position
               // are not updated.
               if (mAudioService != null)
               {
                  final boolean isCurrentFile = ((mPlaylist != null) &&
                                                 (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
                                                 (mAudioService.trackIndex == mTrackIndex));
                  // The service seeks only if it holds this track; otherwise the position is just
                  // saved, and the next play starts there through getSeekPosition.
                  if (isCurrentFile == true)
                  {
                     mAudioService.seekTo(progress);
                  }

                  showCurrentTime(TimeFormatter.format(progress));

                  if (mCacheService != null)
                  {
                     mCacheService.setProgress(getCurrentUrl(), progress);
                  }
               }
            }
         }

         @Override
         public final void onStartTrackingTouch(final SeekBar seekBar)
         {
            // Nothing needed
         }

         @Override
         public final void onStopTrackingTouch(final SeekBar seekBar)
         {
         }
      });

      // Show playing or paused panel
      final boolean isCurrentlyPlaying = ((mAudioService.isPlaying() == true) &&
                                          (isTrackPlaying == true));
      // The pause button shows only when the service is playing and on this track.
      updatePlayButtons(isCurrentlyPlaying);
   }

   /**
    * Timer whose runnable flips the current-time label between visible and invisible on each tick,
    * using blinkVisible as the phase; it does nothing until the label has been looked up.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (mCurrentTimeText != null)
         {
            mCurrentTimeText.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Starts the blink timer; the paused states call this so the time label flashes.
    */
   private void stopBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * Blink phase: the next tick shows the label when true and hides it when false.
    */
   private boolean blinkVisible;

   /**
    * Stops the blink timer and leaves the time label visible; skipped entirely while the label has
    * not been looked up.
    */
   private void startBlinking()
   {
      if ((blinker != null) && (mCurrentTimeText != null))
      {
         blinker.stop();
         mCurrentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Copies the service position to the seek bar and time label once a second. It runs while the
    * service is playing or paused but reposts itself only while playing, so pausing ends the loop
    * after one more update. A null mSeekBar, as after onStop, or a null service also ends it.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if ((mSeekBar != null) && (mAudioService != null))
         {
            final boolean isPlaying = mAudioService.isPlaying();
            final boolean isPaused = mAudioService.isPaused();
            if ((isPlaying == true) || (isPaused == true))
            {
               // Song is playing or paused
               final boolean isTrackPlaying = ((mPlaylist != null) &&
                  (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) == true) &&
                  (mAudioService.trackIndex == mTrackIndex));
               // Positions from another track are not shown, but the loop keeps going as long as
               // the service plays.
               if (isTrackPlaying == true)
               {
                  final int currentPosition = mAudioService.getPosition();
                  // A position of zero or less shows 0:00.
                  if (currentPosition > 0)
                  {
                     // Update the progress bar
                     mSeekBar.setProgress(currentPosition);

                     // Update the time label
                     final String timeText = TimeFormatter.format(currentPosition);
                     showCurrentTime(timeText);
                  }
                  else
                  {
                     mSeekBar.setProgress(0);
                     showCurrentTime("0:00");
                  }
               }

               if (isPlaying == true)
               {
                  // Update progressbar after 1 second lapse
                  long updateDelayMillis = 1000;
                  mSeekBar.postDelayed(this, updateDelayMillis);
               }
            }
         }
      }
   };

   /**
    * Tints the controls. -1 resolves the text colour from the toolbar theme attribute; if that
    * attribute resolves to 0, mTextColor keeps its previous value. SRC_IN paints each icon in the
    * tint while keeping its shape.
    */
   private void applyColor(int color)
   {
      if (color == -1)
      {
         // Resolve the text color from the toolbar theme
         final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            mTextColor = color;
         }
      }
      else
      {
         mTextColor = color;
      }

      final ImageView playImageView = (ImageView)findViewById(R.id.play);
      if (playImageView != null)
      {
         playImageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
      if (pauseImageView != null)
      {
         pauseImageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null)
      {
         currentTime.setTextColor(mTextColor);
      }

      final TextView statusText = (TextView)findViewById(R.id.status_text);
      if (statusText != null)
      {
         statusText.setTextColor(mTextColor);
      }

      final TextView trackTime = (TextView)findViewById(R.id.time_total);
      if (trackTime != null)
      {
         trackTime.setTextColor(mTextColor);
      }

      final TextView titleText = (TextView)findViewById(R.id.track_text);
      if (titleText != null)
      {
         titleText.setTextColor(mTextColor);
      }

      final TextView dateText = (TextView)findViewById(R.id.date_text);
      if (dateText != null)
      {
         dateText.setTextColor(mTextColor);
      }
   }

   /**
    * Prefers the cache's status for url and falls back to the given default when the cache is
    * unbound or reports NONE. Example: with cache status DOWNLOADED and default PLAYING,
    * DOWNLOADED is shown; with NONE, PLAYING is shown.
    */
   private CacheStatus resolveCacheStatus(String url, CacheStatus defaultCacheStatus)
   {
      CacheStatus cacheStatus = CacheStatus.NONE;
      if (mCacheService != null)
      {
         cacheStatus = mCacheService.getStatus(url);
      }
      if (cacheStatus == CacheStatus.NONE)
      {
         cacheStatus = defaultCacheStatus;
      }
      return cacheStatus;
   }

   /**
    * Handles playback broadcasts from the audio service: state changes update buttons, seek bar,
    * blink timer and status; position changes move the seek bar and save progress; track changes
    * follow the service to its new track; errors show the error status. The state and position
    * handlers apply only to the displayed track.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
         {
            final String state         = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
            final int playerType       = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            final AudioItem currentItem  = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
            // The state applies to this screen only when it comes from player type 2, the
            // displayed track is the playlist's current index, and the broadcast item is that same
            // item. Example: while track 1 plays, a user viewing track 3 gets a reset seek bar and
            // play button on each state change.
            final boolean doNotReset = ((playerType == 2) &&
                                        (mPlaylist != null) &&
                                        (currentItem != null) &&
                                        (mPlaylist.getCurrentIndex() == mTrackIndex) &&
                                        (currentItem.isSameAs(mPlaylist.getCurrentItem()) == true));
            if (doNotReset == false)
            {
               resetProgress();
               updatePlayButtons(false);
               startBlinking();
               return;
            }

            // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
            // throws for any other value, including null.
            final PlaybackState stateValue = PlaybackState.valueOf(state);

            updatePlayButtons(stateValue == PlaybackState.Playing);

            if (stateValue == PlaybackState.Playing)
            {
               setupSeekBar();
               startBlinking();

               final String currentUrl = getCurrentUrl();
               CacheStatus cacheStatus = resolveCacheStatus(currentUrl, CacheStatus.PLAYING);
               showStatus(cacheStatus);
            }
            else if (stateValue == PlaybackState.Paused)
            {
               stopBlinking();
               showStatus(CacheStatus.PAUSED);
            }
            else if (stateValue == PlaybackState.Stopped)
            {
               resetProgress();
               startBlinking();

               final String currentUrl = getCurrentUrl();
               CacheStatus cacheStatus = resolveCacheStatus(currentUrl, CacheStatus.STOPPED);
               showStatus(cacheStatus);
            }
            else if (stateValue == PlaybackState.Preparing)
            {
               startBlinking();

               if (mPlaylist != null)
               {
                  // Check to see if the item is streamed rather than cached
                  final AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
                  if ((audioItem != null) &&
                     (audioItem.isRemote() == true) &&
                     ((mCacheService == null) ||
                        (mCacheService.isCached(audioItem.uri) == false)))
                  {
                     showStatusText(getString(R.string.buffering));  // Display buffering message
                  }
               }
            }

            // The go-to-track item may need to change once playback is running.
            if (stateValue == PlaybackState.Playing)
            {
               updateGoToTrackItem();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates for other URLs are ignored; matching ones move the bar and are
            // saved as cache progress.
            final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            if (isCurrentFile(file) == true)
            {
               final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  mSeekBar.setProgress(position);
                  showCurrentTime(TimeFormatter.format(position));
               }

               if (mCacheService != null)
               {
                  mCacheService.setProgress(file, position);
               }
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Do nothing (unused)
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
         {
            // Follows the service to its new track only when it holds this playlist and the index
            // differs; loadTrack ignores an index with no item, such as the -1 default.
            final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
            if (isPlaylistPlaying() && trackIndex != mTrackIndex)
            {
               loadTrack(trackIndex);
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
         {
            // Show status
            if (mAudioService != null)
            {
               // The error status is shown only while the service is bound.
               showStatus(CacheStatus.ERROR);
            }
         }
      }
   }

   /**
    * Handles file downloader broadcasts for the displayed URL: progress updates the status text
    * and download bar, while cancel and error show a status, hide the bar and refresh the menus.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

               // With a known total the text shows bytes of total and the bar takes both sizes
               // through toProgressUnits, hiding once progress reaches the total. Without a total
               // only the downloaded amount is shown.
               if (total > 0)
               {
                  showStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                  if (mDownloadProgress == null)
                  {
                     mDownloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                  }
                  if (mDownloadProgress != null)
                  {
                     mDownloadProgress.setMax(TimeFormatter.toProgressUnits(total));
                     mDownloadProgress.setProgress(TimeFormatter.toProgressUnits(progress));
                     mDownloadProgress.setVisibility(TimeFormatter.toProgressUnits(progress) < TimeFormatter.toProgressUnits(total) ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  showStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
               }

               updateMenuItems();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               showStatus(CacheStatus.CANCELLED);

               hideDownloadProgress();

               updateMenuItems();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               final String resultMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               // A non-empty error message is shown inside the error_message string; otherwise the
               // generic ERROR label appears.
               if ((resultMessage != null) && (resultMessage.length() > 0))
               {
                  showStatusText(context.getString(R.string.error_message, resultMessage));
               }
               else
               {
                  showStatus(CacheStatus.ERROR);
               }

               hideDownloadProgress();

               updateMenuItems();
            }
         }
      }
   }

   /**
    * Handles cache service broadcasts: cache loading, download start, completion or already
    * cached, deletion, cancellation, errors and status changes. All but cache loading act only on
    * the displayed URL.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
         {
            final String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            // Only the two cache files this screen loads trigger a menu refresh.
            if ((cacheFileName != null) &&
               ((cacheFileName.equals("audio_cache.dat") == true) ||
                  (cacheFileName.equals("Podcast39668_cache.dat") == true)))
            {
               updateMenuItems();   // All cached items reloaded
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               updateMenuItems();
            }
         }

         else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) == true) ||
                  ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            // Completion and already-in-cache are treated alike: hide the bar, refresh the menus
            // and show DOWNLOADED.
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               hideDownloadProgress();

               updateMenuItems();

               showStatus(CacheStatus.DOWNLOADED);

               if (from != null)
               {
                  if ((mCacheService != null) && (mPlaylist != null))
                  {
                     // When the service is on this track its live position is stored together with
                     // DOWNLOADED, so a later play from the cached copy resumes there; otherwise
                     // only the status is set.
                     int progress = -1;
                     if (isPlayingCurrentTrack())
                     {
                        progress = mAudioService.getPosition();
                     }
                     if (progress != -1)
                     {
                        mCacheService.setProgressWithStatus(from, progress, CacheStatus.DOWNLOADED);
                     }
                     else
                     {
                        mCacheService.setStatus(from, CacheStatus.DOWNLOADED);
                     }
                  }
               }
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               // Display deleted status text
               showStatusText(context.getString(R.string.status_deleted));
			   if (mHandler != null)
			   {
				   // 4.5 seconds after the deleted message, the label is replaced by the player's
				   // state when it is playing or paused, else by the cache status, and the menus
				   // are refreshed.
				   final long clearDelayMillis = 4500;     // Clear status message after 4.5 seconds
				   mHandler.postDelayed(new Runnable()
				   {
					   @Override
					   public final void run()
					   {
						   if (mAudioService != null)
						   {
							   // Audio player state
							   if (mAudioService.isPlaying() == true)
							   {
								   showStatus(CacheStatus.PLAYING);
							   }
							   else if (mAudioService.isPaused() == true)
							   {
								   showStatus(CacheStatus.PAUSED);
							   }
							   else if (mCacheService != null)
							   {
								   showStatus(mCacheService.getStatus(getCurrentUrl()));
							   }
						   }
						   else if (mCacheService != null)
						   {
							   showStatus(mCacheService.getStatus(getCurrentUrl()));
						   }

						   updateMenuItems();
					   }
				   }, clearDelayMillis);
			   }

               Toast.makeText(Podcast39668_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               showStatus(CacheStatus.CANCELLED);

               updateMenuItems();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
         {
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
               final String resultMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
               if ((resultMessage != null) && (resultMessage.length() > 0))
               {
                  showStatusText(context.getString(R.string.error_message, resultMessage));
               }
               else
               {
                  showStatus(CacheStatus.ERROR);
               }
               updateMenuItems();
            }
         }

         else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            // This action carries the URL in the FILE extra rather than FROM_URI; the STATUS extra
            // must name a CacheStatus constant for valueOf.
            final String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentUrl()) == true))
            {
            	String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
            	if (statusString != null)
            	{
                	final CacheStatus status = CacheStatus.valueOf(statusString);
                   	showStatus(status);
                   	updateMenuItems();
            	}
            }
         }
      }
   }

   /**
    * Starts playback in the mode read from preferences and logs a Play event.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      private PlayClickListener()
      {
      }

      @Override
      public final void onClick(final View v)
      {
         final PlayMode mode = mPlayMode;
         play(mode);


         String activityName = "Podcast Episode";
         Analytics.logEvent(activityName, "Play", "Podcast39668");
      }
   }

   /**
    * Pauses through pausePlayback, which does nothing unless the service is on the displayed
    * track.
    */
   final class PauseClickListener implements View.OnClickListener
   {
      private PauseClickListener()
      {
      }

      @Override
      public final void onClick(final View v)
      {
    	  pausePlayback();
      }
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Ads are allowed only when the shared gate permits them for the key "none".
    */
   @Override
   protected final boolean shouldShowAds()
   {
      return sAdGate.isAllowed(this, "none");
   }

   /**
    * Loads a banner into the content ad layout after the base class's ad setup.
    */
   @Override
   public final void loadAds()
   {
      super.loadAds();

      // Add ad to layout
      final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, layout);
   }

   /**
    * Finishes the activity, then runs the default back handling.
    */
   @Override
   public void onBackPressed()
   {
      // Kill the activity
      finish();

      // Continue processing
      super.onBackPressed();
   }

   /**
    * Runs the actions of the menu built in onCreateContextMenu. Play and stream go through play();
    * pause, stop and rewind act only when the service is on this track or playlist; download and
    * delete use the cache service when bound and otherwise start it with an action intent, while
    * cancel needs it bound. Unknown ids go to the base class.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item)
   {
      String activityName = "";
      switch (item.getItemId())
      {
         case MENU_PLAY:
         {
            play(mPlayMode);

            activityName = "Podcast Episode";
            Analytics.logEvent(activityName, "Play", "Podcast39668");
         }
         return true;

         case MENU_PAUSE:
         {
            if (isPlayingCurrentTrack() == true)
            {
               pausePlayback();
            }
         }
         return true;

         case MENU_STOP:
         {
            if (isPlaylistPlaying() == true)
            {
               final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, Podcast39668_Episode.this.getApplicationContext(), AudioService.class);
               startService(intent);
            }
         }
         return true;

         case MENU_PLAY_STREAM:
         {
            play(PlayMode.STREAM);

            activityName = "Podcast Episode";
            Analytics.logEvent(activityName, "Play", "Podcast39668");
         }
         return true;

         case MENU_DOWNLOAD_AND_PLAY:
         {
            if (mPlaylist != null)
            {
               AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
               if (audioItem != null)
               {
                  final int requestCode = RequestCodes.next();
                  // A fresh request code per call keeps this PendingIntent from matching and
                  // replacing earlier ones; it is handed to the cache service as the autoplay
                  // intent.
                  PendingIntent completionIntent = Podcast39668.buildPlayPendingIntent(this, mPlaylist, mTrackIndex, audioItem.title, requestCode);
                  if (mCacheService != null)
                  {
                     mCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, completionIntent);
                  }
                  else
                  {
                     final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                              AudioCacheService.class);
                     downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                     downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", completionIntent);
                     startService(downloadIntent);
                  }

                  activityName = "Podcast Episode";
                  Analytics.logEvent(activityName, "Play", "Podcast39668");
               }
            }
         }
         return true;

         case MENU_DOWNLOAD:
         {
            if (mCacheService != null)
            {
               mCacheService.startDownload(getCurrentUrl(), false);
            }
            else
            {
               final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
               downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
         }
         return true;

         case MENU_CANCEL_DOWNLOAD:
         {
            if (mCacheService != null)
            {
               mCacheService.cancelDownload(getCurrentUrl());
            }
         }
         return true;

         case MENU_DELETE:
         {
            if (mCacheService != null)
            {
               mCacheService.deleteItem(getCurrentUrl());
            }
            else
            {
                final Intent delIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                delIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
                startService(delIntent);
            }
         }
         return true;

         case MENU_REWIND:
         {
            // Rewind acts whenever the service holds this playlist: it seeks the service to 0 and
            // clears the saved position of the playlist's current item, but resets the seek bar
            // only when that item is the displayed track.
            if (isPlaylistPlaying() == true)
            {
               // Set the audio player to the beginning
               mAudioService.seekTo(0);

               // Reset the seek point in the media cache
               if (mCacheService != null)
               {
                  AudioItem audioItem = (mPlaylist != null) ? mPlaylist.getCurrentItem() : null;
                  if (audioItem != null)
                  {
                     final int seekPosition = 0;
                     mCacheService.setProgress(audioItem.uri, seekPosition);
                  }
               }

               // Set the seek bar to the beginning
               final SeekBar seekBar = getSeekBar();
               if (seekBar != null)
               {
                  final boolean isPlayingCurrentTrack = isPlayingCurrentTrack();
                  if (isPlayingCurrentTrack == true)
                  {
                     seekBar.setProgress(0);
                     showCurrentTime("0:00");
                  }
               }
            }
         }
         return true;

         default:
            return super.onContextItemSelected(item);
      }
   }

   /**
    * Inflates the control strip, wires the play, pause and container views to listeners and the
    * context menu, finds this podcast's activity index, restores the saved track index, loads the
    * banner, routes volume keys to the music stream and applies the theme text colour. Track
    * loading itself happens in onStart, where the playlist is fetched.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Podcast39668_activity_title);

      // Inflate controls
      ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlStub != null)
      {
         // The stub is replaced by episode_controls; with NO_ID the inflated view keeps the id
         // from its own layout.
         controlStub.setLayoutResource(R.layout.episode_controls);
         controlStub.setInflatedId(View.NO_ID);
         View view = controlStub.inflate();
         if (view == null)
         {
            controlStub.setVisibility(View.GONE);
         }
      }

      // Setup play and pause button listeners
      if (mPlayButton == null)
      {
         mPlayButton = (ImageButton)findViewById(R.id.play);
      }
      if (mPlayButton != null)
      {
         mPlayButton.setOnClickListener(mPlayListener);
         // Long-pressing the play or pause button or the container opens the menu built in
         // onCreateContextMenu.
         registerForContextMenu(mPlayButton);
      }

      if (mPauseButton == null)
      {
         mPauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (mPauseButton != null)
      {
         mPauseButton.setOnClickListener(mPauseListener);
         registerForContextMenu(mPauseButton);
      }

      if (mButtonsView == null)
      {
         mButtonsView = findViewById(R.id.buttons);
      }
      if (mButtonsView != null)
      {
         registerForContextMenu(mButtonsView);
      }

      if (mPodcastId == -1)
      {
         // Index of this podcast's activity, used in the analytics event name in loadTrack.
         mPodcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668");
      }

      if (savedInstanceState != null)
      {
         // The restored index is kept even when no track is loaded here; onStart loads it once the
         // playlist has been fetched.
         mTrackIndex = savedInstanceState.getInt(STATE_TRACK);
         if (mPlaylist != null)
         {
            if (mTrackIndex != -1)
            {
               loadTrack(mTrackIndex);
            }
         }
      }

      if (mPlaylist != null)
      {
         if (mTrackIndex == -1)
         {
            final Intent intent = getIntent();
            if (intent != null)
            {
               final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

               // Get playlist from the playlist manager
               mPlaylist = Podcast39668_PlaylistManager.getCurrentPlaylist();

               loadTrack(trackIndex);
            }
         }
      }

      // Setup ads
      LinearLayout middleAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, middleAdLayout);

      // Hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Apply theme colors
      applyColor(-1);
   }

   /**
    * Builds the context menu from the displayed item's cache and playback state; with the cache
    * service unbound or no playlist only the header is set. Local items, assets and cached copies
    * get play, pause and stop; uncached remote items get download, cancel, stream, pause and stop
    * options. Rewind appears when the seek bar is past zero and delete when a cached copy exists.
    */
   @Override
   public void onCreateContextMenu(
         final ContextMenu menu,
         final View v,
         final ContextMenu.ContextMenuInfo menuInfo) 
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null)
      {
         return;     // Nothing to do
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Display context menu based on whether this file is downloadable or not.
      if ((mCacheService != null) && (mPlaylist != null))
      {
         final AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
         if ((audioItem == null) || (audioItem.isRemote() == false) ||
             ((audioItem != null) && (mCacheService.isCached(getCurrentUrl()) == true)))
         {
            // Create the PLAY menu item:
            // * If there is no remote audio item OR
            // * If the audio is downloaded and is in the cache
            if (mAudioService == null)
            {
               // While unbound isPlayingCurrentTrack is false, so the condition short-circuits and
               // Play is offered.
               if ((isPlayingCurrentTrack() == false) || (mAudioService.isPlaying() == false))
               {
                  addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
               }
            }
            else
            {
               if ((isPlayingCurrentTrack() == false) || (mAudioService.isPlaying() == false))
               {
                  addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
               }

               // Pause appears only while this track plays, and Stop while it is playing or
               // paused.
               if ((isPlayingCurrentTrack() == true) && (mAudioService.isPlaying() == true))
               {
                  addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
               }

               if ((isPlayingCurrentTrack() == true) && ((mAudioService.isPlaying() == true) || (mAudioService.isPaused() == true)))
               {
                  addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
               }
            }
         }
         else
         {
            // Offer the download items when downloads are enabled and the file can be downloaded
            if (sDownloadsEnabled == true)
            {
               // Download options appear only while downloads are enabled and the status allows a
               // new download.
               if (isDownloadable(getCurrentUrl()) == true)
               {
                  addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
               }
            }

            if (isQueuedOrDownloading(getCurrentUrl()) == true)
            {
               addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            final String url = getCurrentUrl();
            boolean isStreamable = false;
            if (mCacheService != null)
            {
               final CacheStatus status = mCacheService.getStatus(url);
               // Streaming is offered unless the item is already streaming, downloading,
               // downloaded, playing or paused; for example QUEUED still offers it, next to
               // Cancel.
               final boolean isDownloadingOrPlaying =
                              (status != CacheStatus.STREAMING) &&
                                            (status != CacheStatus.DOWNLOADING) &&
                                            (status != CacheStatus.DOWNLOADED) &&
                                            (status != CacheStatus.PLAYING) &&
                                            (status != CacheStatus.PAUSED);

               isStreamable = isDownloadingOrPlaying;
            }

            // Create stream menu item
            if (isStreamable == true)
            {
               addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrentTrack is true only with a bound service, so mAudioService is
            // non-null in these calls.
            if ((isPlayingCurrentTrack() == true) && (mAudioService.isPlaying() == true))
            {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if ((isPlayingCurrentTrack() == true) && ((mAudioService.isPlaying() == true) || (mAudioService.isPaused() == true)))
            {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         }

         if (mSeekBar != null)
         {
            if (mSeekBar.getProgress() > 0)
            {
               addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
         }

         if (mCacheService.isCached(getCurrentUrl()) == true)
         {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Inflates the options menu, keeps the items whose visibility changes at run time, and pins the
    * share item with its icon when sharing is enabled. The base class's createOptionsMenu finishes
    * the menu and supplies the return value.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      mGoToTrackItem = menu.findItem(R.id.goto_current_track);

      mDownloadItem = menu.findItem(R.id.download);

      mCancelDownloadItem = menu.findItem(R.id.cancel_download);

      mDeleteItem = menu.findItem(R.id.delete);

      if (mShareEnabled == true)
      {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            // Always show as an action
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         // Remove the share menu item
         menu.removeItem(R.id.share);
      }

      // Call up to action bar activity
      return super.createOptionsMenu(inflater, menu);
   }
   
   /**
    * Stops the blink timer so its runnable no longer touches the time label after destruction.
    */
   @Override
   public void onDestroy()
   {
      blinker.stop();
      super.onDestroy();
   }

   /**
    * Handles a new launch of this running activity: the new intent replaces the stored one so
    * later getIntent calls see its extras, the playlist is refreshed from the manager when it has
    * one, and a given track index is loaded at once.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         this.setIntent(intent);     // Update the intent that started the activity

         // Repopulate the playlist in case this activity needs to play from it
         final Playlist playlist = Podcast39668_PlaylistManager.getCurrentPlaylist();
         if (playlist != null)
         {
            mPlaylist = playlist;
         }

         int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
         if (trackIndex != -1)
         {
            loadTrack(trackIndex);
         }
      }
   }

   /**
    * Runs options menu actions. Most cases return directly; preferences and share only build an
    * intent and break out, and that intent is started at the end. Unknown items go to the base
    * class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent = null;
      switch (item.getItemId())
      {
         // Cancel needs the bound cache service; unlike delete and download it has no intent
         // fallback.
         case R.id.cancel_download:
         {
            if (mCacheService != null)
            {
               mCacheService.cancelDownload(getCurrentUrl());
            }
            return true;
         }

         case R.id.delete:
         {
            if (mCacheService != null)
            {
               mCacheService.deleteItem(getCurrentUrl());
            }
            else
            {
               Intent delIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               delIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
               startService(delIntent);
            }
            return true;
         }

         case R.id.download:
         {
            if (mCacheService != null)
            {
               mCacheService.startDownload(getCurrentUrl(), false);
            }
            else
            {
               Intent downIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               downIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
               downIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
               startService(downIntent);
            }

            return true;
         }

         case R.id.goto_current_track:
         {
            // Shows the track the playlist currently points at, or a toast when there is no
            // current track (-1) or no playlist.
            int errorMessage = 0;

            if (mPlaylist != null)
            {
               final int trackIndex = mPlaylist.getCurrentIndex();
               if (trackIndex != -1)
               {
                  loadTrack(trackIndex);
                  return true;
               }
               else
               {
                  errorMessage = R.string.no_current_track;
               }
            }
            else
            {
               errorMessage = R.string.error_no_playlist;
            }

            Toast.makeText(Podcast39668_Episode.this, errorMessage, Toast.LENGTH_LONG).show();
            return true;
         }

         case R.id.preferences:
         {
            // Open the preferences
            intent = new Intent(Podcast39668_Episode.this, PodcastPreferences.class);
         }
         break;

         case R.id.share:
         {
            // Share text defaults to the activity title and is replaced by the track's details
            // whenever a playlist exists.
            String detail = getTitle().toString();

            if (mPlaylist != null)
            {
               String shareText = "";
               final AudioItem audioItem = mPlaylist.getItem(mTrackIndex);
               if (audioItem != null)
               {
                  String title            = audioItem.title;
                  final String artist     = audioItem.artist;
                  final String album      = audioItem.album;
                  final String year       = audioItem.date;
                  final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                  final boolean hasAlbum  = ((album != null) && (album.length() > 0));
                  final boolean hasYear   = ((year != null) && (year.length() > 0));
                  // Details follow the title in parentheses. Example: title Ep 5, artist A, album
                  // B and a parseable date give Ep 5 (A, B, followed by the formatted date), then
                  // a space and the URL; a date that fails to parse is left out.
                  if (hasArtist == true || hasAlbum == true || hasYear == true)
                  {
                     title += " (";

                     if (hasArtist == true)
                     {
                        title += artist;

                        if (hasAlbum == true)
                        {
                           title +=  ", " + album;
                        }

                        if (hasYear == true)
                        {
                           final Date date = DateParser.parse(year);
                           if (date != null)
                           {
                              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasAlbum == true)
                     {
                        title +=  album;
                        if (hasYear == true)
                        {
                           final Date date = DateParser.parse(year);
                           if (date != null)
                           {
                              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (hasYear == true)
                     {
                        final Date date = DateParser.parse(year);
                        if (date != null)
                        {
                           title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }

                     title += ")";
                  }

                  // Append url
                  shareText = title + " " + audioItem.uri;
               }

               detail = shareText;
            }

            intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            // The detail is wrapped in the listening_to string and sent as plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detail));
         }
         break;

         case R.id.rewind:
         {
            if (isPlaylistPlaying() == true)
            {
               // Set the audio player to the beginning
               mAudioService.seekTo(0);

               // Reset the seek point in the media cache
               if (mCacheService != null)
               {
                  AudioItem audioItem = (mPlaylist != null) ? mPlaylist.getCurrentItem() : null;
                  if (audioItem != null)
                  {
                     final int seekPosition = 0;
                     mCacheService.setProgress(audioItem.uri, seekPosition);
                  }
               }

               // Set the seek bar to the beginning
               final SeekBar seekBar = getSeekBar();
               if (seekBar != null)
               {
                  final boolean isPlayingCurrentTrack = isPlayingCurrentTrack();
                  if (isPlayingCurrentTrack == true)
                  {
                     seekBar.setProgress(0);
                     showCurrentTime("0:00");
                  }
               }
            }
         }
         return true;

         // Stop is sent whenever the service holds this playlist, even if it is playing another
         // track of it.
         case R.id.stop:
         {
            if (isPlaylistPlaying() == true)
            {
               // Stop the audio player
               final Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               startService(service);
            }
         }
         return true;

         default:
            return super.onOptionsItemSelected(item);
      }

      if (intent != null)
      {
         startActivity(intent);
      }

      return true;
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   /**
    * Recomputes item visibility each time the menu is prepared. Go-to-track shows when the service
    * holds this playlist and its current index is set and differs from the displayed track. With
    * downloads enabled and the cache bound, download, cancel (queued or downloading) and delete
    * follow the cache state of a remote item; otherwise all three are hidden.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (mGoToTrackItem != null)
      {
         if ((mPlaylist != null) && (mAudioService != null))
         {
            final boolean isPlaylistPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
            final int playbackTrackIndex = mPlaylist.getCurrentIndex();
            final boolean visible = ((isPlaylistPlaying == true) &&
                  (playbackTrackIndex != -1) && (playbackTrackIndex != mTrackIndex));
            mGoToTrackItem.setVisible(visible);
         }
         else
         {
            mGoToTrackItem.setVisible(false);
         }
      }

      if (sDownloadsEnabled == true)
      {
         boolean visible = false;
         if ((mCacheService != null) && (mPlaylist != null))
         {
            final String currentUrl = getCurrentUrl();
            final AudioItem currentItem = mPlaylist.getItem(mTrackIndex);
            final boolean isAudio = ((currentItem != null) &&
                  (currentItem.isRemote() == true));
            final boolean isCached = mCacheService.isCached(currentUrl);
    
            // Download menu item is visible:
            // * When the item is not cached and
            // * is not queued or downloading and
            // * is audio
            if (mDownloadItem != null)
            {
               visible = ((isAudio == true) && (isCached == false) &&
                     (isDownloadable(currentUrl)));
               mDownloadItem.setVisible(visible);
            }

            // Cancel Download menu item is visible:
            // * When the item is not cached and is queued or downloading and is audio
            if (mCancelDownloadItem != null)
            {
               visible = ((isAudio == true) && (isCached == false) &&
                     (isQueuedOrDownloading(currentUrl)));
               mCancelDownloadItem.setVisible(visible);
            }

            // Delete menu item visibility
            if (mDeleteItem != null)
            {
               visible = ((isAudio == true) &&
                     (mCacheService.isCached(getCurrentUrl())));
               mDeleteItem.setVisible(visible);
            }
         }
         else
         {
            if (mDownloadItem != null)
            {
               mDownloadItem.setVisible(false);
            }

            if (mCancelDownloadItem != null)
            {
               mCancelDownloadItem.setVisible(false);
            }

            if (mDeleteItem != null)
            {
               mDeleteItem.setVisible(false);
            }
         }
      }
      else
      {
         if (mDownloadItem != null)
         {
            mDownloadItem.setVisible(false);
         }

         if (mCancelDownloadItem != null)
         {
            mCancelDownloadItem.setVisible(false);
         }

         if (mDeleteItem != null)
         {
            mDeleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);

      // Only the displayed track index is saved; the playlist itself is fetched again from the
      // manager in onStart.
      savedInstanceState.putInt(STATE_TRACK, mTrackIndex);
   }

   /**
    * Fetches the shared playlist, loads the saved or requested track, reads the play mode, then
    * binds both services, registers the receivers and refreshes the seek bar. A bind is requested
    * only when the service is neither bound nor pending. The cache service is also started so it
    * outlives the binding, and when already bound its cache files are reloaded.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      if (mPlaylist == null)
      {
         mPlaylist = Podcast39668_PlaylistManager.getCurrentPlaylist();
      }

      if (mPlaylist != null)
      {
         int trackIndex = -1;
         if (mTrackIndex != -1)
         {
            trackIndex = mTrackIndex;
            // A restored or previously shown index wins over the intent extra.
            loadTrack(trackIndex);
         }
         else
         {
            final Intent intent = getIntent();
            if (intent != null)
            {
               trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
               if (trackIndex != -1)
               {
                  loadTrack(trackIndex);
               }
            }   
         }
      }

      mPlayMode = PodcastPreferences.getPlayMode(this);

      if ((mServiceBound == false) && (mBindingRequested == false))
      {
         mBindingRequested = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if needed,
         // and play() starts it later.
         bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
      }

      if ((mCacheBound == false) && (mCacheBindingRequested == false))
      {
         mCacheBindingRequested = true;
         Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         startService(intent);
         // BIND_IMPORTANT asks the system to treat the cache service as important to this screen
         // while bound.
         bindService(intent, mCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (mCacheBound == true)
      {
         if (mCacheService != null)
         {
            mCacheService.selectCache("audio_cache.dat");
            mCacheService.loadAndMerge("Podcast39668_cache.dat");
         }
      }

      // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are the
      // actions routed to AudioServiceReceiver.
      if (mAudioServiceReceiver == null)
      {
         // Setup the receiver
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mAudioServiceReceiver = new AudioServiceReceiver();
         if (mAudioServiceReceiver != null)
         {
            mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
         }
      }

      if (mFileDownloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mFileDownloaderReceiver = new FileDownloaderReceiver();
         if (mFileDownloaderReceiver != null)
         {
            mLocalBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
         }
      }

      if (mCacheServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (mCacheServiceReceiver != null)
         {
            mLocalBroadcastManager.registerReceiver(mCacheServiceReceiver, filter);
         }
      }

      // Finds the seek bar; without a bound service it returns right after, and the connection
      // callback calls it again.
      setupSeekBar();
   }

   /**
    * Asks the cache service to save its cache, unbinds both services and resets their flags so the
    * next onStart binds again, unregisters the three receivers and forgets the status label and
    * seek bar; with mSeekBar null, progressUpdater stops at its next run.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // The current cache service reference, which may be null, is passed before it is cleared
      // below.
      AudioCacheService.requestSaveCache(this, mCacheService);

      // Unbind from the service
      if (mServiceBound == true)
      {
         unbindService(mAudioConnection);
         mServiceBound = false;
         mBindingRequested = false;
         mAudioService = null;
      }

      if (mCacheBound == true)
      {
         unbindService(mCacheConnection);
         mCacheBound = false;
         mCacheBindingRequested = false;
         mCacheService = null;
      }

      // Unregister the receiver
      if (mAudioServiceReceiver != null)
      {
         mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
         mAudioServiceReceiver = null;
      }

      // Unregister the receiver
      if (mFileDownloaderReceiver != null)
      {
         mLocalBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
         mFileDownloaderReceiver = null;
      }

      // Unregister the receiver
      if (mCacheServiceReceiver != null)
      {
         mLocalBroadcastManager.unregisterReceiver(mCacheServiceReceiver);
         mCacheServiceReceiver = null;
      }

      mStatusText = null;
      mSeekBar = null;
   }

}
