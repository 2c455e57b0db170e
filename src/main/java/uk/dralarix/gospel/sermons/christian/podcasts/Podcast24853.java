/*
 * Shows one podcast's episode list and drives playback, downloads and track-info dialogs for it
 * through two bound services. onStart binds the audio service and the cache service and registers
 * four local broadcast receivers; onStop saves state, unbinds and unregisters them, so the service
 * fields are usable only between those calls. The playlist comes either straight from resource
 * arrays or, for an expandable playlist, from a playlist-manager service that answers LOAD and
 * EXPAND requests with broadcasts handled by PlaylistManagerReceiver. The list adapter, the audio
 * service and CacheRefreshTask all share the single playlist field, and the task reconciles cached
 * files with play status in the background.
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
 * List rows report taps and context-menu creation through the EpisodeListeners and PlaylistAdapter
 * interfaces, while View.OnClickListener handles the transport buttons by view id.
 */
public class Podcast24853 extends AndromoActivity
   implements
      View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{

   /**
    * Shared by every instance; when false, the context menu leaves out the Download and
    * Download-and-Play entries for remote tracks.
    */
   private static boolean showDownloadOptions = true;
   /**
    * One gate shared by all instances, consulted by shouldShowAds with the argument "none".
    */
   private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

   /**
    * Track-info dialog content, filled by showTrackInfo and written into the dialog by
    * onPrepareDialog. It is carried across recreation through onSaveInstanceState and onCreate.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
    * so that a recreated activity knows a fetch was in progress.
    */
   AudioItem gettingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Compared with a live stream's uri in isNewErrorHtml. When the two are equal, onPrepareDialog
    * skips the download and shows empty info.
    */
   volatile String lastErrorHtml;
   boolean trackInfoShowing;
   int lastTrackIndex = -1;
   private boolean  playlistExpandable;
   private boolean  autoPlayPending;
   private boolean  instanceRetained;
   private MenuItem refreshMenuItem;
   private boolean  refreshInProgress;
   private boolean  needRefreshAction;
   private View      trackInfoView;
   private TextView  trackTitleView;
   private TextView  currentTimeView;
   private SeekBar   seekBar;
   private int       lastSeekPos = -536870913;
   private int       lastTrackPos = -536870913;
   private Toast toast = null;
   private int seekPosition;
   /**
    * Track index read from the launching intent's AutoPlayTrack extra, or -1 for none. It is
    * consumed once, by onServiceConnected or by refreshList.
    */
   private int autoPlayTrack = -1;
   private String statusText;
   private PlayMode playMode = PlayMode.STREAM;
   private AudioService      audioService;
   private boolean           audioBound = false;
   /**
    * Set before bindService returns, so onStart and playTrack don't bind twice while the
    * connection callback is still pending. It is cleared in onStop.
    */
   private boolean           audioBindRequested = false;
   private AudioCacheService cacheService;
   private boolean           cacheBound;
   private boolean           cacheBindRequested;
   private boolean             blinkVisible = false;
   private Playlist          playlist;
   private CacheSnapshot cacheSnapshot;
   /**
    * Created with the activity on the main thread, so runnables posted from task callbacks run on
    * the UI thread.
    */
   private final Handler uiHandler = new Handler();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private int             lastRotation = -1;
   private boolean           canSetRingtone = false;
   private boolean           canSetNotification = false;
   private boolean           canSetAlarm = false;
   private boolean           shareEnabled = true;
   private boolean           showShareAction = true;
   /**
    * Which sound type (1 ringtone, 2 notification, 3 alarm) and which track wait for a permission
    * answer; -1 means nothing is pending. The type also serves as the runtime permission request
    * code.
    */
   private int          pendingPermissionType  = -1;
   private int          pendingPermissionTrack = -1;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private final int    REQUEST_CODE_MODIFY_SETTINGS = 50;
   private AudioCacheServiceReceiver cacheReceiver;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcast;
   private CacheRefreshTask cacheTask;

   /**
    * Once the audio service connects, this screen's playlist and the service's are reconciled, the
    * cache statuses are refreshed, and any auto-play request is carried out.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
   	@Override
   	public final void onServiceConnected(ComponentName name, IBinder binder){
   		Playlist loadedPlaylist;
   		// The binder carries a reference to the service object, so the calls below go straight to
   		// it in-process.
   		Podcast24853.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
   		Podcast24853.this.audioBound = true;

   		if ((Podcast24853.this.playlist != null) && (Podcast24853.this.audioService != null)){
   			// If the service already holds a non-empty playlist that is the same playlist, its
   			// object is adopted so the list shows the service's live index and state; a different
   			// non-empty playlist is left untouched. A null or empty playlist in the service is
   			// replaced with this one.
   			loadedPlaylist = Podcast24853.this.audioService.getPlaylist();
   			if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0)){
   				if (Podcast24853.this.playlist.isSamePlaylist(loadedPlaylist)){
   					Podcast24853.this.playlist = loadedPlaylist;
   					Podcast24853.this.audioService.playerType = 2;
   					Podcast24853.this.audioService.setActive(true);
   					PlaylistAdapter adapter = (PlaylistAdapter)Podcast24853.this.recyclerView.getAdapter();
   					if (adapter != null){
   						adapter.setPlaylist(loadedPlaylist);
   					}
   				}
   			}else{
   				Podcast24853.this.audioService.setPlaylist(Podcast24853.this.playlist);
   				Podcast24853.this.audioService.playerType = 2;
   				Podcast24853.this.audioService.setActive(true);
   			}
   			// Cache status depends on the service's current item, so the reconciliation runs again
   			// now that the service is known.
   			Podcast24853.this.cacheTask = new Podcast24853.CacheRefreshTask();

   			if (Podcast24853.this.cacheTask != null){
   				Podcast24853.this.cacheTask.execute();
   			}
   			// An explicit track takes priority over the pending flag. Both are cleared so that
   			// auto-play runs only once.
   			if (Podcast24853.this.autoPlayTrack >= 0){
   				Podcast24853.this.playTrack(Podcast24853.this.autoPlayTrack);
   				Podcast24853.this.autoPlayTrack = -1;
   				Podcast24853.this.autoPlayPending = false;
   			}else if (Podcast24853.this.autoPlayPending){
   				Podcast24853.this.playTrack(0);
   				Podcast24853.this.autoPlayPending = false;
   			}
   		}
   		// Menu items such as goto_current_track depend on the service, so the menu is rebuilt.
   		supportInvalidateOptionsMenu();
   	}

   	@Override
   	public final void onServiceDisconnected(ComponentName name){
   		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
   		Podcast24853.this.audioBound = false;
   	}
   };

   /**
    * When the cache service connects, the cache files are loaded and the cache is given to the
    * adapter, then the reconciliation task starts.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
   	@Override
   	public final void onServiceConnected(ComponentName name, IBinder binder){
   		Podcast24853.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
   		Podcast24853.this.cacheBound = true;
   		// The shared cache file is selected first, then this podcast's own file is merged into it.
   		// A LOADED broadcast for either name makes AudioCacheServiceReceiver rerun the
   		// reconciliation.
   		Podcast24853.this.cacheService.selectCache("audio_cache.dat");
   		Podcast24853.this.cacheService.loadAndMerge("Podcast24853_cache.dat");
   		// The player is reactivated only when the service is already on this screen's playlist.
   		if ((Podcast24853.this.audioService != null) && (Podcast24853.this.playlist != null) && (Podcast24853.this.playlist.isSamePlaylist(Podcast24853.this.audioService.getPlaylist())))
   		{
   			Podcast24853.this.audioService.setActive(true);
   		}
   		PlaylistAdapter adapter = (PlaylistAdapter)Podcast24853.this.recyclerView.getAdapter();
   		if (adapter != null){
   			adapter.setCache(Podcast24853.this.cacheService);
   		}
   		Podcast24853.this.cacheTask = new Podcast24853.CacheRefreshTask();

   		if (Podcast24853.this.cacheTask != null){
   			Podcast24853.this.cacheTask.execute();
   		}
   	}

   	@Override
   	public final void onServiceDisconnected(ComponentName name){
   		Podcast24853.this.cacheBound = false;
   		// The adapter loses the cache, so rows stop querying a service that is gone.
   		Podcast24853.this.cacheSnapshot = null;
   		PlaylistAdapter adapter = (PlaylistAdapter)Podcast24853.this.recyclerView.getAdapter();
   		if (adapter != null){
   			adapter.setCache(null);
   		}
   	}
   };

   /**
    * Each tick shows the time view if blinkVisible was true and hides it otherwise, then flips the
    * flag, so successive ticks alternate. Nothing happens until the time view has been found.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
   	@Override
   	public void run(){
   		if (!(Podcast24853.this.currentTimeView != null)) {
   			return;
   		}
   		TextView textView = Podcast24853.this.currentTimeView;
   		int visibility;
   		if (Podcast24853.this.blinkVisible){
   			visibility = View.VISIBLE;
   		}else{
   			visibility = View.INVISIBLE;
   		}
   		textView.setVisibility(visibility);
   		Podcast24853.this.blinkVisible = (!Podcast24853.this.blinkVisible);
   	}
   });

   /**
    * Copies the service's position into the seek bar and the time text, then reposts itself one
    * second later while playing, so the loop ends by itself on pause or stop. A position of -1
    * shows 0:00.
    */
   private Runnable progressUpdater = new Runnable(){
   	@Override
   	public void run(){
   		if (!(Podcast24853.this.audioService != null)) {
   			return;
   		}
   		if (Podcast24853.this.seekBar != null)
   		{
   			int position = Podcast24853.this.audioService.getPosition();
   			if (position != -1)
   			{
   				Podcast24853.this.seekBar.setProgress(position);
   				Podcast24853.this.setCurrentTimeText(TimeFormatter.format(position));
   			}else{
   				Podcast24853.this.seekBar.setProgress(position);
   				Podcast24853.this.setCurrentTimeText("0:00");
   			}
   			if (Podcast24853.this.audioService.isPlaying()){
   				Podcast24853.this.seekBar.postDelayed(this,1000L);
   			}
   		}
   	}
   };

   /**
    * Keeps the last real position. Updates of -1 are ignored, so seekPosition holds the previous
    * value.
    */
   @Override
   protected final void onPositionChanged(int position,int index)
   {
      if (position != -1) {
         this.seekPosition = position;
      }
   }

   /**
    * Parks the playlist in the manager's static slot, then asks the manager to write it to the
    * JSON file named below. The manager broadcasts PLAYLIST_SAVED when it is done.
    */
   private void savePlaylist() {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.action.SAVE", null, this, Podcast24853_PlaylistManager.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24853_playlist.json");
      Podcast24853_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * Negative indices are ignored. The playlist goes into the manager's static slot and the index
    * travels as TRACK_INDEX. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back
    * stack instead of stacking another, and the launch waits for any interstitial ad.
    */
   @Override
   public final void onItemClick(int index){
      if(index < 0)
         return;
      Intent intent = new Intent(this,Podcast24853_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      Podcast24853_PlaylistManager.setCurrentPlaylist(this.playlist);
      AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
   }

	/**
	 * Builds a per-track menu in which the group id picks the action (11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share)
	 * and the item id carries the track index, which onContextItemSelected decodes. Every entry
	 * except share needs a bound cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((this.playlist == null) || (!this.playlist.isValidIndex(trackIndex)))
			return;
		AudioItem track = this.playlist.getItem(trackIndex);

		if (track != null)
		{
			menu.setHeaderTitle(track.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.cacheService != null)
		{
			// Remote tracks with no local copy get the download and stream actions. Local files
			// and tracks the cache already holds go to the else branch.
			if ((track != null) && (track.isRemote()) && (!track.isLocalFile()) && (!this.cacheService.hasLocalFile(track.uri))){
				if (showDownloadOptions){
					String downloadUri = track.uri;
					CacheItem.CacheStatus downloadStatus;
					// Download entries appear only when no download is queued, running or finished
					// and the track isn't playing from the cache. Example: status NONE gives both
					// entries; status STREAMING gives only plain Download, because Download and
					// Play is skipped while streaming.
					boolean okToDownload = (this.cacheService != null) && ((downloadStatus = this.cacheService.getStatus(downloadUri)) != CacheItem.CacheStatus.QUEUED) && (downloadStatus != CacheItem.CacheStatus.DOWNLOADING) && (downloadStatus != CacheItem.CacheStatus.DOWNLOADED) && (downloadStatus != CacheItem.CacheStatus.PLAYING);

					if (okToDownload){
						if (this.cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING){
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				String cancelUri = track.uri;
				boolean downloading = (this.cacheService != null) && (this.cacheService.getStatus(cancelUri) == CacheItem.CacheStatus.DOWNLOADING);

				if (downloading){
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				String streamUri = track.uri;
				CacheItem.CacheStatus streamStatus;
				// Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
				// PLAYING.
				boolean streamIt = (this.cacheService != null) && ((streamStatus = this.cacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING);

				if (streamIt){
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// A track is current only if the service holds this same playlist and its current
				// index equals trackIndex. In this branch, Pause and Stop follow the service's
				// live state.
				boolean isCurrentTrack = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex));

				if ((isCurrentTrack) && (this.audioService.isPlaying())){
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				// Rewind appears for the current track when its position is past 0, or for any
				// other track whose saved cache progress is above 0.
				if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))){
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if ((this.audioService != null) && (this.audioService.getPosition() > 0)){
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (this.cacheService.getProgress(track.uri) > 0){
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isCurrentTrack = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex));

				// This branch reads the playlist's stored playbackState, which syncServicePlaylist
				// copies from the service, instead of asking the service.
				AudioService.PlaybackState state = this.playlist.playbackState;

				// Example: a Paused current track gets Play, Stop, and Rewind if its position is
				// above 0. A Playing one gets Pause, Stop and Rewind. A Preparing one gets Play,
				// Pause and Stop.
				if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing)){
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack)
				{
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}

					if ((this.audioService != null) && (this.audioService.getPosition() > 0)){
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (this.cacheService.getProgress(track.uri) > 0){
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				// Delete is offered only when the cache reports a local file for the track's uri.
				if ((track != null) && (this.cacheService.hasLocalFile(track.uri)))
				{
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (this.shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
   }

   /**
    * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
    * already granted, sets the sound at once. Type 3 maps to sound type 4, both here and in
    * onRequestPermissionsResult, while types 1 and 2 pass through unchanged.
    */
   private void requestStoragePermission(final int type,final int track){
      pendingPermissionType = type;
      pendingPermissionTrack = track;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            };
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The
                  // negative button, or any other value, drops the pending request; the positive
                  // button asks the system, using the pending type as the request code.
                  switch (which) {
                  default:
                  case -2:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Podcast24853.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                  }
               }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request),clickListener,cancelListener);
         }else{
            // The request code is the pending type, so onRequestPermissionsResult can tell which
            // sound to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
         }
      }else{
         switch (type) {
         case 1:
            setTrackAsSound(track, 1);
            break;
         case 2:
            setTrackAsSound(track, 2);
            break;
         case 3:
            setTrackAsSound(track, 4);
            break;
         }
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * From Android 6, changing system sounds needs the WRITE_SETTINGS grant, which only the system
    * settings screen can give. OK opens that screen for this package, and onActivityResult
    * continues with the storage step if the grant arrived.
    */
   private void requestWriteSettingsPermission(final int type,final int track){
      pendingPermissionType = type;
      pendingPermissionTrack = track;

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
         }
      };
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            default:
            case -2:
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
               break;
            case -1:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
               startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
            }
         }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request),clickListener,cancelListener);
   }

   /**
    * Refuses with a toast when external storage isn't mounted, the track is a live stream, or a
    * ringtone is requested on a device without telephony. Otherwise it hands the item, the
    * playlist folder and the type (1, 2 or 4) to SetRingtoneService, which reports back through
    * the broadcasts SetRingtoneReceiver is registered for.
    */
   private void setTrackAsSound(int track,int type){
      if (!isExternalStorageMounted()){
         String typeName = getSoundTypeName(type);
         String message = getString(R.string.unable_to_set_no_external_storage,typeName);
         Toast.makeText(this, message , Toast.LENGTH_LONG).show();
      }else if (this.playlist != null){
         // An out-of-range index gives null and the "could not get selected item" toast.
         final AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
         if (item != null){
            if (item.type.isLiveStream()){
               String typeName = getSoundTypeName(type);
               String message = getString(R.string.unable_to_set_live_stream,typeName);
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }else if (!hasTelephony() && (type == 1)){
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }else{
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            }
         }else{
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }else{
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected final boolean isHomeActivity()
   {
      return false;
   }

   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Podcast";
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Podcast24853_activity_title);
   }

   @Override
   protected final boolean shouldShowAds()
   {
      return adGate.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void loadAds()
   {
      super.loadAds();
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Makes "title (artist, album, date) uri", wrapped in the listening_to string, leaving out
    * parts that are absent. Example: title T, artist A, no album and date D give "T (A, D
    * formatted) uri"; title T with no metadata gives "T uri"; no title gives just the uri; nothing
    * at all gives an empty argument.
    */
   private String buildNowPlayingText(AudioItem item){
      String text = "";
      if (item != null){
         String title = item.title;
         if ((title != null) && (title.length() > 0)){
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            if ((haveArtist) || (haveAlbum) || (haveYear)){
               StringBuilder builder = new StringBuilder();
               builder.append(title);
               builder.append(" (");
               if (haveArtist){
                  builder.append(artist);
                  if (haveAlbum){
                     builder.append(", ");
                     builder.append(album);
                  }
                  if (haveYear){
                     builder.append(", ");
                     // The date string is parsed, then reformatted by DateUtils as an abbreviated
                     // date in the device locale.
                     Date releaseDate = DateParser.parse(year);
                     int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                     builder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), formatFlags));
                  }
               }else if (haveAlbum){
                  builder.append(album);
                  if (haveYear){
                     builder.append(", ");
                     Date releaseDate = DateParser.parse(year);
                     int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                     builder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), formatFlags));
                  }
               }else if (haveYear){
                  Date releaseDate = DateParser.parse(year);
                  int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                  builder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), formatFlags));
               }
               builder.append(')');
               title = builder.toString();
            }
            // The title can't be empty here, so a space always separates it from the uri.
            text = (title.length() > 0 ? title + " " : title) + item.uri;
         }else if ((item.uri != null) && (item.uri.length() > 0)){
            text = item.uri;
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * Asks the playlist manager to read the saved JSON file, passing maxAgeMilliSecs under the
    * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
    * which makes the receiver call expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliSecs) {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.action.LOAD", null, this, Podcast24853_PlaylistManager.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24853_playlist.json");

      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

      startService(intent);
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument. Back or
    * a touch outside the dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message,DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Applies the mode to the service and to the playlist and stores its enum name under
    * REPEAT_MODE. The message goes into a single reused Toast, so quick repeated taps replace the
    * text instead of queueing toasts; a null or empty message shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
      SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            // commit() writes the preferences synchronously on this thread.
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Called from a task callback, so all UI work is posted to uiHandler. The posted code clears
    * the in-flight fetch state, removes progress dialog 3, fills the trackInfo fields and shows
    * dialog 2, which onPrepareDialog fills from those fields.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      trackInfoTask = null;
      gettingTrackInfoItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
               String breakMarker;
               String shoutcast = "";
               Podcast24853.this.removeDialog(3);
               // Live-stream info adds the stream's song title after a blank line, plus a block of
               // lines with status, listener counts and bitrate. Empty info keeps only the item
               // title.
               if ((info != null) && (info != TrackInfo2.empty())) {
                  breakMarker = System.getProperty("line.separator");
                  String title;
                  if (info.getSongTitle().length() > 0) {
                     title = item.title + breakMarker + breakMarker + info.getSongTitle();
                  }
                  else {
                     title = item.title;
                  }
                  Podcast24853.this.trackInfoTitle = title;
                  shoutcast = Podcast24853.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakMarker + Podcast24853.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + breakMarker + Podcast24853.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + breakMarker + Podcast24853.this.getString(R.string.metadata_max_listeners, info.maxListeners) + breakMarker + Podcast24853.this.getString(R.string.metadata_bitrate, info.bitrate);
               }
               else {
                  Podcast24853.this.trackInfoTitle = item.title;
               }
               Podcast24853.this.trackInfoShoutcast = shoutcast;
               // Artist, album and year are always blanked here, so those sections of the dialog
               // stay hidden.
               Podcast24853.this.trackInfoArtist = "";
               Podcast24853.this.trackInfoAlbum = "";
               Podcast24853.this.trackInfoYear = "";
               Podcast24853.this.trackInfoDescription = item.description;
               Podcast24853.this.trackInfoScrollY = 0;
               Podcast24853.this.trackInfoShowing = true;
               Podcast24853.this.showDialog(2);
               Podcast24853.this.isNewErrorHtml(item.uri);
            }
         });
      }
   }

   private boolean isNewErrorHtml(String html) {
      return (html != null) && (!html.equals(this.lastErrorHtml));
   }

   /**
    * Keeps the text for onSaveInstanceState. The title view is looked up lazily because playTrack
    * and onStop null it.
    */
   private void setStatusText(String statusText){
      this.statusText = statusText;
      if (this.trackTitleView == null){
         this.trackTitleView = ((TextView)findViewById(R.id.track_title));
      }
      if (this.trackTitleView != null){
         this.trackTitleView.setText(statusText);
      }
   }

   // Brings the given playlist in line with the one the audio service is playing, then hands it to the service.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist. If the service has no playlist yet,
      // the new one is handed over unchanged.
      if ((this.audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist doesn't match this screen's current one, its position is
            // carried over into the new list, but only if the new list is the same logical
            // playlist. A different playlist in the service is left playing and isn't replaced.
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept if the new list has the same item there; otherwise
               // that item is searched for by identity, then by uri. Example: the service is on
               // index 4 playing x.mp3, and the new list has one episode inserted at the top, so
               // index 4 holds another item and x.mp3 is found at 5.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if ((currentIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index of -1, or one past the end, isn't applied, so the new list keeps its own
               // current index.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The service's state is copied so that context menus built from playbackState agree
            // with the service.
            newPlaylist.playbackState = this.audioService.getState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 2;
      }
   }

   /**
    * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm, where 4 leaves the
    * switch and reaches the alarm return. Any other value, 3 included, throws
    * IllegalArgumentException, so callers must turn type 3 into 4 first.
    */
   private String getSoundTypeName(int type){
      switch (type){
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      case 1:
         return getString(R.string.ringtone);
      case 2:
         return getString(R.string.notification_sound);
      case 4:

      }
      return getString(R.string.alarm_sound);
   }

   /**
    * Looks up the telephony service by its name "phone". A phone type other than 0
    * (PHONE_TYPE_NONE) counts as telephony, and a missing manager also counts, so only a reported
    * type of 0 blocks setting a ringtone.
    */
   private boolean hasTelephony(){
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
   }

   /**
    * Marks the track current, hands the playlist to the service and sends a play intent with the
    * index. When the cache holds a saved position of 0 or more, SEEK_TO is added so playback
    * resumes there. Without a service, or with an index the adapter can't resolve, only the
    * current index changes.
    */
   private void playTrack(int track){
      if (this.playlist != null){
         this.playlist.setCurrentIndex(track);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;

      if ((item != null) && (this.audioService != null)){
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 2;
         this.audioService.setActive(true);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);
         if (this.cacheService != null){
            int seekTo = this.cacheService.getProgress(item.uri);
            if (seekTo >= 0){
               intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }
         }
         startService(intent);
         // Forces setStatusText to look up the title view again.
         this.trackTitleView = null;
         // startService keeps the service running, and when no bind is in place the same intent is
         // used to attach to it.
         if (!this.audioBound){
            this.audioBindRequested = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   private void setCurrentTimeText(String time){
      if (this.currentTimeView == null){
         this.currentTimeView = ((TextView)findViewById(R.id.time_current));
      }
      if (this.currentTimeView != null){
         this.currentTimeView.setText(time);
      }
   }

   /**
    * mode starts as SEQUENTIAL and is never null, so the fallback chain is skipped and SEQUENTIAL
    * is returned.
    */
   private Playlist.ShuffleMode getShuffleMode(){
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (mode == null){
         if (this.playlist != null){
            mode = this.playlist.shuffleMode;
         }else if (this.audioService != null){
            mode = this.audioService.getShuffleMode();
         }else{
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Builds a playlist with the fixed path, manual source and modes, parks it in the manager's
    * static slot, and asks the manager to expand it from the four resource arrays and save the
    * result. A PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status ERROR_EXPANDING,
    * later stops the refresh indicator started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24853_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.path = "Podcast24853/podcast_playlist_407387_214224_24853";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853_Episode";

      Playlist playlist = expander.build();

      Podcast24853_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24853_track_files);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24853_track_titles);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24853_track_descriptions);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24853_track_types);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24853_playlist.json");
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      startRefreshIndicator();
   }

   /**
    * Creates the adapter on the first call; later calls swap in the current playlist and cache.
    * The saved scroll position is then restored, and when both a playlist and a service exist, any
    * pending auto-play request is consumed.
    */
   private void refreshList()
   {
      if (this.recyclerView == null){
         return;
      }
      if (this.recyclerView.getAdapter() == null){
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService,R.layout.podcast_list_row_podcast24853));
      }else{
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null){
            adapter.setPlaylist(this.playlist);
            if (this.cacheService != null){
               adapter.setCache(this.cacheService);
            }
         }
      }
      restoreListPosition();
      if ((this.playlist != null) && (this.audioService != null)){
         if (this.autoPlayTrack >= 0){
            boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Auto-play starts only if the service is preparing, or paused on another playlist. In
            // any other state the request is just cleared, so a service that is already playing is
            // left alone.
            if (((this.audioService.getState() == AudioService.PlaybackState.Preparing)) || ((this.audioService.isPaused()) && (!isSamePlaylist))){
               playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }else if (this.autoPlayPending){
            boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (((this.audioService.getState() == AudioService.PlaybackState.Preparing)) || ((this.audioService.isPaused()) && (!isSamePlaylist))){
               playTrack(0);
            }
         }else{
            // Neither request is pending, so the method returns before clearing a flag that is
            // already false.
            return;
         }
         this.autoPlayPending = false;
      }
   }

   /**
    * Scrolls to the row index stored by saveListPosition, or to 0 when none was saved.
    */
   private void restoreListPosition(){

   	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
   	if (preferences != null){
   		int listIndex = preferences.getInt("listIndex",0);

   		if (this.layoutManager != null){
   			this.layoutManager.scrollToPosition(listIndex);
   		}
   	}
   }

   /**
    * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
    * state name and current index, in the activity's private preferences. It is called from
    * onPause and before a manual refresh, so the list can return to the same row afterwards.
    */
   private void saveListPosition(){
   	if (this.layoutManager != null){
   		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
   		if (listIndex == -1){
   			listIndex = 0;
   		}

   		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
   		if (preferences != null){
   			SharedPreferences.Editor editor = preferences.edit();
   			if (editor != null){
   				editor.putInt("listIndex",listIndex);
   				if (this.playlist != null){
   					editor.putString("playerState",this.playlist.playbackState.name());
   					editor.putInt("currentTrack",this.playlist.getCurrentIndex());
   				}
   				editor.commit();
   			}
   		}
   	}
   }

   /**
    * True when this screen's playlist is the one loaded in the service. Service broadcasts and the
    * previous and next buttons depend on it.
    */
   private boolean isCurrentPlaylistPlaying(){
      return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
   }

   private static boolean isExternalStorageMounted(){
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Before Android 6 there is no runtime grant for this, so writing settings is treated as
    * allowed.
    */
   private boolean canWriteSettings(){
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Before the options menu exists there is no item to animate, so the request is remembered in
    * refreshInProgress and onCreateOptionsMenu replays it. The flag is also saved across
    * recreation.
    */
   private void startRefreshIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshInProgress = false;
      } else {
         refreshInProgress = true;
      }
   }

   private void stopRefreshIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshInProgress = false;
   }

   /**
    * The share item is pinned to the action bar. The refresh item is kept only when
    * needRefreshAction is set, and its reference is kept for the refresh indicator.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu){
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareAction){
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null){
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null){
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }else{
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction){
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress){
            startRefreshIndicator();
         }
      }else{
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh code from
    * RequestCodes.next(), so intents for different tracks don't collapse into one PendingIntent.
    */
   static PendingIntent createPlayPendingIntent(Context context,Playlist playlist,int trackIndex,String trackTitle,int requestCode)
   {
      Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   /**
    * Builds a self-contained PLAY request for the audio service: the track index, player type 2,
    * the playlist id, the manager's action prefix and an optional title. It also carries a
    * PendingIntent that starts a playlist-manager load of the saved JSON file. The result serves
    * as the autoplay intent handed to the cache service for Download and Play.
    */
   private static Intent createPlayIntent(Context context,Playlist playlist,int trackIndex,String trackTitle){
      Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
      if (playlist != null)
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24853_PlaylistManager.getActionPrefix());
      if ((trackTitle != null) && (!trackTitle.isEmpty())){
         intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
      }
      Intent loadIntent = Podcast24853_PlaylistManager.createLoadIntent(context, "Podcast24853_playlist.json");
      intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
      return intent;
   }

   /**
    * Resumes the ringtone flow after the write-settings screen. If the grant now exists and a
    * request is pending, it goes on to the storage permission step; otherwise the pending request
    * is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
         if (canWriteSettings()) {
            if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
               requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      Intent intent;
      switch (item.getItemId()) {
      // The shuffle items are left unhandled here, so the superclass gets them.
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
      case R.id.repeat_mode_off:
         if (this.playlist != null){
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }else{
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null){
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         }else{
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null){
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }else{
            handled = false;
         }
         break;
      // Opens the episode screen for the service's current track. If this playlist isn't the
      // loaded one or has no current index, a toast says there is no current track.
      case R.id.goto_current_track:
         if ((this.playlist != null) && (this.audioService != null)){
            boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int index = this.playlist.getCurrentIndex();
            if ((sameAsService) && (index != -1))
            {
               intent = new Intent(this, Podcast24853_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", index);
               Podcast24853_PlaylistManager.setCurrentPlaylist(this.playlist);
               startActivity(intent);
               break;
            }
         }
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      case R.id.share:

         // The share text prefers the service's live now-playing text plus the current item's uri,
         // then the playlist's current item, then the app name. The now-playing text is skipped
         // when it equals the no_track string.
         String shareBody = "";
         if ((this.audioService != null) && (this.audioService.isActive()))
         {
            String currentTitle = this.audioService.getNowPlayingText();
            if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
               shareBody = getString(R.string.listening_to, currentTitle);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
               if (shareBody.length() > 0) {
                  shareBody = shareBody + ' ';
               }
               shareBody = shareBody + currentItem.uri;
            }
         }
         else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
         {
            AudioItem currentItem = this.playlist.getCurrentItem();
            shareBody = buildNowPlayingText(currentItem);
         }
         if (shareBody.length() == 0) {
            String appName = AppUtils.getAppName(this, lastTrackIndex);
            shareBody = getString(R.string.listening_to, appName);
         }
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareBody);
         startActivity(shareIntent);
         break;
      case R.id.stop:

         if (this.audioService != null){
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
         }
         break;
      case R.id.preferences:
         intent = new Intent(this, PodcastPreferences.class);
         startActivity(intent);
         break;
      // The scroll position is saved first, because the expanded playlist replaces the adapter
      // data and refreshList then scrolls back to the saved row.
      case R.id.refresh:
         saveListPosition();
         expandPlaylist();
         Analytics.logEvent("Podcast", "Refresh", "Podcast24853");
         break;
      default:
         handled = false;
      }
      return (handled) || (super.onOptionsItemSelected(item));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
      if (currentTrackMenuItem != null){
         // Go to current track is visible only when this playlist is loaded in the service and has
         // a current index.
         boolean enabled = (this.playlist != null) && (this.audioService != null) ? (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.getCurrentIndex() != -1) : false;
         currentTrackMenuItem.setVisible(enabled);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Decodes the items built by onCreateItemContextMenu, where the item id is the track index and
    * the group id is the action. Handled groups return true; an unknown group, or an id of -1,
    * falls through to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int track = item.getItemId();
      if (track != -1) {
         Intent resultIntent;
         switch (item.getGroupId()) {
         case 1:
            // Ringtone, notification and alarm (groups 1 to 3) pass through up to two permission
            // steps: the write-settings screen when that grant is missing, then the storage
            // permission.
            if (canSetRingtone){
               if (canWriteSettings())
                  requestStoragePermission(1, track);
               else {
                  requestWriteSettingsPermission(1, track);
               }
            }
            break;
         case 2:
            if (canSetNotification){
               if (canWriteSettings())
                  requestStoragePermission(2, track);
               else {
                  requestWriteSettingsPermission(2, track);
               }
            }
            break;
         case 3:
            if (canSetAlarm){
               if (canWriteSettings())
                  requestStoragePermission(3, track);
               else {
                  requestWriteSettingsPermission(3, track);
               }
            }
            break;
         case 4:
            if (this.shareEnabled)
            {
               Intent shareIntent = null;
               AudioItem currentItem = null;
               String shareMessage = "";
               // Sharing one row uses that row's item, not the service's current item.
               if (this.playlist != null)
               {
                  currentItem = this.playlist.getItem(track);
                  if (currentItem != null)
                  {
                     shareMessage = buildNowPlayingText(currentItem);
                     if (shareMessage.length() == 0)
                     {
                        String appName = AppUtils.getAppName(this, this.lastTrackIndex);
                        String message = getString(R.string.listening_to, appName);
                        shareMessage = message;
                     }
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         // Track info remembers the item and shows progress dialog 3, whose onPrepareDialog starts
         // the fetch.
         case 6:
            if (this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(track);

               if (trackItem != null) {
                  this.gettingTrackInfoItem = trackItem;
                  showDialog(3);
               }
            }
            break;
         case 11:
            if (this.playlist != null){
               AudioItem downloadItem = this.playlist.getItem(track);
               // Download and Play applies only to remote items that aren't live streams. The play
               // PendingIntent goes to the bound cache service, or travels with a DOWNLOAD intent
               // when the service isn't bound.
               if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.type.isLiveStream())){
                  int requestCode = RequestCodes.next();
                  PendingIntent autoPlayIntent = createPlayPendingIntent(this, this.playlist, track, downloadItem.title, requestCode);
                  if (autoPlayIntent != null){
                     if (this.cacheService != null){
                        this.cacheService.startDownloadWithAutoplay(downloadItem.uri, false, true, autoPlayIntent);
                     }else{
                        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                     }
                     Analytics.logEvent("Podcast", "Play", "Podcast24853");
                  }else{
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (this.playlist != null){
               AudioItem downloadItem = this.playlist.getItem(track);
               if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.type.isLiveStream())){
                  // A plain download uses the same two paths, with autoplay off.
                  if (this.cacheService != null){
                     this.cacheService.startDownload(downloadItem.uri, false);
                  }else{
                     Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
                     downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            if ((this.playlist != null) && (this.cacheService != null)){
               AudioItem cancelItem = this.playlist.getItem(track);
               if (cancelItem != null){
                  this.cacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;
         // Stream and Play share one path through playTrack.
         case 14:
         case 15:
            playTrack(track);
            Analytics.logEvent("Podcast", "Play", "Podcast24853");
            break;
         // Pause and stop act only when the row is the service's current track, so a stale menu
         // can't pause a different track.
         case 16:
            boolean isCurrentTrack = false;
            if ((this.audioService != null) && (this.playlist != null)){
               isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track));
            }
            if ((isCurrentTrack) && (this.audioService != null)){
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
               resultIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               startService(resultIntent);
            }
            break;
         case 17:
            isCurrentTrack = false;
            if ((this.audioService != null) && (this.playlist != null)){
               isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track));
            }
            if ((isCurrentTrack) && (this.audioService != null)){
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
               resultIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(resultIntent);
            }
            break;
         // Rewind seeks the playing track to 0 and resets its saved progress. For any other track
         // only the saved progress is reset, so its next playTrack sends SEEK_TO 0. The list then
         // redraws to show the cleared progress.
         case 18:
            isCurrentTrack = false;
            boolean positionChanged = false;
            if ((this.audioService != null) && (this.playlist != null)){
               isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(track));
               if (isCurrentTrack){
                  this.audioService.playerType = 2;
                  this.audioService.setActive(true);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null){
                     this.cacheService.setProgress(this.playlist.getUri(track), 0);
                  }
                  positionChanged = true;
               }else if (this.cacheService != null){
                  this.cacheService.setProgress(this.playlist.getUri(track), 0);
                  positionChanged = true;
               }

               if (positionChanged){
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null){
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Delete goes to the bound cache service, or to a DELETE intent when it isn't bound. The
         // DELETED broadcast then shows a toast.
         case 19:
            if (this.playlist != null){
               AudioItem deleteItem = this.playlist.getItem(track);
               if (deleteItem != null){
                  if (this.cacheService != null){
                     this.cacheService.deleteItem(deleteItem.uri);
                  }else{
                     Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onPause(){
      super.onPause();
      saveListPosition();
      // Set again in onRetainCustomNonConfigurationInstance when the activity is being recreated.
      this.instanceRetained = false;
   }

   /**
    * Dialog 3, the progress dialog, starts the background fetch for gettingTrackInfoItem. Dialog
    * 2, the track-info dialog, copies the trackInfo fields into its view. With no item to fetch,
    * dialog 3 removes itself.
    */
   @Override
   protected void onPrepareDialog(int id,Dialog dialog){
      super.onPrepareDialog(id, dialog);
      if (id != 2){
         if (id == 3){
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null){
               // For a live stream, stream info is downloaded unless the uri equals lastErrorHtml,
               // in which case empty info is shown at once.
               if (item.type.isLiveStream()) {
                  if (isNewErrorHtml(item.uri)){
                     this.gettingTrackInfoItem = item;
                     TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                           Podcast24853.this.showTrackInfo(item, info);
                        }
                     };
                     Downloader task = new Downloader(trackInfoCallback);
                     this.trackInfoTask = task;
                     task.execute(item.uri);
                     return;
                  }
                  showTrackInfo(item, TrackInfo2.empty());
                  return;
               }
               this.gettingTrackInfoItem = item;
               TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfo(TrackInfo2 info) {
                     Podcast24853.this.showTrackInfo(item, info);
                  }
               };
               // Bundled assets are read through an asset file descriptor, with the path prefixed
               // by the playlist folder when the folder is non-empty. Example: folder "sounds" and
               // uri "a.mp3" give "sounds/a.mp3"; an empty folder gives "a.mp3".
               if (item.isAsset()){
                  AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                  this.trackInfoTask = task;
                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                     task.execute(getAssets().openFd(path));
                     return;
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.gettingTrackInfoItem = null;
                     if (this.uiHandler != null){
                        this.uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              Podcast24853.this.removeDialog(3);
                           }
                        });
                     }
                     return;
                  }
               }
               // Anything else is fetched by uri as a remote item.
               RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
               this.trackInfoTask = task;
               task.execute(item.uri);
               return;
            }
            if (this.uiHandler != null){
               this.uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     Podcast24853.this.removeDialog(3);
                  }
               });
            }
         }
      }else if (this.trackInfoShowing && (this.trackInfoView != null)){
         // Each section (artist, album, year, stream stats, description) shows its heading,
         // divider and text only when its value is non-empty; otherwise all three are set to GONE.
         TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if (titleText != null){
            titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
         }
         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
               artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null)
               artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
               artistLine.setVisibility(View.GONE);
            if (artistText != null)
               artistText.setVisibility(View.GONE);
         }
         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
               albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeading != null)
               albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
               albumLine.setVisibility(View.GONE);
            if (albumText != null)
               albumText.setVisibility(View.GONE);
         }
         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
               yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearHeading != null)
               yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
               yearLine.setVisibility(View.GONE);
            if (yearText != null)
               yearText.setVisibility(View.GONE);
         }
         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
               shoutcastText.setVisibility(View.GONE);
         }
         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
         {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The scroll restore is posted so it runs after the new text is laid out.
               // trackInfoScrollY comes from onSaveInstanceState, or is 0 for freshly fetched
               // info.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null){
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
               descriptionText.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Builds the two dialogs that onPrepareDialog fills. Any other id goes to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      default:
         dialog = super.onCreateDialog(id);
         break;
      case 2:
      {
         LayoutInflater inflater = LayoutInflater.from(this);
         // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
         // can reach it.
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
         .setTitle(R.string.track_info_dialog_title)
         .setView(this.trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Clearing trackInfoShowing stops onSaveInstanceState from bringing the dialog back
               // after recreation.
               Podcast24853.this.trackInfoShowing = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               Podcast24853.this.trackInfoShowing = false;
            }
         })
         .create();
         break;
      }
      case 3:
      {
         final ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
         // next showDialog(3) builds a fresh one.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (Podcast24853.this.trackInfoTask != null) {
                  Podcast24853.this.trackInfoTask.cancel(true);
                  Podcast24853.this.trackInfoTask = null;
                  Podcast24853.this.gettingTrackInfoItem = null;
                  Podcast24853.this.removeDialog(3);
               }
            }
         }
         );
         dialog = progressDialog;
      }
      }
      return dialog;
   }

   /**
    * Request codes are the pending types 1 to 3. A first result of 0 (PERMISSION_GRANTED) sets the
    * sound, mapping 3 to alarm type 4. The pending request is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if ((grantResults.length > 0) && (grantResults[0] == 0)) {
            setTrackAsSound(this.pendingPermissionTrack, 1);
         }
         break;
      case 2:
         if ((grantResults.length > 0) && (grantResults[0] == 0)) {
            setTrackAsSound(this.pendingPermissionTrack, 2);
         }
         break;
      case 3:
         if ((grantResults.length > 0) && (grantResults[0] == 0)) {
            setTrackAsSound(this.pendingPermissionTrack, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionType = -1;
      this.pendingPermissionTrack = -1;
   }

   @Override
   public void onClick(View view){

   	int id;

   	if (view == null)
   		return;
   	id = view.getId();

   	if (id == R.id.play){
   		if (this.audioService != null){
   			// Play hands the playlist over and resumes its current index, or index 0 when there is
   			// no playlist.
   			this.audioService.setPlaylist(this.playlist);
   			this.audioService.playerType = 2;
   			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,  this.audioService.getClass());
   			int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
   			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
   			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
   			startService(playIntent);
   			Analytics.logEvent("Podcast", "Play", "Podcast24853");
   		}
   	}else if (id == R.id.pause){
   		if (this.audioService != null){
   			Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
   			startService(pauseIntent);
   		}
   	}else if (id == R.id.stop)
   	{
   		if (this.audioService != null){
   			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
   			startService(stopIntent);
   		}
   	}else if (id == R.id.prev)
   	{
   		// Previous and next go through the service only when it is playing this playlist.
   		// Otherwise only the local current index moves, and the list redraws to show it.
   		if (isCurrentPlaylistPlaying())
   		{
   			Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
   			startService(prevIntent);
   		}
   		else if (this.playlist != null){
   			this.playlist.previous();
   			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
   			if (adapter != null){
   				adapter.notifyDataSetChanged();
   			}
   		}else{
   			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   		}
   	}else if (id == R.id.next)
   	{
   		if (isCurrentPlaylistPlaying())
   		{
   			Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
   			startService(nextIntent);
   		}
   		else if (this.playlist != null){
   			this.playlist.next(Playlist.AdvanceReason.MANUAL);
   			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
   			if (adapter != null){
   				adapter.notifyDataSetChanged();
   			}
   		}else{
   			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   		}
   	}else if (id == R.id.indicator_shuffle)
   	{
   	}else if (id == R.id.indicator_repeat)
   	{
   		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
   		// mode. Without a playlist the cycle starts from OFF.
   		Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   		switch (mode){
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
    * Cancels any track-info fetch so its callback doesn't reach a destroyed activity, and drops
    * the service reference.
    */
   @Override
   public void onDestroy()
   {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.gettingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Sets up the list and restores the track-info and refresh flags from a saved state. It then
    * reads an auto-play track from the intent and obtains the playlist: a load request answered
    * later by broadcast for an expandable playlist, otherwise a playlist built at once from
    * resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
   	super.onCreate(savedInstanceState);
   	this.localBroadcast = LocalBroadcastManager.getInstance(this);
   	setActivityTitle(R.string.Podcast24853_activity_title);
   	this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
   	this.recyclerView.setHasFixedSize(true);
   	this.layoutManager = new LinearLayoutManager(this);
   	this.recyclerView.setLayoutManager(this.layoutManager);
      boolean useCachedTrackInfo = false;
   	// A saved track-info dialog, or a fetch that was in flight, sets useCachedTrackInfo, which
   	// changes the load age passed below.
   	if (savedInstanceState != null){
   		this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
   		useCachedTrackInfo = this.trackInfoShowing;
   		this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
   		this.gettingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
   		if (this.gettingTrackInfoItem != null){
   			useCachedTrackInfo = true;
   		}

   		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
   		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
   		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
   		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
   		this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

   		this.statusText = savedInstanceState.getString("StatusText");
   		if (this.statusText != null)
   		{
   			setStatusText(this.statusText);
   		}
   		this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
   		this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
   		this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
   	}

   	Intent autoPlayIntent = getIntent();
   	if (autoPlayIntent != null){
   		this.autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack",-1);
   		autoPlayIntent.getBooleanExtra("fromNotification",false);
   	}
   	this.autoPlayPending = false;

   	// If the manager is already loading or expanding, no new request is sent: its broadcast will
   	// deliver the playlist, and the spinner resumes if it is expanding.
   	if (!Podcast24853_PlaylistManager.isLoadingOrExpanding(this)){
   		this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24853_track_types, R.array.Podcast24853_track_files);
   		if (this.playlistExpandable){
   			this.needRefreshAction = true;
   			// Normally the load passes a one-day age; when track info is being restored it passes
   			// 0 instead.
   			loadPlaylist(!this.trackInfoShowing && !useCachedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
   		}else{
   			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   			expander.path = "Podcast24853/podcast_playlist_407387_214224_24853";
   			Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24853_track_files, R.array.Podcast24853_track_titles, R.array.Podcast24853_track_descriptions, R.array.Podcast24853_track_types);
   			resourceExpander.source = Playlist.PlaylistSource.MANUAL;
   			resourceExpander.shuffleMode = getShuffleMode();
   			resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
   			resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853_Episode";
   			this.playlist = resourceExpander.build();
   			refreshList();
   		}
   	}else{
   		if (savedInstanceState == null){
   			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24853_track_types, R.array.Podcast24853_track_files);
   			this.needRefreshAction = this.playlistExpandable;
   		}
   		if (Podcast24853_PlaylistManager.isExpanding(this)){
   			startRefreshIndicator();
   		}
   	}
   	// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
   	setVolumeControlStream(3);

   	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

   	Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
   	if (display != null){
   		this.lastRotation = display.getRotation();
   	}
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Returning to a stopped screen re-syncs an expandable playlist: it is expanded again if the
    * manager's last status was EXPANDED, or reloaded with a one-day age if it was SAVED.
    */
   @Override
   protected void onRestart(){
      super.onRestart();
      if (this.playlistExpandable){
         AdLoader.reset();
         PlaylistStatus status = Podcast24853_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED){
            expandPlaylist();
         }else if (status == PlaylistStatus.SAVED){
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume(){
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance(){
      this.instanceRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back. The description's scroll offset is captured only while the
    * track-info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (this.gettingTrackInfoItem != null){
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }
      outState.putString("LastBad7Html", this.lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
      if ((this.trackInfoShowing) && (this.trackInfoView != null)){
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null){
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Refreshes the play mode, binds both services once per start and registers the four local
    * receivers. Each guard below matches a reset in onStop.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playMode = PodcastPreferences.getPlayMode(this);
      // audioBindRequested covers the gap until onServiceConnected sets audioBound, so a second
      // bind isn't issued meanwhile.
      if ((!this.audioBound) && (!this.audioBindRequested)){
         this.audioBindRequested = true;
         Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
         bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if ((!this.cacheBound) && (!this.cacheBindRequested)){
         this.cacheBindRequested = true;
         // The cache service is started as well as bound, so it keeps running after onStop unbinds
         // it; BIND_IMPORTANT raises its priority while bound.
         Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(startIntent);
         bindService(startIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if ((this.cacheBound) && (this.cacheService != null)) {
         this.cacheService.selectCache("audio_cache.dat");
         this.cacheService.loadAndMerge("Podcast24853_cache.dat");
      }
      // Each receiver is registered only while its field is null. onStop unregisters and nulls
      // them, so each start registers each receiver once.
      if (this.cacheReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new AudioCacheServiceReceiver();
         if (this.cacheReceiver != null) {
            this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
         }
      }
      if (this.audioReceiver == null){
         IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
         }
      }
      if (this.ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
         }
      }
      if (this.playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
         }
      }
   }

   /**
    * Undoes onStart in order: saves an expandable playlist unless the manager is busy, cancels the
    * cache task, unbinds the audio service, detaches the cache from the adapter, asks for the
    * cache to be saved, unbinds the cache service, unregisters the receivers and drops cached
    * views. The bind flags are reset so the next onStart binds again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable) {
         if (!Podcast24853_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (this.cacheTask != null){
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }
      if (this.audioBound) {
         unbindService(this.audioConnection);
         this.audioBound = false;
         this.audioBindRequested = false;
      }
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCache(null);
      }
      // The save is requested before unbinding, while cacheService is still set.
      AudioCacheService.requestSaveCache(this, this.cacheService);
      if (this.cacheBound) {
         unbindService(this.cacheConnection);
		   this.cacheBound = false;
		   this.cacheBindRequested = false;
		   this.cacheService = null;
	   }
	   if (this.cacheReceiver != null) {
	   	this.localBroadcast.unregisterReceiver(this.cacheReceiver);
	   	this.cacheReceiver = null;
	   }
	   if (this.audioReceiver != null) {
	   	this.localBroadcast.unregisterReceiver(this.audioReceiver);
	   	this.audioReceiver = null;
	   }

	   if (this.ringtoneReceiver != null) {
	   	this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
	   	this.ringtoneReceiver = null;
	   }

	   if (this.playlistReceiver != null) {
	   	this.localBroadcast.unregisterReceiver(this.playlistReceiver);
	   	this.playlistReceiver = null;
	   }
	   this.trackTitleView = null;
	   this.seekBar = null;
	   stopRefreshIndicator();
   }

   /**
    * Applies playlists delivered by the playlist manager after LOAD and EXPAND requests, and falls
    * back to expanding when no saved playlist could be loaded.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

   	public PlaylistManagerReceiver(){

   	}

   	@Override
   	public void onReceive(Context context, Intent intent){
   		Playlist newPlaylist;
   		String action = intent.getAction();

   		if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
   			// sync is computed before this.playlist is replaced, because it compares the service's
   			// playlist with the old one. It is true when the service has no playlist or holds the
   			// same one.
   			boolean sync = (Podcast24853.this.audioService != null) && ((Podcast24853.this.audioService.getPlaylist() == null) || (Podcast24853.this.audioService.getPlaylist().isSamePlaylist(Podcast24853.this.playlist)));
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = Podcast24853.this.getShuffleMode();
            newPlaylist = Podcast24853_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null){
               // Each delivered playlist has repeat reset to OFF and shuffle set from
               // getShuffleMode, whatever the file held.
               Podcast24853.this.playlist = newPlaylist;
               Podcast24853.this.playlist.repeatMode = mode;
               Podcast24853.this.playlist.shuffleMode = shuffle;
               syncServicePlaylist(Podcast24853.this.playlist);
               refreshList();
               // The loaded playlist is saved again through the manager.
               savePlaylist();
               if (sync) {
                  Podcast24853.this.audioService.setPlaylist(Podcast24853.this.playlist);
                  Podcast24853.this.audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
   			// No saved playlist could be loaded, so one is built from resources.
   			expandPlaylist();
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
   			boolean sync = (Podcast24853.this.audioService != null) && ((Podcast24853.this.audioService.getPlaylist() == null) || (Podcast24853.this.audioService.getPlaylist().isSamePlaylist(Podcast24853.this.playlist)));
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = Podcast24853.this.getShuffleMode();
            newPlaylist = Podcast24853_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null){
               Podcast24853.this.playlist = newPlaylist;
               Podcast24853.this.playlist.repeatMode = mode;
               Podcast24853.this.playlist.shuffleMode = shuffle;
               syncServicePlaylist(Podcast24853.this.playlist);
               refreshList();
               if (sync) {
                  Podcast24853.this.audioService.setPlaylist(Podcast24853.this.playlist);
                  Podcast24853.this.audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // The refresh spinner stops whether or not a playlist came back.
            stopRefreshIndicator();
   		}else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
   				&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853.PlaylistManager.broadcast.ERROR".equals(action)){
   			PlaylistStatus status;
   			// Only ERROR reaches this branch. The status extra is a PlaylistStatus name, and only
   			// ERROR_EXPANDING acts on it, by stopping the spinner.
   			String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
   			if (state != null){
   				status = PlaylistStatus.valueOf(state);
   				switch (status){
				case ERROR_EXPANDING:
   					stopRefreshIndicator();
   					break;
				default:
					break;
   				}
   			}
   		}
   	}
   }

   /**
    * Registered for the RINGTONE_SET and ERROR broadcasts; onReceive does nothing with them.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver{

   	public SetRingtoneReceiver(){
   	}

   	@Override
   	public void onReceive(Context context,Intent intent){
   	}
   }

   /**
    * Reflects audio service broadcasts in the list, the seek bar and the title text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
   	public AudioServiceReceiver(){
   	}

   	@Override
   	public void onReceive(Context context,Intent intent){

   		String action = intent.getAction();
   		// Broadcasts about another playlist are ignored, so this list isn't redrawn for it.
   		if (!Podcast24853.this.isCurrentPlaylistPlaying()){
   			return;
   		}
   		if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)){
   			intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
   			intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",0);

   			RecyclerView.Adapter adapter = Podcast24853.this.recyclerView.getAdapter();
   			if (adapter != null){
   				adapter.notifyDataSetChanged();
   			}
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)){
   			if (Podcast24853.this.seekBar != null){
   				// The seek bar and time text follow POSITION_CHANGED, using 0 when the extra is
   				// missing.
   				int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",0);

   				Podcast24853.this.seekBar.setProgress(seekPosition);
   				setCurrentTimeText(TimeFormatter.format(seekPosition));
   			}
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
   		}else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
   				&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
   			// ERROR shows the service's message in the title view; TRACK_CHANGED and
   			// NOW_PLAYING_TEXT_CHANGED take no action.
   			String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
   			if (status != null)
   				setStatusText(status);
   		}
   	}
   }

   /**
    * Walks the playlist off the UI thread, matches each cache entry's availability against the
    * file on disk, and aligns play statuses with the audio service's current item. It returns
    * whether anything changed so onPostExecute can redraw.
    */
   final class CacheRefreshTask
   	extends AsyncTask<Void, Void, Boolean>{

   	public CacheRefreshTask(){
   	}

   	@Override
   	protected final Boolean doInBackground(Void... params){
   		AudioCacheService cacheService = Podcast24853.this.cacheService;
   		String mediaUri;
   		boolean isSamePlaylist;
   		AudioItem targetItem;
   		int count;
   		int index;
   		boolean hasChanged = false;
   		if ((Podcast24853.this.playlist != null) && (cacheService != null)) {
   			// The storage and download-permission flags are read once per run.
   			boolean isMounted = StorageUtils.isExternalStorageAvailable();
   			boolean autoDownload = StorageUtils.isDownloadAllowed();
   			if (Podcast24853.this.audioService != null) {
   				isSamePlaylist = Podcast24853.this.playlist.isSamePlaylist(Podcast24853.this.audioService.getPlaylist());

   				// When this screen's playlist isn't the service's, AudioItem.empty() is used as
   				// the target, and every isTarget check below is also combined with isSamePlaylist.
   				targetItem = isSamePlaylist ? Podcast24853.this.audioService.getCurrentItem() : AudioItem.empty();
   				count = Podcast24853.this.playlist.size();
   				index = 0;
   				// The loop stops early once the task is cancelled, as onStop does.
   				while ((index < count) && (!isCancelled())) {
   					AudioItem item = Podcast24853.this.playlist.getItem(index);
   					if (item != null) {
   						mediaUri = item.uri;
   						boolean isTarget = item.isSameAs(targetItem);

   						if (cacheService.isCached(mediaUri)) {
   							CacheItem cachedItem = cacheService.getItem(mediaUri);
   							// An entry marked available whose file is gone (storage unmounted, no
   							// file name, or file missing) is marked unavailable.
   							if (cachedItem.available) {
   								if ((!isMounted) || (cacheService == null) || (cachedItem.fileName == null) || (cachedItem.fileName.length() <= 0) || (!new File(cacheService.getFilePath(cachedItem.fileName)).exists()))
   								{
   									cacheService.setAvailable(mediaUri, false);
   									hasChanged = true;
   								}
   							} else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
   								if ((!isMounted) || (cacheService == null) || (cachedItem.fileName == null) || (cachedItem.fileName.length() <= 0) || (!new File(cacheService.getFilePath(cachedItem.fileName)).exists()))
   								{
   									cacheService.setStatus(mediaUri, CacheItem.CacheStatus.NONE);
   								} else {
   									cacheService.setAvailable(mediaUri, true);
   								}
   								hasChanged = true;
   							}
   							CacheItem.CacheStatus itemState = cachedItem.status;
   							// With downloads allowed, QUEUED remote items that aren't live streams
   							// start downloading.
   							if ((autoDownload) && (itemState == CacheItem.CacheStatus.QUEUED)) {
   								if ((item.isRemote()) && (!item.type.isLiveStream())) {
   									cacheService.startDownload(item.uri, false);
   								}
   							} else if (((itemState == CacheItem.CacheStatus.PLAYING) || (itemState == CacheItem.CacheStatus.STREAMING)) && ((!isSamePlaylist) || (!isTarget))) {
   								cacheService.setStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
   								hasChanged = true;
   							}
   						}
   						if ((isSamePlaylist) && (isTarget))
   						{
                     AudioCacheService targetCacheService;
                     CacheItem.CacheStatus cacheStatus;
                     // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                     // state. In any other state its status is left unchanged.
                     if (Podcast24853.this.audioService.isPlaying()) {
                        if (Podcast24853.this.audioService.isStreaming()) {
                           targetCacheService = cacheService;
                           cacheStatus = CacheItem.CacheStatus.STREAMING;
                        }
                        else {
                           targetCacheService = cacheService;
                           cacheStatus = CacheItem.CacheStatus.PLAYING;
                        }
                     }
                     else if (Podcast24853.this.audioService.isPaused()) {
                        targetCacheService = cacheService;
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                     }
   							else
   							{
                        cacheStatus = null;
                        targetCacheService = null;
   							}
   							if (cacheStatus != null){
   								targetCacheService.setStatus(mediaUri, cacheStatus);
   								hasChanged = true;
   							}
   						}
   					}
   					index++;
   				}
   			}else{
   				// Without a service only the file checks run, and play statuses are left as they
   				// are.
   				count = Podcast24853.this.playlist.size();
   				index = 0;
   				while ((index < count) && (!isCancelled())){
   					AudioItem item = Podcast24853.this.playlist.getItem(index);
   					if (item != null){
   						String uri = item.uri;
   						if (cacheService.isCached(uri)){
   							CacheItem cachedItem = cacheService.getItem(uri);
   							if (cachedItem.available){
   								if ((!isMounted) || (cacheService == null) || (cachedItem.fileName == null) || (cachedItem.fileName.length() <= 0) || (!new File(cacheService.getFilePath(cachedItem.fileName)).exists()))
   								{
   									cacheService.setAvailable(uri, false);
   									hasChanged = true;
   								}
   							}else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED){
   								if ((!isMounted) || (cacheService == null) || (cachedItem.fileName == null) || (cachedItem.fileName.length() <= 0) || (!new File(cacheService.getFilePath(cachedItem.fileName)).exists()))
   								{
   									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
   								}else{
   									cacheService.setAvailable(uri, true);
   								}
   								hasChanged = true;
   							}
   						}
   					}
   					index++;
   				}
   			}
   		}
   		// true makes onPostExecute redraw the list.
   		return hasChanged;
   	}

   	@Override
   	protected final void onCancelled(){
   	}

   	@Override
   	protected final void onPostExecute(Boolean result){
   		// A cancelled run, or one without changes, leaves the list alone.
   		if ((!isCancelled()) && (result.booleanValue()) && (Podcast24853.this.recyclerView != null)){
   			RecyclerView.Adapter adapter = Podcast24853.this.recyclerView.getAdapter();
   			if (adapter != null){
   				adapter.notifyDataSetChanged();
   			}
   		}
   	}
   }

   /**
    * Turns cache service broadcasts into list redraws, toasts and reruns of the reconciliation
    * task.
    */
   public class AudioCacheServiceReceiver
   	extends BroadcastReceiver{
   	public AudioCacheServiceReceiver(){
   	}

   	@Override
   	public void onReceive(Context context,Intent intent){

   		String action = intent.getAction();
   		// Any cache status change redraws every row.
   		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
   			RecyclerView.Adapter adapter = Podcast24853.this.recyclerView.getAdapter();
   			if (adapter != null){
   				adapter.notifyDataSetChanged();
   			}
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
   				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
   			String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
   			if ((uri != null) && (uri.length() > 0)){
   				if (Podcast24853.this.playlist != null)
   				{
   					Podcast24853.this.playlist.indexOfUri(uri);
   				}
   			}
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)){
   			String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
   			// The toast is shown only for files that belong to this playlist.
   			if ((uri != null) && (uri.length() > 0) && (Podcast24853.this.playlist != null) && (Podcast24853.this.playlist.indexOfUri(uri) != -1)){
   				Toast.makeText(Podcast24853.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
   			}
   		}else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)){
   			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
   			// A reload of either cache file makes the earlier reconciliation stale, so it runs
   			// again and the list redraws.
   			if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast24853_cache.dat")))){

   				Podcast24853.this.cacheTask = new Podcast24853.CacheRefreshTask();

   				if (Podcast24853.this.cacheTask != null){
   					Podcast24853.this.cacheTask.execute();
   				}
   				RecyclerView.Adapter adapter = Podcast24853.this.recyclerView.getAdapter();
   				if (adapter != null){
   					adapter.notifyDataSetChanged();
   				}
   			}
   		}else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
   				&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)){
   			// ERROR, with CANCELLED excluded, shows the cache's message as a toast when it is
   			// non-empty.
   			String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
   			if ((errorMessage != null) && (errorMessage.length() > 0)){
   				Toast.makeText(Podcast24853.this, errorMessage, Toast.LENGTH_LONG).show();
   			}
   		}
   	}
   }
}
