/*
 * An Android activity that lists one podcast's episodes in a RecyclerView and controls playback
 * and downloads through two bound services, an audio player service and an audio cache service.
 * onStart binds both services and registers four local broadcast receivers. onStop saves an
 * expandable playlist, cancels the cache refresh task, unbinds the services and unregisters the
 * receivers. The playlist is built either from resource arrays or by a playlist manager service
 * that loads or expands it and reports back by broadcast; the result is merged with the player's
 * playlist and handed to the adapter. A background CacheUpdateTask matches each track's cache
 * status to the files on storage and the player state, and the menus start playback, downloads,
 * sharing, repeat changes and track info dialogs.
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

public class Podcast24700
extends AndromoActivity
implements View.OnClickListener,
		   EpisodeListeners.ItemClickListener,
		   EpisodeListeners.ContextMenuListener,
		   PlaylistAdapter.AdapterClickListener,
		   PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Handles the cache service broadcasts registered in onStart. A status change redraws every
	 * row. A deletion shows a toast only when the deleted URI belongs to this playlist. A LOADED
	 * broadcast for either of the two cache files selected in cacheConnection starts a fresh
	 * CacheUpdateTask. An error broadcast shows its non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The adapter may be absent while the playlist is still being loaded or expanded,
				// so the redraw is skipped then.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadedUri != null && downloadedUri.length() > 0
						&& playlist != null)
				{
					playlist.indexOfUri(downloadedUri);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String deletedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0
						&& playlist != null)
				{
					// indexOfUri yields -1 for a URI outside this playlist, so deletions of files
					// that belong to other lists stay silent.
					if (playlist.indexOfUri(deletedUri) != -1) {
						Toast.makeText(Podcast24700.this,
									   R.string.downloaded_file_deleted,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two file names this activity selects and merges in cacheConnection and
				// onStart cause a refresh; a LOADED broadcast for any other cache file is ignored.
				if (fileName != null &&
					   (fileName.equals("audio_cache.dat") ||
					    fileName.equals("Podcast24700_cache.dat")))
				{
					// fetch latest cache status from service
					cacheTask  = new CacheUpdateTask();
					// The field keeps only the newest task, and that is the one onStop cancels.
					if (cacheTask != null) {
						cacheTask.execute();
					}
					// refresh adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// An empty or missing message shows nothing, so the user only sees errors that
				// carry text.
				String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast24700.this,
							errorMsg,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;
	/**
	 * Passed to AppUtils.getActivityName to build the fallback share text when no track details
	 * are available.
	 */
	int listIndex = -1;
	/**
	 * Flipped on each run of blinkTask, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Set when audioConnection connects and cleared in onDestroy; nearly every playback action
	 * checks it for null first.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	/**
	 * The list on screen. It is replaced by the service's copy when both are the same playlist,
	 * and by the manager's result after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * audioBound means connected; audioBinding is set as soon as bindService is called, so onStart
	 * and playTrack do not issue a second bind while one is pending.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Connects to the audio service. Once connected it either adopts the service's playlist or
	 * gives the service this one, then refreshes the cache status and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder carries a reference to the service through serviceRef, which is read once
        	// here and kept in audioService.
        	ServiceBinder sBinder = (ServiceBinder) binder;
        	audioService = (AudioService) sBinder.serviceRef.get();
        	audioBound = true;
        	if (playlist != null && audioService != null) {
        		// swap in the service's playlist if it looks like the same one
        		Playlist svcPlaylist = audioService.getPlaylist();
        		// A non-empty service playlist is adopted only if it is the same playlist, so the
        		// rows show the service's current index and state. A different non-empty playlist
        		// stays in the service untouched.
        		if (svcPlaylist != null && svcPlaylist.size() != 0) {
        			if (playlist.isSamePlaylist(svcPlaylist)) {
        				playlist = svcPlaylist;
        				audioService.playerType = 2;
        				audioService.setActive(true);
        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        				if (adapter != null) {
        					((PlaylistAdapter)adapter).setPlaylist(svcPlaylist);
        				}
        			}
        		} else {
        			// service has no playlist yet, give it ours
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
    				audioService.setActive(true);
        		}
				// fetch latest cache status from service
				cacheTask  = new CacheUpdateTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// The launch intent's AutoPlayTrack index takes precedence and is used once by
				// resetting it to -1. refreshPending is cleared whichever branch plays.
				if (autoPlayTrack >= 0) {
        			playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
        			refreshPending = false;
        		} else if (refreshPending) {
        			playTrack(0);
        			refreshPending = false;
        		}
        	}
			// Rebuilds the menu so that onPrepareOptionsMenu can recompute the goto-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// onStop checks this flag before unbinding, so a lost connection is not unbound again.
        	audioBound = false;
        }
    };
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheUpdateTask cacheTask;
	private CacheSnapshot cacheSource;
    /**
     * Connects to the cache service, loads this podcast's cache files, reactivates the player when
     * it is on this playlist, attaches the cache to the adapter and starts a status refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	ServiceBinder sBinder = (ServiceBinder) binder;
        	audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
    		cacheBound = true;
    		// Selects the shared audio_cache.dat and then merges Podcast24700_cache.dat. onStart
    		// repeats the same pair when the service is already bound, and
    		// AudioCacheServiceReceiver watches for a LOADED broadcast naming either file.
    		audioCacheService.selectCache("audio_cache.dat");
    		audioCacheService.loadAndMerge("Podcast24700_cache.dat");
    		// The player is reactivated only when it already holds this playlist; otherwise its
    		// state is left alone.
    		boolean restart = (audioService != null && playlist != null)
    				&& playlist.isSamePlaylist(audioService.getPlaylist());
			if (restart) {
				audioService.setActive(true);
			}
    		// copy cache to adapter
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		// The adapter is handed the live service so that rows can read per-track cache status
    		// and progress.
    		if (adapter != null) {
    			((PlaylistAdapter)adapter).setCache(audioCacheService);
    		}
			// fetch latest cache status from service
			cacheTask  = new CacheUpdateTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// Clearing the adapter's cache source stops the rows from reading a service that has
        	// gone away.
        	cacheBound = false;
        	cacheSource = null;
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null) {
    			((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
    		}
        }
    };
   
	/**
	 * The three request codes are used both as permission request codes and, in
	 * requestStoragePermission and onRequestPermissionsResult, to pick the RingtoneManager sound
	 * type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	
	/**
	 * Created with the activity on the main thread; track info callbacks post through it so that
	 * dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private int lastSeekPosition = -536870913;
	private int pendingSeekOffset = -536870913;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;

	/**
	 * Static, so the value is shared by every instance; it gates the download entries in the
	 * context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * These three flags gate context menu groups 1 to 3 in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates the share entry of the context menu and its handling in group 4.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
	 */
	private boolean showShareAction = true;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts it, and the value is kept across recreation in the instance
	 * state.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the manager builds the list by expanding it. This decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launch intent that is played once the service and playlist are both
	 * ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set with no auto-play pending, the first track plays once the service and playlist are
	 * ready; it is cleared after each attempt.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Kept only while refreshNeeded, so that the refresh animation can expand or collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;

	private int lastRotationValue = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Static helper consulted by shouldShowAds.
	 */
	private static AdGate adHelper = new AdGate();
   
	/**
	 * Track info dialog contents. They are saved in onSaveInstanceState, restored in onCreate and
	 * written into the dialog by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoTitle;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look the rows and the
	 * scroll view up inside it.
	 */
	private View infoDialogView;
	/**
	 * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it,
	 * and each result path clears it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched. A non-null value makes onPrepareDialog of the progress
	 * dialog start a lookup, and it is parcelled across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cleared by the info dialog's OK and cancel handlers so that it is not restored after they
	 * close it.
	 */
	boolean showingTrackInfo;
	
	// stream URI for which no shoutcast lookup is made
	volatile String lastBadHtml;

	/**
	 * Last value recorded by onPositionChanged.
	 */
	private int lastProgress;
	
	@Override
    protected final boolean isHomeActivity() {
		return (false);
	}

	@Override
	public final String[] getActivityClasses() {
        // Class names are read from a resource array, not listed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Return the category name to use when tracking activity.
	 * 
	 * @return the category name to use in events.
	 */
	@Override
	protected final String getActivityType()
	{
		// The same "Podcast" string is used as the category of every Analytics.logEvent call in
		// this activity.
		return ("Podcast");
	}

	/**
	 * Return the activity title to use when tracking activity.
	 * 
	 * @return the activity title to use in events.
	 */
	@Override
	protected final String getActivityTitle()
	{
		return (getString(R.string.Podcast24700_activity_title));
	}
	
	// 
	// bring the cache status of every track in line with
	// the files on storage and the player state
	//
	final class CacheUpdateTask
	extends AsyncTask
	{
		/**
		 * Runs off the main thread and returns whether any cache entry changed. It reads the
		 * activity's playlist and services directly; each track is checked in order and the loop
		 * stops early once the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// A local copy is used so that onStop setting the field to null during a pass does not
			// switch the service reference inside the loop.
			final AudioCacheService audioCacheService = Podcast24700.this.audioCacheService;
			boolean updated = false;
			if (playlist != null && audioCacheService != null)
			{
				// Storage availability and download permission are read once per pass, not once
				// per track.
				boolean externalMedia = StorageUtils.isExternalStorageAvailable();
				boolean queueEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					// get current track info
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
			    	updated = false;
					for (int trackToCheck = 0;
						    trackToCheck < numTracks
							&& !this.isCancelled();
						    trackToCheck++)
					{
						AudioItem audioItem = playlist.getItem(trackToCheck);
						if (audioItem != null) 
						{
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							// Example: a track cached with status DOWNLOADED and available false,
							// whose file exists, is set available and marks the pass updated. If
							// the file is missing its status becomes NONE instead. An available
							// track whose file disappeared is set unavailable.
							if (audioCacheService.isCached(trackUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.available)
								{
									// item is a local file
									boolean localFilePresent = (externalMedia
											&& isCachedFilePresent(cacheItem.fileName));
									if (!localFilePresent)
									{
										audioCacheService.setAvailable(trackUri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// item is not a local file but the cache says
									// it has been downloaded - check if this is true
									boolean localFilePresent = (externalMedia
											&& isCachedFilePresent(cacheItem.fileName));
									if (localFilePresent)
									{
										audioCacheService.setAvailable(trackUri, true);
									} else {
										// say it's not in the cache after all
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
								// process other states
								CacheItem.CacheStatus trackStatus = cacheItem.status;
								// Queued entries are started only while downloads are allowed, and
								// only for remote items that are not live streams.
								if (queueEnabled && trackStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote()
											&& !audioItem.type.isLiveStream())
									{
										audioCacheService.startDownload(audioItem.uri, false);
									}
								} else if (trackStatus == CacheItem.CacheStatus.PLAYING
										|| trackStatus == CacheItem.CacheStatus.STREAMING)
								{
									// a track that is not the one being played is stopped
									if (!isCurrentPlaylist || !isCurrentTrack) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							
							// update playing status
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// streaming
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
										updated = true;
									} else {
										// playing
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									// paused
									audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file-presence checks run, so play states
					// stay as they were.
					int numTracks = playlist.size();
					updated = false;
					for (int trackToCheck = 0;
						    trackToCheck < numTracks
							&& !this.isCancelled();
						    trackToCheck++)
					{
						AudioItem audioItem = playlist.getItem(trackToCheck);
						if (audioItem != null) 
						{
							String trackUri = audioItem.uri;
							if (audioCacheService.isCached(trackUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.available)
								{
									// item is a local file
									boolean localFilePresent = (externalMedia
											&& isCachedFilePresent(cacheItem.fileName));
									if (!localFilePresent)
									{
										audioCacheService.setAvailable(trackUri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// item is not a local file but the cache says
									// it has been downloaded - check if this is true
									boolean localFilePresent = (externalMedia
											&& isCachedFilePresent(cacheItem.fileName));
									if (localFilePresent)
									{
										audioCacheService.setAvailable(trackUri, true);
									} else {
										// say it's not in the cache after all
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Stays false when the playlist or the cache service is missing, so no redraw follows.
			return updated;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object outcome) {
			// doInBackground returns an autoboxed boolean, so the cast and unboxing see a non-null
			// value.
			Boolean updated = (Boolean) outcome;
			if ((!this.isCancelled())) {
				if (updated && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it. An empty or null name returns false without touching storage.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService service = audioCacheService;
		return (service != null
				&& fileName != null
				&& fileName.length() > 0
				&& (new File(service.getFilePath(fileName)).exists()));
	}
	
	/**
	 * Each run shows the current time view when blinkState is true and hides it otherwise, then
	 * flips the flag, so successive runs make the time blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkState ? View.VISIBLE : View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			}
	);
    /**
     * Copies the player position to the seek bar and the time label. A position of -1 shows
     * "0:00". The runnable schedules itself again after 1000 ms only while the player reports
     * playing, so updates stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	if (audioService != null &&
	    	    seekBar != null) {
	    		int position = audioService.getPosition();
	    		if (position != -1) {
		    		seekBar.setProgress(position);
	        		if (currentTimeView == null) {
	        			// The time view is looked up lazily because it may not have been found
	        			// yet, or onStop may have dropped related views.
	        			currentTimeView = (TextView) findViewById(R.id.time_current);
	        		}
	        		if (currentTimeView != null) {
	        			currentTimeView.setText(TimeFormatter.format(position));
	        		}
	    		} else {
	    			seekBar.setProgress(position);
	    			if (currentTimeView == null) {
	    				currentTimeView = (TextView) findViewById(R.id.time_current);
	    			}
	    			if (currentTimeView != null) {
	    				currentTimeView.setText("0:00");
	    			}
	    		}
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		} 
	    	}
	    }
	};

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// The banner goes into the contentAdLayout container of audio_main.
		AdLoader.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's scroll offset is read only while it is showing; onPrepareDialog
				// later scrolls back to this value.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",       trackInfoTitle);
		outState.putString("TrackInfoAlbum",       trackInfoAlbum);
		outState.putString("TrackInfoArtist",      trackInfoArtist);
		outState.putString("TrackInfoYear",        trackInfoYear);
		outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are written to preferences on every pause so that
		// setupAdapter can restore the scroll.
		saveScrollPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onDestroy() {
		// cancel any pending load tasks
		if (infoTask != null) {
			// Cancelled with interruption, and the reference is dropped so that a later callback
			// does not reuse it.
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	    /**
	     * Sets up the list, restores the dialog and refresh state from the saved bundle, reads the
	     * auto-play index, and then builds the playlist from resources or asks the manager to load
	     * it. A load already running in the manager is left to deliver its result by broadcast.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	    	super.onCreate(savedInstanceState);
	    	
			localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    	setActivityTitle(R.string.Podcast24700_activity_title);
			
	      	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    	recyclerView.setHasFixedSize(true);
	    	
	    	layoutManager = new LinearLayoutManager(this);
	    	recyclerView.setLayoutManager(layoutManager);
	    	
	  	   	// The local flag merges the saved showing state with a pending lookup, and the merged
	  	   	// value decides the playlist's maximum age below.
	  	   	boolean showingTrackInfo = false;
	    	if (savedInstanceState != null) {
	    		showingTrackInfo = 
	    				savedInstanceState.getBoolean("ShowingTrackInfo");
	    		this.showingTrackInfo = showingTrackInfo;

	    		lastBadHtml = savedInstanceState.getString("LastBad7Html");

	    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
				// A lookup still in progress counts as showing, so the playlist load below is
				// requested with maximum age 0.
				if (trackInfoItem != null) {
					showingTrackInfo = true;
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
					showStatusText(statusText);
				}
				progressWhenReady = savedInstanceState.getBoolean(
						"StartProgressWhenActionReady");
				refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    	}

	    	Intent summonIntent = getIntent();
	    	if (summonIntent != null)
	    	{
	    		// Defaults to -1, meaning no auto-play; the value is consumed by the service
	    		// connection or by setupAdapter.
	    		autoPlayTrack = summonIntent.getIntExtra("AutoPlayTrack", -1);
	    		summonIntent.getBooleanExtra(
	    				"fromNotification", false);
	    	}
	   		refreshPending = false;
	    	// If the manager is already loading or expanding, no second request is made; only the
	    	// flags are restored and the animation shown.
	    	boolean expanding = (Podcast24700_PlaylistManager.isLoadingOrExpanding(this));
	    	if (!expanding) {
	    		playlistExpandable = Playlist.isExpandable(this,
	    				R.array.Podcast24700_track_types,
	    				R.array.Podcast24700_track_files);
	    		if (playlistExpandable) {
	    			// load it now
	    			refreshNeeded = true;
	    			// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) normally,
	    			// and 0 when the track info dialog is showing or pending.
	    			loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
	    		} else {
	    			// For a fixed list the playlist is built straight from the four resource
	    			// arrays, with a manual source, the shuffle mode from getShuffleMode and
	    			// repeat off, and the adapter is set up at once.
	    			Playlist.PlaylistExpander expander =
	   					new Playlist.PlaylistExpander(this);
	   				expander.path = "Podcast24700/podcast_playlist_407387_214224_24700";
	    			Playlist.PlaylistExpander tracks = expander.fromResources(this,
     				  R.array.Podcast24700_track_files,
     					 R.array.Podcast24700_track_titles,
     					 R.array.Podcast24700_track_descriptions,
     					 R.array.Podcast24700_track_types);
	    			tracks.source = Playlist.PlaylistSource.MANUAL;
	    			tracks.shuffleMode = getShuffleMode();
	    			tracks.repeatMode = Playlist.RepeatMode.OFF;
	    			tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700_Episode";
	    			playlist = tracks.build();
	    			setupAdapter();
	    		}
	    	} else {
	    		// After recreation the restored flags are kept; only a fresh start recomputes
	    		// whether the list is expandable.
	    		if (savedInstanceState == null) {
	        		playlistExpandable = Playlist.isExpandable(this,
	        				R.array.Podcast24700_track_types,
	        				R.array.Podcast24700_track_files);
	        		refreshNeeded = playlistExpandable;
	    		}
	    		if (Podcast24700_PlaylistManager.isExpanding(this)) {
	    			// If the options menu does not exist yet, this only records progressWhenReady
	    			// so that the menu starts the animation later.
	    			startRefreshAnimation();
	    		}
	    	}
	    	
			// Makes the hardware volume keys adjust the music stream while this screen is in
			// front.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// fetch current ads
			AdLoader.loadBanner(this,
					(LinearLayout)findViewById(R.id.contentAdLayout));
			
			// remember the current rotation
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
            	// The rotation is taken from the default display when it is available; otherwise
            	// the value stays -1.
            	lastRotationValue = display.getRotation();
            }
        }

		/**
		 * Asks the playlist manager to load Podcast24700_playlist.json, accepting a stored copy up
		 * to the given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		 * PlaylistManagerReceiver.
		 */
		private void loadPlaylist(long allowedAgeMillis) {
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.action.LOAD", null,
					this, Podcast24700_PlaylistManager.class);
			if (i != null) {
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
						"Podcast24700_playlist.json");
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMillis);
				this.startService(i);
			}
		}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in infoDialogView for
	 * onPrepareDialog, and both of its close paths clear showingTrackInfo. The progress dialog's
	 * cancel stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
    		LayoutInflater inflater = LayoutInflater.from(this);
    		infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            
    	    AlertDialog.Builder builder =
    	    		new AlertDialog.Builder(this)
    	    			.setTitle(R.string.track_info_dialog_title)
    	    			.setView(infoDialogView)
		    			.setPositiveButton(android.R.string.ok,
   			    			new DialogInterface.OnClickListener()
	   			    			{
   			    				@Override
   			    				public void onClick(DialogInterface dialog, int which)
   			    					{
   			    					showingTrackInfo = false;
									}
			    			})
		    			.setOnCancelListener(
					   			new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									});
		    dialog = builder.create();
    	    break;
    	case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            if (progressDialog != null) {
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							// Removing the managed dialog makes the next showDialog create it
							// again, so a new lookup starts with fresh state.
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
		        });
                dialog = progressDialog;
            }
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
        return dialog;
    }

	/**
	 * For the info dialog, fills the rows from the trackInfo fields. For the progress dialog,
	 * starts the lookup that fits the item: shoutcast for new live streams, an asset task for
	 * assets, and a remote task otherwise. Because this runs on each prepare, a restored
	 * trackInfoItem restarts its lookup after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && infoDialogView != null) {
				TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows the track_has_no_title text instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the scroll position once the text is laid out
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml gets an empty result straight away
					// instead of a shoutcast request.
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo2 trackInfo2) {
										showTrackInfo(audioItem, trackInfo2);
									}
								});
						infoTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				trackInfoItem = audioItem;
				// Shared by the asset and remote lookups. It clears the task state, closes the
				// progress dialog, uses the item's own title when no tag title is found, takes the
				// description from the item, and opens the info dialog scrolled to the top.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo2 info) {
						final String title = info.title;
						final String album = info.album;
						final String artist = info.artist;
						final String year = info.year;
						infoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String trackUri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit below the playlist folder when it is set. For example, folder
						// "audio" and URI "a.mp3" give "audio/a.mp3"; with no folder the URI is
						// used as it is.
						String assetPath = (folder != null && !"".equals(folder))
								? folder + "/" + trackUri : trackUri;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are looked up from their URI.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(audioItem.uri);
				return;
			}
			// With no item to look up, the progress dialog is removed on a later turn of the
			// message loop rather than during its own prepare.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Shows the heading, divider and text of one info row when the text is non-empty, and
	 * otherwise sets all three to GONE. null and "" are treated the same.
	 */
	private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
		View heading = infoDialogView.findViewById(headingId);
		View line = infoDialogView.findViewById(lineId);
		TextView textView = (TextView) infoDialogView.findViewById(textId);
		if (text != null && text.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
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
	}

    /**
     * Binds the audio service, and starts and binds the cache service, unless they are already
     * bound or binding. It then registers the four receivers that onStop removes.
     */
    @Override
    public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences
				.getPlayMode(this);
		
		// ensure audio service is running
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					 this, AudioService.class);
			audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
					   2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// ensure audio cache service is running
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent audioCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					 getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(audioCacheIntent);
			bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// When already bound, the cache files are selected and merged again, as the connection
			// callback would do.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24700_cache.dat");
		}
		
		// Each receiver is created only when its field is null; onStop unregisters it and clears
		// the field, so every start registers exactly one of each.
		if (audioCacheReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
		if (audioServiceReceiver == null) 
		{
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
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.ERROR");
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

		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Podcast24700_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The task is cancelled before the cache service reference is dropped below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// release service connections
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter is detached from the cache before the service is unbound, so rows do not
		// read a service that is going away.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
		}
		// The save is requested while audioCacheService still holds the service; the field is
		// cleared just after.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// release broadcast receivers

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

		// Views are dropped so that the next use looks them up again.
		trackTitleView = null;
    	
    	seekBar = null;
    	
		// Also clears progressWhenReady, so a stale animation request does not resurface when the
		// menu is recreated.
		stopRefreshAnimation();
    }
    
	/**
	 * Builds the per-row menu. The group id encodes the action and the item id the row position,
	 * and onContextItemSelected decodes them. Remote, not yet local items get download, cancel,
	 * stream, pause, stop and rewind entries chosen from the cache status. Other items get play,
	 * pause, stop, rewind and delete entries chosen from playlist.playbackState.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	if (audioCacheService != null) {
	    		if (audioItem != null && audioItem.isRemote()
	    				&& !audioItem.isLocalFile()
						&& !audioCacheService.hasLocalFile(audioItem.uri))
	    		{
	    			if (downloadEnabled)
	    			{
						CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
						// Example: status NONE allows both "download and play" and "download".
						// STREAMING passes this test but is then denied "download and play", so a
						// streaming track offers only a plain download.
						boolean canDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED
											   && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
											   && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
											   && downloadStatus != CacheItem.CacheStatus.PLAYING);
						if (canDownload)
						{
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, Menu.NONE,
									R.string.audio_context_menu_download);
						}
	    			}
					boolean isDownloading = 
								(audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING);
					if (isDownloading) {
						menu.add(13, position, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
	    			
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
					// Streaming is offered unless the track is streaming, downloading, downloaded
					// or playing.
					boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING
										&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
										&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
										&& streamStatus != CacheItem.CacheStatus.PLAYING);
					if (canStream)
					{
						menu.add(14, position, Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					boolean isCurrentTrack = (audioService != null
											&& playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(position));
					// Pause needs the player to be playing this track. Stop needs playing or
					// paused, and rewind additionally a position above 0. For other tracks, rewind
					// appears when the cache holds progress above 0.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// rewind the cached progress
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
	    		} else {
					boolean isCurrentTrack = (audioService != null
											&& playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(position));
					// This branch relies on playlist.playbackState, which mergeWithServicePlaylist
					// copies from the player.
					AudioService.PlaybackState playbackState = playlist.playbackState;
	    			if (!isCurrentTrack
	    					|| playbackState != AudioService.PlaybackState.Playing)
	    			{
	    				menu.add(15, position, Menu.NONE,
								R.string.audio_context_menu_play);
	    			}
	    			if (isCurrentTrack) {
	    				if (playbackState == AudioService.PlaybackState.Playing
	    						|| playbackState == AudioService.PlaybackState.Preparing) {
	    					menu.add(16, position, Menu.NONE,
									R.string.audio_context_menu_pause);
	    				}
	    				if (playbackState != AudioService.PlaybackState.Stopped) {
	    					menu.add(17, position, Menu.NONE,
									R.string.audio_context_menu_stop);
	    				}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
	    			} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// rewind the cached progress
						menu.add(18, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
	    			}
		    		// Delete is offered only when the cache service reports a local file for the
		    		// URI.
		    		if (audioItem != null
		    				&& audioCacheService.hasLocalFile(audioItem.uri))
		    		{
		    			menu.add(19, position, Menu.NONE,
								R.string.audio_context_menu_delete);
		    		}
	    		}
	    	}
			
			// Share is added for every valid position, independent of the cache service.
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}

		}
	}
	
	/**
	 * Decodes the item id as the row position and the group as the action. An id of -1, and any
	 * group without a case, fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int selectedItemIndex = item.getItemId();
		if (selectedItemIndex != -1)
		{
			handled = true;
		    int group = item.getGroupId();
		    Intent intent = null;
		    switch (group) {
			    case 1:
			    	if (ringtoneEnabled) {
			    		// On Android M and later, groups 1 to 3 first need the system
			    		// write-settings permission and then storage permission; the pending code
			    		// and index are kept across that round trip.
			    		if (canWriteSettings()) {
				    		requestStoragePermission(REQUEST_CODE_SET_RINGTONE,
				    				selectedItemIndex);
			    		} else {
			    			requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE,
				    				selectedItemIndex);
			    		}
			    	}
			    	break;
			    case 2:
			    	if (notificationEnabled) {
			    		if (canWriteSettings()) {
				    		requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION,
				    				selectedItemIndex);
			    		} else {
				    		requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION,
				    				selectedItemIndex);
			    		}
			    	}
			    	break;
			    case 3:
			    	if (alarmEnabled) {
			    		if (canWriteSettings()) {
				    		requestStoragePermission(REQUEST_CODE_SET_ALARM,
				    				selectedItemIndex);
			    		} else {
				    		requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM,
				    				selectedItemIndex);
			    		}
			    	}
			    	break;
			    case 4:
			    	if (shareEnabled) {
						AudioItem selectedItem = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(selectedItemIndex);
							if (selectedItem != null) {
								// build "listening to" text for sharing
								String listeningTo = buildListeningToText(selectedItem);
								if (listeningTo.length() == 0) {
									// If the built text is empty, the share falls back to the
									// activity name.
									listeningTo = getString(R.string.listening_to,
											AppUtils.getActivityName(this, listIndex));
								}
								// set up share intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
		        	    		Toast.makeText(this,
				        				R.string.error_could_not_get_selected_item,
				        				Toast.LENGTH_LONG).show();
							}
						} else {
	        	    		Toast.makeText(this,
			        				R.string.error_no_playlist,
			        				Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
		        		}
			    	}
			    	break;
			    case 6:
		        	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							trackInfoItem = audioItem;
			    			showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
		        	}
		        	break;
			    case 11:
			    	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (!audioItem.type
										.isLiveStream())
								{
									// A fresh request code keeps this PendingIntent separate from
									// earlier ones, since PendingIntents that differ only in
									// extras would otherwise be treated as the same.
									int requestCode = RequestCodes.next();
									PendingIntent autoPlayIntent = createPlayPendingIntent(this,
											playlist, selectedItemIndex,
											audioItem.title,
											requestCode);
									if (autoPlayIntent != null) {
										// With the service bound the download is started directly;
										// otherwise the same request goes to the cache service as
										// a DOWNLOAD intent carrying the auto-play PendingIntent.
										if (audioCacheService != null)
										{
											audioCacheService.startDownloadWithAutoplay(
														audioItem.uri,
														false,
														true,
														autoPlayIntent);
										} else {
											intent = new Intent(
													"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
											intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
															true);
											intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
											startService(intent);
										}
										getEventName();
										Analytics.logEvent("Podcast",
												"Play",
												"Podcast24700");
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
			    	}
			    	break;
			    case 12:
			    	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (!audioItem.type
										.isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(
														audioItem.uri,
														false);
									} else {
										// Without a bound service the download is requested by
										// intent, with AUTOPLAY false.
										intent = new Intent(
														"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
												        false);
										startService(intent);
									}
								}
							}
						}
			    	}
			    	break;
			    case 13:
			    	if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
			    	}
			    	break;
			    case 14:
				    // stream
		    		playTrack(selectedItemIndex);
		    		getEventName();
		    		Analytics.logEvent("Podcast",
					  "Play",
					  "Podcast24700");
			    	break;
			    case 15:
			    	// play
		    		playTrack(selectedItemIndex);
		    		getEventName();
		    		Analytics.logEvent("Podcast",
					  "Play",
					  "Podcast24700");
			    	break;
			    case 16:
		    	    // Pause and stop act only when the player holds this playlist and the selected
		    	    // row is its current track. They are sent as service intents using the action
		    	    // strings the service reports.
		    	    if (audioService != null && playlist != null
		    	    		&& playlist.isSamePlaylist(audioService.getPlaylist())) {
		    	    	boolean pauseCurrent = playlist.isCurrentIndex(selectedItemIndex);
		    	    	if (pauseCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(),
											null,
											this,
										    audioService.getClass());
							startService(intent);
				    	}
		    	    }
			    	break;
			    case 17:
		    	    if (audioService != null && playlist != null
		    	    		&& playlist.isSamePlaylist(audioService.getPlaylist())) {
		    	    	boolean stopCurrent = playlist.isCurrentIndex(selectedItemIndex);
		    	    	if (stopCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(),
										    null,
											this,
										    audioService.getClass());
							startService(intent);
		    	    	}
		    		}
			    	break;
			    // Rewind seeks the player to 0 and stores progress 0 when the row is the current
			    // track; otherwise it only resets the cached progress. Because playTrack passes
			    // the cached progress as SEEK_TO, a reset track starts from the beginning next
			    // time.
			    case 18: {
		    		int seekPosition = 0;
		    	    if (audioService != null && playlist != null) {
		    	    	boolean restartCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
		    	    			&& playlist.isCurrentIndex(selectedItemIndex);
		    	    	if (restartCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
			    			audioService.seekTo(seekPosition);
			    			// write progress to cache
			    			if (audioCacheService != null) {
			    				audioCacheService.setProgress(playlist.getUri(selectedItemIndex),
			    						seekPosition);
			    			}
			   				restartCurrent = true;
		    	    	} else {
		    	    		// reset the cached progress
		    	    		if (audioCacheService != null)
		    	    		{
		    					audioCacheService.setProgress(playlist.getUri(selectedItemIndex),
		    							seekPosition);
		    	    			restartCurrent = true;
		    	    		}
		    	    	}
		    			if (restartCurrent) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
		    			}
		    		}
			    	break;
			    }
			    case 19:
		        	if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemIndex);
						if (audioItem != null) {
							// Deletes through the bound service, or by a DELETE intent otherwise;
							// the cache service's DELETED broadcast then shows the toast.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
		        	}
			    	break;
		    	default:
		    			handled = false;
		    			break;
				}
		    if (!handled) {
		    	handled = super.onContextItemSelected(item);
		    }
		} else {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}
	
	/**
	 * Builds "Podcast_event" and lower-cases it, giving "podcast_event".
	 */
	private static String getEventName() {
		StringBuilder buff = new StringBuilder();
		buff.append("Podcast");
		buff.append("_event");
		return (buff.toString().toLowerCase());	
	}

	/**
	 * Builds the share sentence for one item. With a title, any album, artist and date are added
	 * in brackets, then a space and the URI. Without a title the URI alone is used. The result is
	 * wrapped in the listening_to string. Example: title "Sermon", artist "Choir", no album or
	 * date gives "Sermon (Choir) " followed by the URI.
	 */
	private String buildListeningToText(AudioItem selectedItem) {
		String listeningTo = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// we have some other details
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							// The date text is parsed by DateParser and shown as an abbreviated
							// date in the device's format.
							Date date = DateParser.parse(year);
							details += ", " +
									   DateUtils.formatDateTime(Podcast24700.this,
											   date.getTime(),
											   DateUtils.FORMAT_SHOW_DATE |
											   DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							details += artist;
							if (hasYear) {
								Date date = DateParser.parse(year);
								details += ", " +
										   DateUtils.formatDateTime(Podcast24700.this,
												   date.getTime(),
												   DateUtils.FORMAT_SHOW_DATE |
												   DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								Date date = DateParser.parse(year);
								details += 
										   DateUtils.formatDateTime(Podcast24700.this,
												   date.getTime(),
												   DateUtils.FORMAT_SHOW_DATE |
												   DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					details += ")";
					title = details;
				}
				// The title is non-empty at this point, so a space always separates it from the
				// URI.
				if (title.length() > 0) {
					listeningTo += title + " ";
				} else {
					listeningTo += title;
				}
				listeningTo += selectedItem.uri;
			} else {
				String name = selectedItem.uri;
				if (name != null && name.length() > 0) {
					listeningTo = selectedItem.uri;
				}
			}
		}
		listeningTo = getString(R.string.listening_to,
				listeningTo);
		return (listeningTo);
	}

	/**
	 * Inflates the menu, pins or removes the share action, and keeps the refresh item only while
	 * refreshNeeded. refreshMenuItem must be set before startRefreshAnimation, which needs the
	 * item to expand its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    if (showShareAction)
	    {
	    	MenuItem item = menu.findItem(
				      R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    	if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    } else {
	    	menu.removeItem(
				      R.id.share);
	    }
	    
	    if (refreshNeeded) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
	    } else {
    		refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return (super.createOptionsMenu(inflater, menu));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	Intent intent = null;
    	switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
    			if (intent != null) {
    				startActivity(intent);
    				handled = true;
    			}
				break;
			// The scroll position is saved before expanding so that setupAdapter can restore it
			// once the new list arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				Analytics.logEvent("Podcast",
						  "Refresh",
						  "Podcast24700");
				break;
			case R.id.goto_current_track:
	    	    if (playlist != null && audioService != null) {
	    	    	boolean gotoCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
	    	    	int selectedItemIndex = playlist.getCurrentIndex();
	    	    	if (gotoCurrent && selectedItemIndex != -1) {
		    		    // Opens the episode screen at the player's current index; the playlist is
		    		    // handed over through the manager's static setter, not through the intent.
		    		    intent = new Intent(Podcast24700.this, Podcast24700_Episode.class);
		    		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		    intent.putExtra("TRACK_INDEX",
		    		    		selectedItemIndex);
		    		    // cache playlist for Podcast24700_Episode activity to pick up
						Podcast24700_PlaylistManager.setCurrentPlaylist(playlist);
	    	    	}
	    		}
	    	    if (intent != null) {
	    	    	startActivity(intent);
	    	    } else {
	    	    	// Shown when the player is not on this playlist or has no current index.
	    	    	Toast.makeText(this,
	    	    			R.string.no_current_track,
	    	    			Toast.LENGTH_LONG).show();
	    	    }
	    	    handled = true;
				break;
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					// Passing no message means the menu choice shows no toast, unlike the repeat
					// indicator button.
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
		    	intent = null;
	    	    if (audioService != null) {
	    	    	intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
	    	    	if (intent != null) {
			    		startService(intent);
	    		    }
	    		}
		    	intent = null;
	    	    handled = true;
				break;
			// Shares the player's now-playing text plus its current URI while the service is
			// active, and otherwise text built from the playlist's current item. If both give
			// nothing, the activity name is used.
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService
							.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to,
								nowPlayingText);
					}
					AudioItem playing = audioService.getCurrentItem();
					if (playing != null) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += playing.uri;
					}
				} else {
					if (playlist != null
						&& playlist.getCurrentIndex() != -1)
					{
						// get current track from playlist
						listeningTo = buildListeningToText(playlist.getCurrentItem());
					}
				}
				
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to,
							AppUtils.getActivityName(this, listIndex));
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
			    handled = true;
				break;
			default:
				break;
		}
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
    	return (handled);
	}

	/**
	 * The goto-current-track item is visible only when the player holds this playlist and that
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(
			      R.id.goto_current_track);
		if (gotoItem != null) {
		    boolean gotoCurrent = false;
		    if (playlist != null && audioService != null) {
		    	gotoCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
		    	int selectedItemIndex = playlist.getCurrentIndex();
		    	if (gotoCurrent && selectedItemIndex != -1) {
		    		gotoCurrent = true;
		    	} else {
		    		gotoCurrent = false;
		    	}
		    }
		    gotoItem.setVisible(gotoCurrent);
		}
    	return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * True whenever the player holds this playlist, whatever its play state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && 
				playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist()));
	}
	
	/**
	 * Returns SEQUENTIAL; the fallbacks below run only when the starting value is null.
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
		return (shuffleMode);
	}

	/**
	 * Applies the repeat mode to the player and the playlist and stores its name under REPEAT_MODE
	 * with a synchronous commit. One Toast is reused, so quick taps replace its text instead of
	 * stacking.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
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
	 * Creates the adapter on first use, or gives the existing one the new playlist and the live
	 * cache, then restores the scroll. It then plays a pending auto-play or refresh track, but
	 * only when the player is stopped, or paused on another playlist. Example: autoPlayTrack 3
	 * while the player is paused on this playlist plays nothing and still resets autoPlayTrack to
	 * -1.
	 */
	private void setupAdapter() {
		
		if (recyclerView == null) {
			return;
		}
		
		// set up list adapter to manage the rows
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					  					  this,
					  					  this,
					  					  this,
					  					  playlist,
					  					  audioCacheService,
					  					  R.layout.podcast_list_row_podcast24700));
		} else {
			// update adapter's playlist preserving cache source
			RecyclerView.Adapter paradapter = recyclerView.getAdapter();
			if (paradapter != null) {
				((PlaylistAdapter)paradapter).setPlaylist(playlist);
    			if (audioCacheService != null) {
    				((PlaylistAdapter)paradapter).setCache(audioCacheService);
    			}
			}
		}
		
		restoreScrollPosition();
		
		// start a pending auto play or refresh play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
    			boolean isCurrentPlaylist = playlist
    					.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped()
    					|| (audioService.isPaused() && !isCurrentPlaylist))
    			{
    				playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
		   			// With no pending work the method returns before refreshPending is touched.
		   			return;
		    	}
	    		boolean isCurrentPlaylist = playlist
	    				.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
    		refreshPending = false;
		}	
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is, together with the playlist's state
	 * name and current index, in this activity's private preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Scrolls to the saved row, or to 0 when nothing has been saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Builds an empty base playlist with the same settings as the fixed-list path in onCreate and
	 * hands it to the manager through the static setter. It then asks the manager to expand it
	 * from the resource arrays and to save it afterwards, and shows the refresh animation until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Podcast24700_PlaylistManager.class);
		if (intent != null) {
			Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
			expander.path = "Podcast24700/podcast_playlist_407387_214224_24700";
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700_Episode";
			// hand the base playlist to the manager for expanding
			Podcast24700_PlaylistManager.setCurrentPlaylist(expander.build());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast24700_track_files);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast24700_track_titles);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast24700_track_descriptions);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast24700_track_types);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
					"Podcast24700_playlist.json");
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			startRefreshAnimation();
		}
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the static AdGate allows them for this activity.
		return (adHelper.isAllowed(this,
				"none"));
	}

	/**
	 * Handles the transport buttons. Play gives the service this playlist and its current index;
	 * pause and stop use the service's own actions; previous and next go through the service only
	 * when it holds this playlist, and otherwise move the local index. The repeat button cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = null;
		if (view == null) return;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

	    		    intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
	    		    // The index sent is the playlist's current index, which may be -1 where the
	    		    // playlist has none; 0 is used only when there is no playlist.
	    		    int currentIndex = 0;
	    		    if (playlist != null) {
	    		    	currentIndex = playlist.getCurrentIndex();
	    		    }
	    		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
	    				    currentIndex);
	    		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
					   2);
	    		    startService(intent);
	    		    getEventName();
		    		Analytics.logEvent("Podcast",
						  "Play",
						  "Podcast24700");
				}			
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());				
					if (intent != null) {
						startService(intent);
					}
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
					if (intent != null) {
						startService(intent);
					}
				}
				break;
			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass());
					if (intent != null) {
						startService(intent);
					}
				} else {
					// When the player is on another list, only this list's current index moves,
					// and the rows are redrawn to show it.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
					if (intent != null) {
						startService(intent);
					}
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
		}
	}
	
	/**
	 * Records the first argument, not the value, whenever it is not -1.
	 */
	@Override
	protected final void onPositionChanged(int property, int value) {
		if (property != -1) {
			lastProgress = property;
		}
	}
	
	/**
	 * Opens the episode screen for the tapped row, possibly behind an interstitial ad; negative
	 * positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
	    Intent intent = new Intent(
	    		Podcast24700.this, Podcast24700_Episode.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("TRACK_INDEX",
	    		position);
	    // cache playlist for Podcast24700_Episode activity to pick up
	    Podcast24700_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Before Android M no system permission is needed, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT
			>= Build.VERSION_CODES.M) {
			// check system level write settings permission
			if (!Settings.System.canWrite(this)) {
				canWriteSettings = false;
			}
		}
		return (canWriteSettings);
	}

	// request and track held while permission is being asked for
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Stores the action and row first. If storage permission is held, the sound is set at once and
	 * the pending values are cleared. Otherwise the permission is requested, after an explanation
	 * dialog when the system advises one, and onRequestPermissionsResult finishes the job using
	 * pendingTrackIndex.
	 */
	private void requestStoragePermission(final int requestCode,
			final int selectedItemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedItemIndex;
		boolean hasPermission = (ContextCompat
								.checkSelfPermission(Podcast24700.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
						   == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			// ask user to grant permission
			boolean shouldExplain = ActivityCompat
							.shouldShowRequestPermissionRationale(Podcast24700.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplain) {
				// explain to user why they should grant it
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast24700.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// ignore request
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// cancelled
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// request permission from user now
				ActivityCompat.requestPermissions(Podcast24700.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// have the permission, do the deed
			switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setAsSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setAsSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setAsSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult checks again when the user returns.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int selectedItemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedItemIndex;
		// explain to user why they should grant it
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// ignore request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancelled
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code 50 matches the startActivityForResult call above. If the permission is now
		// granted and a request is still pending, the storage permission step continues with the
		// stored values.
		if (requestCode == 50) {
			// raise storage permission request if necessary
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// assume permission was denied
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True when there is no telephony manager or the phone type is not NONE, so any radio type
	 * counts as a phone.
	 */
	private boolean isGsmPhone() {
		TelephonyManager tm = (TelephonyManager)Podcast24700.this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Checks external storage, a valid row, that the item is not a live stream, and for ringtones
	 * that the device has a phone. It then sends the item, the playlist folder and the sound type
	 * to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsSound(int selectedItemIndex, int type) {
		
		if (isExternalStorageMounted()) {
				
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(selectedItemIndex))
				{
					audioItem = playlist.getItem(selectedItemIndex);
				}
				if (audioItem != null) {
					// live streams cannot be set as sounds
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Podcast24700.this,
									getString(R.string.unable_to_set_live_stream,
											getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
						return;
					}
					// only set ringtones on devices with a phone
					if (!isGsmPhone()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Podcast24700.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Podcast24700.this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					// error retrieving audio item
					Toast.makeText(Podcast24700.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast24700.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast24700.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();	
		}
	}

	/**
	 * An empty grant array means the request was cancelled. The pending values are cleared in
	 * every branch, including the codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	    case REQUEST_CODE_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		    {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
	    	break;
	    case REQUEST_CODE_SET_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		    {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
	    	break;
	    case REQUEST_CODE_SET_ALARM:
			// If request is cancelled, the result arrays are empty.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		    {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
	    	break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
	    
	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; the
	 * callers pass only these three.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
	        throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(resId));
	}
	
	/**
	 * Asks the manager to write Podcast24700_playlist.json; the playlist is handed over through
	 * the static setter before the service starts.
	 */
	private void savePlaylist() {
			Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.action.SAVE", null,
								  this, Podcast24700_PlaylistManager.class);
			if (i != null) {
				i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
						   "Podcast24700_playlist.json");
				Podcast24700_PlaylistManager.setCurrentPlaylist(playlist);
				this.startService(i);
			}
	}

    /**
     * For an expandable list, resets ads and reads the manager's last status: EXPANDED triggers a
     * new expand, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24700_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setNegativeButton(android.R.string.cancel, buttonListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
	}
	
	/**
	 * May be called from a lookup callback. It clears the task state at once and posts the dialog
	 * work to the main thread. A stream song title is appended after two line separators. The
	 * shoutcast text lists the online state, current and unique listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String div = System.getProperty("line.separator");
					// The comparison is by reference against the shared empty instance, so only
					// that instance counts as no data.
					if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
						if (trackInfo2.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + div + div +
									    trackInfo2.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = (trackInfo2.online != 0) ? getString(R.string.metadata_status_online) :
							                                       getString(R.string.metadata_status_offline);
						trackInfoShoutcast += div +
									          getString(R.string.metadata_current_listeners,
									        		  trackInfo2.currentListeners,
									        		  trackInfo2.uniqueListeners);
						trackInfoShoutcast += div + getString(R.string.metadata_peak_listeners,
								trackInfo2.peakListeners);
						trackInfoShoutcast += div + getString(R.string.metadata_max_listeners,
								trackInfo2.maxListeners);
						trackInfoShoutcast += div + getString(R.string.metadata_bitrate,
								trackInfo2.bitrate);
					} else {
						// no shoutcast details
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					// display the result
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String urlForLogging) {
		return (urlForLogging != null
				&& !urlForLogging.equals(lastBadHtml));
	}

	/**
	 * Wraps the play intent in a service PendingIntent under the caller's request code, with flags
	 * 0.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
			Playlist playlist, int index,
			String subText, int requestCode) {
        return (PendingIntent.getService(context, requestCode, createPlayIntent(context,
        		playlist, index, subText),
        		0));
	}
    
    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id,
     * manager action prefix and an optional title. It also attaches a PendingIntent that loads
     * Podcast24700_playlist.json, under its own fresh request code.
     */
    private static Intent createPlayIntent(Context context,
    		Playlist playlist, int index, String subText) {
	    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
	       	   null,
	       	   context,
	       	   AudioService.class);
	    intent.putExtra(
	    		"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
		        index);
	    intent.putExtra(
	    		"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
		        2);
	    if (playlist != null) {
	    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
	    			playlist.id);
	    }
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
	    		Podcast24700_PlaylistManager.getActionPrefix());
	    if (subText != null && ! subText.isEmpty()) {
	    	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", subText);
	    }
	    // lets the service load the playlist if it has none
	    Intent loadIntent = Podcast24700_PlaylistManager.createLoadIntent(context,
	    		"Podcast24700_playlist.json");
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
	    		PendingIntent.getService(
	    				context, RequestCodes.next(),
	    				loadIntent,
	    					0));
	    return (intent);
    }

	/**
	 * Sets the current index first, so that the adapter and the service both see the chosen track.
	 * It then gives the service the playlist and sends PLAY with a SEEK_TO from the cached
	 * progress. For example, stored progress 125000 is sent as SEEK_TO 125000; progress 0 is sent
	 * too, because the test is >= 0.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
	
			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
    			    index);
			if (audioCacheService != null) {
				int progress = audioCacheService
					.getProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
						progress);
				}
			}
			startService(intent); 
			
        	trackTitleView = null;

			// Binding after the start lets audioConnection deliver the service when the activity
			// was not yet bound.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
			}
		}
	}

	// merge the service's current track into the new playlist and hand it to the service
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist no longer matches the activity's old one but is the same as
		// the new one, its current track is found again in the new list, first by item and then by
		// URI. Example: the service is on index 4, but an episode was added at the top, so that
		// item is now at index 5 and index 5 becomes current. A different playlist makes the
		// method return without changing the service.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = svcPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
						!AudioItem.areSame(newPlaylist.getItem(currentTrackIndex),
								audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							// not found, try the track URI
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied onto the new list whenever the service has a
				// playlist, so the context menu reads it from playlist.playbackState.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Records whether the menu item was missing, so that onCreateOptionsMenu can start the
	 * animation once the item exists.
	 */
	private void startRefreshAnimation() {
		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	/**
	 * Collapses the refresh action view when the item exists and always clears the deferred
	 * request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores the text so that onSaveInstanceState keeps it, and writes it to the track title view,
	 * looking the view up when needed.
	 */
	private void showStatusText(String statusText) {
		this.statusText = statusText;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(statusText);
    	}
	}

	/**
	 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity
	 * is started.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast unless the player holds this playlist. A state change redraws the
	 * rows, a position change moves the seek bar and the time label, and an error message is shown
	 * in the track title view.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying() == false) return;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra(
						 "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra(
						   "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						   0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
	            if (seekBar != null) {
		            // A broadcast without a position moves the bar to 0.
		            int seekPosition = intent.getIntExtra(
		              		 "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
		              		 0);
		    		seekBar.setProgress(seekPosition);
	        		if (currentTimeView == null) {
	        			currentTimeView = (TextView) findViewById(R.id.time_current);
	        		}
	        		if (currentTimeView != null) {
	        			currentTimeView.setText(TimeFormatter.format(seekPosition));
	        		}
	            }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with repeat OFF and
	 * the shuffle mode from getShuffleMode, merge it with the player and rebuild the adapter; only
	 * the load also saves it. PLAYLIST_NOT_LOADED falls back to expanding, and ERROR_EXPANDING
	 * stops the animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// get playlist from manager
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					// Computed against the old playlist before it is replaced; a player with no
					// playlist counts as current, so it is given the new list.
					isCurrentPlaylist = audioService.getPlaylist() == null
										|| audioService
										   .getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24700_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update playlist
					mergeWithServicePlaylist(playlist);

					// set up adapter which will now reference the new playlist
					setupAdapter();
	
					// A freshly loaded list is written back through the manager, which stores it
					// as Podcast24700_playlist.json.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}				

					supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist loader failed - rebuild it
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a load: false without a bound player, true when the player has
				// no playlist or the same one.
				boolean isCurrentPlaylist = audioService != null
											&& (audioService.getPlaylist() == null
											|| audioService
											   .getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24700_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update playlist
					mergeWithServicePlaylist(playlist);

					// set up adapter which will now reference the new playlist
					setupAdapter();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}				

					supportInvalidateOptionsMenu();
				}
				
				// stop any running "refresh" action
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
												.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING    :
						stopRefreshAnimation();
						break;
					default                 :
						break;
					}
				}
			}
		}
	}
}
