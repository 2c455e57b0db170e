/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. The activity binds to an audio service and an audio cache service in
 * onStart and unbinds in onStop. It listens for local broadcasts from the player, the downloader
 * and the cache, and each handler acts only when the broadcast's file or track matches the episode
 * on screen. showTrack fills the header views, then loads saved progress from the cache and the
 * live state from the player; refreshPlaybackUi and a one-second progressUpdater keep the seek bar
 * in step while audio plays. The shown trackIndex is the shared key, compared throughout with the
 * service's track index and the playlist's current index.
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
 * Service references, receivers, the cached status text and the cached seek bar exist only between
 * onStart and onStop, so every method that uses them checks for null first.
 */
public class Podcast39670_Episode extends AndromoActivity
{	
	/**
	 * Set once in the static block. When false, onPrepareOptionsMenu hides the download, cancel
	 * and delete items, and the context menu leaves out the two download entries.
	 */
	private final static boolean		downloadsEnabled;
	
	/**
	 * Shared by all instances; shouldShowAds asks it, with the key "none", whether ads may appear.
	 */
	private static AdGate		licenseGate;
	
	static
	{	
		downloadsEnabled = true;
		
		licenseGate = new AdGate();
	}

	/**
	 * True only after onServiceConnected has obtained a live service reference;
	 * onServiceDisconnected and onStop set it back to false.
	 */
	private boolean									audioConnected;
	/**
	 * Set before each bindService call so that onStart does not bind again while a bind is still
	 * pending; only onStop clears it.
	 */
	private boolean									serviceBindRequested;
	private AudioService							audioService;
	/**
	 * Reconciles this screen's playlist with whatever the audio service already holds, then
	 * updates the seek bar, buttons and menu.
	 */
	private ServiceConnection						audioConnection	= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder	binder   	= (ServiceBinder)service;
			// serviceRef.get() may give null; the next line then returns early and leaves
			// audioConnected false.
			audioService   				= (AudioService)binder.serviceRef.get();
			
			if (audioService == null) return;
			
		    audioConnected		        = true;
		    
		    // Runs before the playlist reconciliation, so it uses the service's playlist as it was
		    // at bind time.
		    refreshPlaybackUi();
		    
			// Three cases. If the service has no playlist, it receives ours. If it holds the same
			// playlist, we adopt its instance so the current index and state are shared. If it
			// holds another playlist, ours replaces it only when that playlist is not preparing,
			// playing or paused, so other active playback is not cut off.
			if (playlist != null)
            {
				final Playlist newPlaylist	= audioService.getPlaylist();
				
				if ((newPlaylist == null) || (newPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(newPlaylist)) playlist	= newPlaylist;
				else if ((newPlaylist.playbackState != PlaybackState.Preparing) && (newPlaylist.playbackState != PlaybackState.Playing) &&
						 (newPlaylist.playbackState != PlaybackState.Paused))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
        	    
				// Rebuilds the options menu so the "go to current track" item reflects the newly
				// bound service.
				supportInvalidateOptionsMenu();
           
        	    // When the service is paused on the track shown here, the blink timer is stopped
        	    // so the time text no longer toggles.
        	    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
        	    	(audioService.state == PlaybackState.Paused))
        	    {
        	    	AudioItem item	= playlist.getCurrentItem();
        	    	
	        	    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) stopBlinking();
        	    }
            }
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist only for
				// player type 2 and only when the playlist's activityClassName equals this class
				// name or its ownerName occurs within it. It then shows the service's current
				// track.
				final Playlist newPlaylist	= audioService.getPlaylist();
				
				if ((newPlaylist != null) && (newPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String name		  = Podcast39670_Episode.this.getClass().getName();
    				
					if (name.equals(newPlaylist.activityClassName) || name.contains(newPlaylist.ownerName) )
					{
						playlist	= newPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only the flag and the reference are cleared here; serviceBindRequested keeps its value
		// until onStop.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		    audioConnected		= false;
		    audioService		= null;
		}
	};

	/**
	 * Same connect/request pair as the audio flags, but for the cache service. Here cacheConnected
	 * becomes true even when the binder's reference is null.
	 */
	private boolean									cacheConnected;
	private boolean									cacheBindRequested;
	private AudioCacheService						audioCache;
	/**
	 * On connect, the shared cache file is selected and the per-podcast cache file is merged into
	 * it before any status or progress for the shown track is read.
	 */
	private ServiceConnection						cacheConnection	= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder	binder   	= (ServiceBinder)service;
			audioCache   				= (AudioCacheService)binder.serviceRef.get();
		    cacheConnected		        = true;
		    
		    if (audioCache != null)
		    {
		    	audioCache.selectCache("audio_cache.dat");
		    	audioCache.loadAndMerge("Podcast39670_cache.dat");
		        
		        if (playlist != null)
		        {
		        	final AudioItem item	= playlist.getItem(trackIndex);
		        	
		        	if (item != null)
		        	{
		        		updateCacheStatus(item.uri);
		        		
		        		// Saved progress is skipped when the player is already on this exact track
		        		// of this playlist, because the live position from the service is more
		        		// current than the stored one.
		        		boolean haveAlreadyUpdatedProgress	= (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
		        		if (!haveAlreadyUpdatedProgress) updateProgressFromCache(item.uri);
		        	}
		        	
		        	// The menu items may already exist, so their visibility is recomputed now that
		        	// cache status is available.
		        	updateDownloadMenuItems();
		        }
		    }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		    cacheConnected	= false;
		    audioCache		= null;
		}
	};
	
	/**
	 * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
	 * the current-time text.
	 */
	private boolean									titleVisible;
	/**
	 * Last background colour received in applyThemeColors; -1 there leaves it unchanged.
	 */
	private int										backgroundColor;
	
	private LocalBroadcastManager					broadcastManager;
	private AudioServiceReceiver					audioReceiver;
	private FileDownloaderReceiver					downloaderReceiver;
	private AudioCacheServiceReceiver				cacheReceiver;
	
	private Playlist								playlist;
	/**
	 * Index of this podcast among the app's activities, resolved once in onCreate and used in
	 * showTrack to name the analytics category; -1 until then.
	 */
	int												prefsId		= -1;
	/**
	 * Index of the episode on screen, or -1 when none is shown. showTrack sets it only when the
	 * playlist has an item at the requested index, and state restore sets it directly.
	 */
	private int										trackIndex	= -1;
	
	/**
	 * The four menu references stay null until onCreateOptionsMenu runs, so every visibility
	 * update checks them first.
	 */
	private MenuItem								gotoTrackItem;
	private MenuItem								downloadItem;
	private MenuItem								cancelDownloadItem;
	private MenuItem								deleteItem;
	private ProgressBar								downloadProgress;
	private SeekBar									seekBar;
	
	/**
	 * When true, the share item is pinned to the action bar with its icon; when false, it is
	 * removed from the menu.
	 */
	private boolean									shareEnabled		= true;
	
	private TextView								currentTimeText;
	private TextView								totalTimeText;
	
	/**
	 * Decides what Play does for a downloadable episode that is not stored yet: STREAM plays it
	 * from the network, while other modes start a download. onStart reloads it from preferences.
	 */
	private PlayMode								playMode			= PlayMode.STREAM;
	private ImageButton								playButton;
	private ImageButton								pauseButton;
	private View									buttonsView;
	private TextView								statusText;
	/**
	 * Created with the activity, so delayed runnables such as the status restore after a delete
	 * run on the UI thread.
	 */
	private final Handler							handler				= new Handler();
	
	/**
	 * Colour used for the play and pause icons and the header texts; replaced by applyTintColor.
	 */
	private int										tintColor			= 0xDFFFFFFF;
	
	private PlayClickListener						playClickListener	= new PlayClickListener();
	private PauseClickListener						pauseClickListener	= new PauseClickListener();

	// Toggles the current time text on and off.
	private BlinkTimer								blinkTimer			= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeText is filled lazily by setCurrentTimeText and startBlinking, so ticks
			// before that lookup do nothing.
			if (currentTimeText != null)
    		{
    			// The view is shown when the flag is true and hidden when it is false, and the
    			// flag then flips, so successive ticks alternate the text on and off.
    			currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
    			titleVisible	= !titleVisible;	
    		}
		}
	});

	/**
	 * Prefers the cache's status over the caller's fallback whenever the cache knows the file. For
	 * example, a stored episode that starts playing reports DOWNLOADED rather than PLAYING; with
	 * no cache, or status NONE, the fallback is used.
	 */
	private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallback)
	{
		CacheStatus	status	= CacheStatus.NONE;
		
		if (audioCache != null)	status	= audioCache.getStatus(fileUri);
		
		if (status != CacheStatus.NONE) return status;
		
		return fallback;
	}

	/**
	 * An argument of -1 means "use the toolbar theme's text colour". If the theme attribute
	 * resolves to 0, tintColor keeps its earlier value and is applied anyway.
	 */
	private void applyTintColor(int newTintColor)
	{	
		if (newTintColor == -1)
		{
			final int themeId	= ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		
			if (themeId != 0)
			{
				newTintColor		= ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor			= newTintColor;
			}
		}
		else tintColor = newTintColor;
		
		ImageView iv	= (ImageView)findViewById(R.id.play);
		
		if (iv != null)
		{
			// SRC_IN keeps each icon's alpha shape and replaces its colour with the tint.
			iv.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
		}
		
		iv	= (ImageView)findViewById(R.id.pause);
		
		if (iv != null)
		{
			iv.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
		}
		
		// The three time and status texts and the track and date lines all share the tint with the
		// icons.
		TextView tv	= (TextView)findViewById(R.id.time_current);
		
		if (tv != null)
		{
			tv.setTextColor(tintColor);
		}
		
		tv			= (TextView)findViewById(R.id.status_text);
		
		if (tv != null)
		{
			tv.setTextColor(tintColor);
		}
		
		tv											= (TextView)findViewById(R.id.time_total);
		
		if (tv != null)
		{
			tv.setTextColor(tintColor);
		}
		
		tv											= (TextView)findViewById(R.id.track_text);
		
		if (tv != null)
		{
			tv.setTextColor(tintColor);
		}
		
		tv											= (TextView)findViewById(R.id.date_text);
		
		if (tv != null)
		{
			tv.setTextColor(tintColor);
		}
	}
	
	/**
	 * Plays in the mode from preferences and logs an analytics event on every click, even when
	 * playEpisode found nothing to play.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{	
			playEpisode(playMode);
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39670");
		}
	}
	
	/**
	 * Forwards to pausePlayback, which does nothing unless the service is on this exact track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
		
	public Podcast39670_Episode()
	{
	}

	/**
	 * startService keeps the audio service running apart from this activity's binding. Without a
	 * connection, a bind is requested and onServiceConnected will refresh the UI. With one already
	 * in place, no connect callback will come, so the UI is refreshed here.
	 */
	private void startAudioIntent(final Intent intent)
	{
		startService(intent);
		
		if (!audioConnected)
		{
			serviceBindRequested = true;

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}			
	}
	
	/**
	 * Does nothing unless the playlist has an item at trackIndex. Directly playable items are sent
	 * straight to the player; downloadable items are played from a stored file, streamed, or
	 * downloaded, depending on cache state and mode.
	 */
	private void playEpisode(PlayMode mode)
	{   
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// Hands this playlist to the service before the PLAY intent, so the intent's
			// TRACK_INDEX indexes into the list shown here.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
		        audioService.setActive(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{		
				// Local files, assets and live streams need no cache lookup and always go straight
				// to the player.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
				{
					final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The start offset is the seek bar's current value, so a position dragged to
					// or restored from the cache is where playback starts. Saving it to the cache
					// keeps it across screens.
					final int	seekTo	= getSeekProgress();
					
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCache != null) audioCache.setProgress(item.uri, seekTo);
				    
					setCacheStatusText(CacheStatus.PLAYING);
					
					startAudioIntent(intent);
				}
				else if (item.isDownloadable())
				{
					// Each downloadable branch needs the bound cache; without it only an error
					// toast is shown.
					if (audioCache != null)
					{
						if (audioCache.hasLocalFile(item.uri))
						{
							final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							final int	seekTo	= getSeekProgress();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.uri, seekTo);
						    
							// The label reads STREAMING when the service is already streaming this
							// same file, and PLAYING otherwise.
							setCacheStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							
							startAudioIntent(intent);
						}
						else if (mode == PlayMode.STREAM)
						{
							final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							final int	seekTo	= getSeekProgress();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.uri, seekTo);
							
							setCacheStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlaying() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							
							startAudioIntent(intent);
						}
						else if (canDownload(item.uri))
						{
							final String fileUri	= item.uri;
							if ((fileUri != null) && (fileUri.length() > 0))
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									// The seek position is saved before the download, so later
									// playback of the stored file resumes from it.
									audioCache.setProgress(item.uri, getSeekProgress());
							
									// A false return from startDownload is reported as a toast; no
									// status text changes.
									if (!audioCache.startDownload(fileUri,true)) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}	
					}
					else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Blocks a new download while one is queued or running, once the file is stored, and while it
	 * plays. Statuses such as NONE, CANCELLED and ERROR allow a download; no cache means no
	 * download.
	 */
	private boolean canDownload(String fileUri)
	{
		if (audioCache == null) return false;
		
		CacheStatus status = audioCache.getStatus(fileUri);
		
		return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
				&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
	}
	
	private boolean isDownloading(String fileUri)
	{	
		if (audioCache == null) return false;
		
		return audioCache.getStatus(fileUri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Used for the cancel entries, which stay useful while the file waits in the queue as well as
	 * while it downloads.
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{		
		if (audioCache == null) return false;
		
		CacheStatus status = audioCache.getStatus(fileUri);
		
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Null or empty names never match, so a broadcast with no file cannot act on this screen, even
	 * though getCurrentFileUri gives an empty string when no track is shown.
	 */
	private boolean isCurrentFile(String fileUri)
	{		
		return (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
	}
	
	/**
	 * Gives "" when there is no playlist or no item at trackIndex, for example before any track
	 * has been shown (-1).
	 */
	private String getCurrentFileUri()
	{	
		String fileUri	= "";
		
		if (playlist != null)
		{
			AudioItem item	= playlist.getItem(trackIndex);
			
			if (item != null)
			{
				fileUri		= item.uri;
			}
		}
		
		return fileUri;
	}
	
	/**
	 * Compares against the playlist's own current index, not the service's trackIndex as
	 * isServicePlayingTrack does.
	 */
	private boolean isOnCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isServicePlayingTrack()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}
	
	/**
	 * getSeekBar fills the seekBar field as a side effect, which is why the field is read directly
	 * after the check; with no seek bar, 0 is returned.
	 */
	private int getSeekProgress()
	{	
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache is
	 * marked PAUSED before the PAUSE intent so status listeners see the new state.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)))
		{
			if (audioCache != null) audioCache.setStatus(getCurrentFileUri(),CacheStatus.PAUSED);
			
			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			
			startService(intent);
		}
	}
	
	private void setStatusText(String text)
	{	
		if (statusText == null)	statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)	statusText.setText(text);
	}
	
	private CacheStatus getCacheStatus(String fileUri)
	{
		return (audioCache != null) ? audioCache.getStatus(fileUri) : CacheStatus.NONE;
	}
	
	/**
	 * STOPPED and READY show an empty line; every other status shows its own label.
	 */
	private void setCacheStatusText(CacheStatus status)
	{	
		if (statusText == null)	statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) statusText.setText("");
			else																  statusText.setText(status.getLabel(this));
		}
	}
	
	private void hideDownloadProgress()
	{	
		// Looked up lazily because onCreate never stores it; later calls reuse the field.
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	private void setCurrentTimeText(String currentText)
	{	
		if (currentTimeText == null)	currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)	currentTimeText.setText(currentText);
	}

	private void setTotalTimeText(String totalText)
	{	
		if (totalTimeText == null)	totalTimeText = (TextView)findViewById(R.id.time_total);
				
		if (totalTimeText != null)	totalTimeText.setText(totalText);
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
	
		return seekBar;
	}
	
    /**
     * The menu passed in may already hold an id, for example from the superclass, so an item is
     * added only once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, final int itemId, final int titleResId)
    {
    	if (menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
    }
	
	private boolean isServicePlayingTrackAndPlaying()
	{
		// The short-circuit guarantees audioService is non-null before isPlaying is called.
		return isServicePlayingTrack() && audioService.isPlaying();
	}
	
	private boolean isServicePlayingTrackAndPlayingOrPaused()
	{
		return isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused());
	}

	/**
	 * Mirrors the cache service's events onto the status line and the download menu items. Every
	 * branch ignores events for files other than the one shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both a finished download and a file found already stored lead to the same screen
				// update.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					setCacheStatusText(CacheStatus.DOWNLOADED);
					
					// With the service on this track, the live position is stored together with DOWNLOADED.
					// Without one, seekPos stays -1 and only the status changes, so the saved
					// progress is kept.
					if ((fromUri != null) && (audioCache != null) && (playlist != null))
					{
						int seekPos = -1;
						
						if (isServicePlayingTrack()) seekPos = audioService.getPosition();
						if (seekPos != -1) audioCache.setProgressWithStatus(fromUri, seekPos, CacheStatus.DOWNLOADED);
						else			   audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}	
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri())) updateDownloadMenuItems();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				// Shows a "deleted" message now and, 4.5 seconds later, puts back the label that
				// matches the current player or cache state.
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Fields are read when the runnable runs; if onStop has cleared
								// both services in between, no label is set and
								// updateDownloadMenuItems hides all three download items.
								if (audioService != null)
								{
									if (audioService.isPlaying())	 setCacheStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())setCacheStatusText(CacheStatus.PAUSED);
									else if (audioCache != null)	 setCacheStatusText(audioCache.getStatus(getCurrentFileUri()));
								}
								else if (audioCache != null) setCacheStatusText(audioCache.getStatus(getCurrentFileUri()));
								
								updateDownloadMenuItems();
							}
							
						}, 4500);
					}
					
					// The toast appears right away, while the status line is restored only after
					// the delay.
					Toast.makeText(Podcast39670_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					setCacheStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					// A non-empty error message from the service is shown formatted with
					// error_message; otherwise the generic ERROR label is used.
					String errorMessage	= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))	setStatusText(context.getString(R.string.error_message, errorMessage));
					else														setCacheStatusText(CacheStatus.ERROR); 
					
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Status changes carry the file in the FILE extra, not FROM_URI.
				final String fileName	= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				
				if ((fileName != null && (fileName.length() > 0)) && fileName.equals(getCurrentFileUri()))
				{
					String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

					if (statusStr != null)
					{
						// valueOf needs the exact name of a CacheStatus constant; any other string
						// throws IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						setCacheStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				final String	fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				
				// Reacts only to the two cache files that this activity selects and merges.
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39670_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
		}
    }
    
	/**
	 * Shows download progress for the shown episode and clears the progress bar when a download is
	 * cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					// Both counts default to 0 when the extra is missing; a total of 0 selects the
					// branch that shows only the downloaded byte count.
					long downloaded	= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total		= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					
					if (total > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Bytes are converted to progress units so the long counts fit the bar's
						// int range. The bar stays visible while downloaded is below total and is
						// hidden once they are equal.
						int downloadedAmount	= TimeFormatter.toProgressUnits(downloaded);
						int totalAmount			= TimeFormatter.toProgressUnits(total);
						
						if (downloadProgress == null)   downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalAmount);
							downloadProgress.setProgress(downloadedAmount);
							if (downloadedAmount < totalAmount) downloadProgress.setVisibility(View.VISIBLE);
							else								downloadProgress.setVisibility(View.GONE);
						}
					}
					else setStatusText(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					
					// Refreshed on each progress event so the cancel item appears as soon as the
					// download is running.
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					setCacheStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri	= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if ((fromUri != null && (fromUri.length() > 0)) && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage	= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))	setStatusText(context.getString(R.string.error_message, errorMessage));
					else														setCacheStatusText(CacheStatus.ERROR); 
					
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

    /**
     * Visibility is compared with the current value and the menu is invalidated only on a change,
     * so frequent progress broadcasts do not rebuild the menu each time.
     */
    private void updateDownloadMenuItems()
    {
    	boolean changed	= false;
    	
        if ((audioCache != null) && (playlist != null))
        {
        	final String fileUri	= getCurrentFileUri(); 
        	final AudioItem item	= playlist.getItem(trackIndex);
        	// Download and cancel need a downloadable item that is not stored yet; delete, further
        	// down, needs one that is stored.
        	final boolean downloadable	= ((item != null) && item.isDownloadable() && !audioCache.hasLocalFile(fileUri));
        	
	        if (downloadItem != null)
	    	{
	    		final boolean oldVisibility = downloadItem.isVisible();
	    		final boolean canDownload	= downloadable && canDownload(fileUri);
	    		
	    		if (oldVisibility != canDownload)
	    		{
	    			downloadItem.setVisible(canDownload);
	    			changed	= true;
	    		}
	    	}
	        
	        if (cancelDownloadItem != null)
	    	{
	    		final boolean oldVisibility		= cancelDownloadItem.isVisible();
	    		// This check tracks only DOWNLOADING; the menu rebuild it triggers runs
	    		// onPrepareOptionsMenu, which also shows the item for QUEUED.
	    		final boolean isDownloading		= downloadable && isDownloading(fileUri);
	    		
        		if (oldVisibility != isDownloading)
        		{
        			cancelDownloadItem.setVisible(isDownloading);
        			changed	= true;
        		}
	    	}

	        if (deleteItem != null)
	    	{
	    		final boolean oldVisibility	= deleteItem.isVisible();
	    		final boolean hasLocalFile	= ((item != null) && item.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));
	    		
	    		if (oldVisibility != hasLocalFile)
	    		{
	    			deleteItem.setVisible(hasLocalFile);
	    			changed	= true;
	    		}
	    	}
        }
        else
        {
            // With no cache or no playlist, all three items are hidden, and the menu is
            // invalidated only if any was visible.
            if ((downloadItem != null) && downloadItem.isVisible())
            {
            	downloadItem.setVisible(false);
            	changed	= true;
            } 
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
            	cancelDownloadItem.setVisible(false);
            	changed	= true; 
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
            	deleteItem.setVisible(false);
            	changed	= true; 
            }
        }
        
        if (changed) supportInvalidateOptionsMenu();
    }

	@Override
	public void onBackPressed()
	{
		// finish is called before the superclass handler, so the activity closes even if the base
		// class would otherwise navigate elsewhere.
		finish();
		super.onBackPressed();
	}

	@Override
    protected boolean isHomeActivity()
    {	
    	return true;
    }
	
	/**
	 * Ads are shown only when the static licenseGate allows this activity.
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return licenseGate.isAllowed(this, "none");
	}
	
	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast39670_activity_title);
	}
	
	/**
	 * A background of -1 keeps the layout's colours. The foreground is always passed on, and -1
	 * there makes applyTintColor use the toolbar theme's text colour.
	 */
	@Override
	protected void applyThemeColors(final int backgroundColor, final int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			this.backgroundColor	= backgroundColor;

			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			
			if (ll != null)
			{
				ll.setBackgroundColor(this.backgroundColor);
			}

			ll = (LinearLayout)findViewById(R.id.episode_header);
			
			if (ll != null)
			{
				ll.setBackgroundColor(this.backgroundColor);
			}
		}

		applyTintColor(foregroundColor);
	}

	@Override
	protected void setContentLayout() 
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Loads the superclass ads and adds the banner into contentAdLayout.
	 */
	@Override
	public void loadAds()
	{
		super.loadAds();
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Inflates the episode controls into the music_controls stub, wires play, pause and the
	 * buttons area, and restores the shown track index from saved state.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{	
    	super.onCreate(savedInstanceState);

    	broadcastManager	= LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39670_activity_title);

        final ViewStub musicControlsV	= (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsV != null)
        {
            musicControlsV.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            musicControlsV.setInflatedId(View.NO_ID);

            View v = musicControlsV.inflate();
            if (v == null) musicControlsV.setVisibility(View.GONE);
        }

        // Long-pressing play, pause or the buttons area opens the episode context menu built in
        // onCreateContextMenu.
        if (playButton == null)	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
	        playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
		}
			
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) 
        {
 	    	pauseButton.setOnClickListener(pauseClickListener);
 	    	registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null) registerForContextMenu(buttonsView);
    	
        // Resolved only while still -1, so an index set earlier is kept.
        if (prefsId == -1)	prefsId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39670");
        
        if (savedInstanceState != null)
		{
        	// The restored index stays in trackIndex; onStart shows it once the playlist has been
        	// loaded.
        	trackIndex				= savedInstanceState.getInt("Track");        	
			if ((playlist != null) && (trackIndex != -1)) showTrack(trackIndex);
		}
        if (playlist != null && (trackIndex == -1))
        {
	  	 	final Intent startIntent	= getIntent();
	        if (startIntent != null)
	        {
	        	final int newIndex	= startIntent.getIntExtra("TRACK_INDEX", -1);
            	
            	playlist	= Podcast39670_PlaylistManager.getCurrentPlaylist();
            	showTrack(newIndex);
	        }
	  	}   
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
    	// Volume keys adjust the music stream while this screen is in front, even when nothing is
    	// playing.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 selects the toolbar theme's text colour for the first tint.
		applyTintColor(-1);
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves only the index; the playlist is fetched again from the playlist manager in
		// onStart.
		outState.putInt("Track", trackIndex);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Loads the playlist, shows the restored track or the intent's TRACK_INDEX, then binds both
	 * services and registers the three broadcast receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null) playlist	= Podcast39670_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// A restored index takes priority over the launching intent's extra; if neither gives
			// an index, no track is shown.
			if (trackIndex != -1) showTrack(trackIndex);
	  	 	else
	  	 	{
	  	 		final Intent startIntent	= getIntent();
	  	        if (startIntent != null)
	  	        {
	  	        	final int newIndex	= startIntent.getIntExtra("TRACK_INDEX", -1);
	  	        	
	  	        	if (newIndex != -1) showTrack(newIndex);
	  	        }
	  	 	}
		}

		// Read again on each start so a change made in the preferences screen applies when the
		// user returns.
		playMode	= PodcastPreferences.getPlayMode(this);
		
        // The audio service is only bound here, not started; it is started when playback begins,
        // in startAudioIntent.
        if (!audioConnected && !serviceBindRequested)
        {
        	serviceBindRequested			= true;

			final Intent	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		    
        	bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheConnected && !cacheBindRequested)
        {
        	cacheBindRequested				= true;

			// The cache service is both started and bound, so it keeps running downloads after
			// this activity unbinds.
			final Intent	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    
        	startService(intent);
        	bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        }
        else if (cacheConnected && (audioCache != null))
        {
	    	// Reached only when the cache is still connected at start; the shared cache is
	    	// selected and merged again, as on first connect.
	    	audioCache.selectCache("audio_cache.dat");
	    	audioCache.loadAndMerge("Podcast39670_cache.dat");
        }
        
        // Receivers go through LocalBroadcastManager, so only broadcasts from this app's process
        // arrive. The null checks prevent a second registration before onStop has removed the
        // first.
        if (audioReceiver == null)
        {
		    IntentFilter	intentFilter	= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
		    
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioReceiver	= new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver,intentFilter);
        }
        
        if (downloaderReceiver == null)
        {
        	IntentFilter	downloaderIntentFilter	= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
        	downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
        	downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
        	downloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
        	downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
		    downloaderReceiver	= new FileDownloaderReceiver();
		    if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver,downloaderIntentFilter);
        }
	    
        if (cacheReceiver == null)
        {
		    IntentFilter	cacheIntentFilter	= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
		    cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
		    cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
		    cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
		    cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
		    cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
		    cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    cacheReceiver	= new AudioCacheServiceReceiver();
		    if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver,cacheIntentFilter);
        }

        // Before the audio service connects, this only looks up the seek bar; onServiceConnected
        // calls it again once the service is bound.
        refreshPlaybackUi();
	} 
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{	
		super.onStop();
		
		// The cache is saved before unbinding, while audioCache still holds the bound service.
		AudioCacheService.requestSaveCache(this, audioCache);
		
		// Both request flags are cleared here, so the next onStart binds again.
		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected	= false;
			serviceBindRequested = false;
			audioService	= null;
		}
		
		if (cacheConnected)
		{
			unbindService(cacheConnection);
			cacheConnected	= false;
			cacheBindRequested	= false;
			audioCache		= null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver	= null;
		}
		
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver	= null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver	= null;
		}
		
		// Cleared so the next start looks up fresh views.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{	
		// Stops the repeating blink before the activity is torn down.
		stopBlinking();
		super.onDestroy();
	}
	
	@Override
    public void onNewIntent(final Intent intent)
	{	
        if (intent != null)
        {
        	// Stored so that a later onStart reads TRACK_INDEX from this intent rather than the
        	// first one.
        	setIntent(intent);
        	
        	Playlist currentPlaylist	= Podcast39670_PlaylistManager.getCurrentPlaylist();
        	// The manager's playlist replaces ours only when one exists; an index of -1 leaves the
        	// current track on screen.
        	if (currentPlaylist != null) playlist = currentPlaylist;
        	
        	int newIndex 				= intent.getIntExtra("TRACK_INDEX", -1);
        	if (newIndex != -1)	showTrack(newIndex);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	MenuInflater inflater	= getMenuInflater();
    	
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
    	// The references are kept so updateDownloadMenuItems and onPrepareOptionsMenu can toggle
    	// visibility without looking the items up again.
    	gotoTrackItem	= menu.findItem(R.id.goto_current_track);
    	downloadItem	= menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem	 	= menu.findItem(R.id.delete);
    	
    	if (shareEnabled)
    	{
    		final MenuItem	item	= menu.findItem(R.id.share);
    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			
    			if (item != null)
    			{
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	}
    	else menu.removeItem(R.id.share);

    	// Hands the inflated menu to the base class's own menu setup, whose result is returned.
    	return super.createOptionsMenu(inflater,menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if (gotoTrackItem != null)
    	{	
    		// "Go to current track" is offered only when the service plays this playlist on some
    		// track (index not -1) other than the one shown.
    		if ((playlist != null) && (audioService != null))
    		{
    			boolean		serviceIsPlayingPlaylist	= playlist.isSamePlaylist(audioService.getPlaylist());
    			int			playlistCurrentTrack		= playlist.getCurrentIndex();
    			
    			gotoTrackItem.setVisible(serviceIsPlayingPlaylist && (playlistCurrentTrack != -1) && (playlistCurrentTrack != trackIndex));
    		}
    		else gotoTrackItem.setVisible(false); 
    	}
    	
    	// Recomputed on every rebuild. Unlike updateDownloadMenuItems, the cancel item here covers
    	// QUEUED as well as DOWNLOADING.
    	if (downloadsEnabled && (audioCache != null) && (playlist != null))
    	{
    		final String	fileUri	= getCurrentFileUri();
        	final AudioItem item	= playlist.getItem(trackIndex);
        	final boolean downloadable	= ((item != null) && item.isDownloadable() && !audioCache.hasLocalFile(fileUri));
        	
    		if (downloadItem != null)
    		{
    			boolean canDownload	= downloadable && canDownload(fileUri);
    			
    			downloadItem.setVisible(canDownload);
    		}
	        
	        if (cancelDownloadItem != null)
    		{
    			boolean isActive	= downloadable && isQueuedOrDownloading(fileUri);

    			cancelDownloadItem.setVisible(isActive);
    		}
	        
	        if (deleteItem != null)
    		{
    			boolean hasLocalFile	= ((item != null) && item.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));

    			deleteItem.setVisible(hasLocalFile);
    		}
    	}
    	else
    	{
    		if (downloadItem != null) downloadItem.setVisible(false);
    		if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
    		if (deleteItem != null)	deleteItem.setVisible(false);
    	}
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. It is
     * empty apart from its title when the cache or playlist is missing.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu == null) return;
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
        if ((audioCache != null) && (playlist != null))
        {
        	final AudioItem item	= playlist.getItem(trackIndex);
        	final boolean downloadable	= ((item != null) && item.isDownloadable() && !audioCache.hasLocalFile(getCurrentFileUri()));
        	
        	// An episode not yet stored gets download, cancel and stream entries as its state
        	// allows. Others get Play, Pause and Stop.
        	if (downloadable)
        	{
        		if (downloadsEnabled)
				{
					if (canDownload(getCurrentFileUri()))
					{
						addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
			        	addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
					}
				}
			        	
	        	if (isQueuedOrDownloading(getCurrentFileUri())) addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
	        	
	        	final String	fileUri	= getCurrentFileUri();
	        	boolean isStreamable	= false;
	        	if (audioCache != null)
	        	{
	        		final CacheStatus status	= audioCache.getStatus(fileUri);
	        		
	        		// Stream is offered only while the file is not already streaming, downloading,
	        		// stored, playing or paused.
	        		isStreamable	= (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING)
	        				&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);
	        	}
	        	if (isStreamable) addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
	        
	        	if (isServicePlayingTrackAndPlaying()) 					  addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
	        	if (isServicePlayingTrackAndPlayingOrPaused()) 			  addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        	}
        	else if (audioService == null)
        	{
        		// With no service, isServicePlayingTrackAndPlaying is false, so Play is always
        		// added.
        		if (!isServicePlayingTrackAndPlaying()) addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        	}
        	else
        	{
        		if (!isServicePlayingTrackAndPlaying()) addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        		if (isServicePlayingTrackAndPlaying()) 					  addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
	        	if (isServicePlayingTrackAndPlayingOrPaused()) 			  addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        	}
        	
        	// Rewind appears only when the seek bar is past the start.
        	if ((seekBar != null) && (seekBar.getProgress() > 0)) addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        	
        	if (audioCache.hasLocalFile(getCurrentFileUri()))
        	{
        		addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        	}
        }
    }
    
    /**
     * Most cases return true at once. Cases 14 and 15 break out to the analytics log, and case 11
     * does so only after it has requested a download.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {	
		Intent intent;
        
        switch (item.getItemId())
        {
	        case 11:
	        {
	        	if (playlist != null)
	        	{
		        	final AudioItem audioItem	= playlist.getItem(trackIndex);
		        	
		        	if (audioItem != null)
		        	{
		        		// A fresh request code keeps this PendingIntent from being matched with
		        		// one created earlier for another episode.
		        		final int		nextRequestCode	= RequestCodes.next();
		        		PendingIntent	pendingIntent	= Podcast39670.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, nextRequestCode);

		        		// Without a bound cache, the same download-and-autoplay request is sent to
		        		// the cache service as a DOWNLOAD intent.
		        		if (audioCache != null) audioCache.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
            		    else
            		    {	
	            		    final Intent	downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	
	        				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
	        				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
	        				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
	                	    
	            		    startService(downloadIntent);
            		    }
		        		break;
		        	}
        		}
	        }
	       	return true;
			
	        case 12:
	        {
				if (audioCache != null) audioCache.startDownload(getCurrentFileUri(),false);
				else
				{
					final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				    
					startService(downloadIntent);
				}
	        }
	       	return true;
			
	        case 13:
	        {
	        	if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
	       	}
	       	return true;
			
		    case 14:
			   	playEpisode(PlayMode.STREAM);
		    	break;

			case 15: 
				playEpisode(playMode);
		    	break;
		    	
			case 16: 
			{
				if (isServicePlayingTrack()) pausePlayback();
			}
		   	return true;
			
			case 17:
			{
				// Stop is sent whenever the service holds this playlist, whichever track it is on.
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					
					startService(intent);
				}
			}
		   	return true;

	        case 18:
	        {
	        	// The service is rewound whenever it holds this playlist. Saved progress is reset
	        	// for the playlist's current item, and the seek bar moves only if that item is the
	        	// one shown.
	        	if (isServicePlayingPlaylist())
	        	{
	        		audioService.seekTo(0);
	        		
            	    if ((audioCache != null) && (playlist != null))
            	    {	
            	    	AudioItem audioItem	= playlist.getCurrentItem();
            	    	
            	    	if (audioItem != null) audioCache.setProgress(audioItem.uri, 0);
            	    }
            	    
	        		if (getSeekBar() != null)
	        		{
	        			if (isServicePlayingTrack())
	        			{
		        			seekBar.setProgress(0);
			        	    setCurrentTimeText("0:00");
	        			}
	        		}
	        	}
	        }
	       	return true;
			
	        case 19:
	        {
	        	if (audioCache != null) audioCache.deleteItem(getCurrentFileUri());
			    else
			    {
			    	final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    
			    	deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				    
			    	startService(deleteIntent);
			    }
	        }
	       	return true;
	       	
	        default:
	        {
	          	return super.onContextItemSelected(item);
	        }
		}
    	
    	Analytics.logEvent("Podcast Episode", "Play", "Podcast39670");
    	return true;
    }

    /**
     * Share and preferences build an intent and break to startActivity at the end; every other
     * case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Intent intent;
		
      	switch (item.getItemId())
      	{
			case R.id.stop:
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
       			return true;
				
			// Builds "title (artist, album, date) uri", leaving out missing parts. For example, a
			// title T with album B and no artist or date gives "T (B) uri"; a date alone follows
			// the parenthesis without a comma.
			case R.id.share:
				String what = "";
				
				String appName = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem	= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title			= audioItem.title;
						String artist			= audioItem.artist;
						String trackAlbum		= audioItem.album;
						String trackDate		= audioItem.date;
						
						boolean haveArtist		= ((artist != null) && (artist.length() > 0));
    		        	boolean haveAlbum		= ((trackAlbum != null) && (trackAlbum.length() > 0));
    		        	boolean haveDate		= ((trackDate != null) && (trackDate.length() > 0));
    	    			
    	    			if (haveArtist || haveAlbum || haveDate)
    	    			{
    	    				title	+= " (";
    	    			}
    		    	    
    	    			if (haveArtist)	
    	    			{
    	    				title += artist;
    	    				if (haveAlbum) title += ", " + trackAlbum;
    	    				if (haveDate)
    	    				{
    	        				// Unparseable dates are left out, but the parenthesis opened above
    	        				// is still closed.
    	        				Date	date		= DateParser.parse(trackDate);
    	        				if (date != null) 	title	+= ", " + DateUtils.formatDateTime(this, date.getTime(),
		        				     											    DateUtils.FORMAT_ABBREV_ALL
		        				     											  | DateUtils.FORMAT_SHOW_DATE);
    	    				}
    	    			}
    	    			else if (haveAlbum) 
    	    			{
    	    				title += trackAlbum;
    	    				
    	    				if (haveDate)
    	    				{
    	        				Date	date		= DateParser.parse(trackDate);
    	        				if (date != null) 	title	+= ", " + DateUtils.formatDateTime(this, date.getTime(),
		        				     											    DateUtils.FORMAT_ABBREV_ALL 
		        				     											  | DateUtils.FORMAT_SHOW_DATE);
    	    				} 
    	    			}
    	    			else if (haveDate)
    	    			{	
    	    				Date	date	= DateParser.parse(trackDate);
    	    				
    	    				if (date != null) title	+=  DateUtils.formatDateTime(this, date.getTime(),
			        				     											    DateUtils.FORMAT_ABBREV_ALL 
			        				     											  | DateUtils.FORMAT_SHOW_DATE);
    	    			}
    	    			
    	    			if (haveArtist || haveAlbum || haveDate) title += ")";
						 	
						title += " ";
						
    					title += audioItem.uri;
    					
						what = title;
					}
					
					// Once a playlist exists, the window title is replaced by the built text, even
					// when no item was found and the text is empty.
					appName = what;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
				break;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
			{	
				if (playlist != null)
				{
					// Jumps to the playlist's current index, or shows a toast when there is none
					// (-1).
					int newTrackIndex	= playlist.getCurrentIndex();
					
					if (newTrackIndex != -1)
					{	
						showTrack(newTrackIndex);
					}
					else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
			return true;
			
			case R.id.download:
	        	if (audioCache != null) audioCache.startDownload(getCurrentFileUri(),false);
				else
				{
					final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				    
					startService(downloadIntent);
				}
        	return true;
			
			case R.id.cancel_download:
	        	if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
        	return true;

			case R.id.delete:
	        	if (audioCache != null) audioCache.deleteItem(getCurrentFileUri());
			    else
			    {
			    	final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    
			    	deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				    
			    	startService(deleteIntent);
			    }
        	return true;
        	
			case R.id.rewind:
	        	if (isServicePlayingPlaylist())
	        	{
	        		audioService.seekTo(0);
	        		
            	    if ((audioCache != null) && (playlist != null))
            	    {	
            	    	AudioItem audioItem	= playlist.getCurrentItem();
            	    	
            	    	if (audioItem != null) audioCache.setProgress(audioItem.uri, 0);
            	    }
            	    
	        		if (getSeekBar() != null)
	        		{
	        			if (isServicePlayingTrack())
	        			{
		        			seekBar.setProgress(0);
			        	    setCurrentTimeText("0:00");
	        			}
	        		}
	        	}
        	return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
      	
        startActivity(intent);
        return true;
    }
    
    /**
     * The item is shown when the service plays this playlist while the playlist's current index
     * differs from the shown track; the menu is invalidated only on a change.
     */
    private void updateGotoTrackItem()
    {
    	if (gotoTrackItem != null)
    	{
    		boolean oldVisibility = gotoTrackItem.isVisible();
    		boolean newVisibility = ((audioService != null) && (trackIndex != -1) && isServicePlayingPlaylist() && !isOnCurrentTrack());
			
    		if (oldVisibility != newVisibility)
    		{
    			gotoTrackItem.setVisible(newVisibility);
    			supportInvalidateOptionsMenu(); 
    		}
    	}
    }

    /**
     * Only the status line changes; with no cache the old text stays.
     */
    private void updateCacheStatus(String fileUri)
    {	
    	if (audioCache != null)
    	{
    		CacheStatus status	= audioCache.getStatus(fileUri);
			
			setCacheStatusText(status);
    	}
    }
    
    /**
     * A saved progress of 0 or less resets the seek bar to the start.
     */
    private void updateProgressFromCache(String fileUri)
    {
    	// With no cache nothing changes; a saved position above 0 also needs the seek bar, and
    	// otherwise the bar and the time text go back to the start.
    	if (audioCache != null)
    	{
    		int savedPosition	= audioCache.getProgress(fileUri);
    		
    		if ((savedPosition > 0) && (getSeekBar() != null))
        	{
        		seekBar.setProgress(savedPosition);
        		setCurrentTimeText(TimeFormatter.format(savedPosition));
        	}
        	else
        	{
        		resetSeekBar();
        	}
    	}
    }

    /**
     * Applies the service's state to the buttons, blinking and status line, like the STATE_CHANGED
     * handler, but without checking which track the service is on.
     */
    private void syncWithService()
	{	
  	    if (audioService != null)
  	    {	
  	    	updatePlayPauseButtons(audioService.isPlaying() ? true : false);
  	    	
  	    	PlaybackState state = audioService.getState();
  	    	
  	    	if (state == PlaybackState.Playing)
  	    	{
  	    		refreshPlaybackUi();
  	    		startBlinking();
  	    		// A stored episode reports the cache's status, such as DOWNLOADED; otherwise the
  	    		// label is PLAYING.
  	    		CacheStatus status	= resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
  	    		setCacheStatusText(status);
  	    	}
  	    	else if (state == PlaybackState.Paused)
  	    	{
  	    		stopBlinking();
  	    		CacheStatus status	= CacheStatus.PAUSED;
  	    		setCacheStatusText(status);
  	    	}
  	    	else if (state == PlaybackState.Stopped)
  	    	{
	        	resetSeekBar();
  	    		startBlinking();
  	    		CacheStatus status	= resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
  	    		setCacheStatusText(status);
  	    	}
  	    	else if (state == PlaybackState.Preparing)
  	    	{
	    		// "Buffering" is shown only for downloadable episodes with no stored file, since
	    		// only those load over the network.
	    		startBlinking();
	    		
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(trackIndex);

	    			if ((item != null) && item.isDownloadable())
	    			{
	    				if ((audioCache == null) || !audioCache.hasLocalFile(item.uri))
	    				{
		    				setStatusText(getString(R.string.buffering));
	    				}
	    			}
	    		}
  	    	}
  	    }
	}
    
	private void stopBlinking()
	{	
		if (blinkTimer != null) blinkTimer.stop();
	}

	private void startBlinking()
	{	
		// Starts only once the time text has been looked up; it is made visible at once so the
		// blinking starts from a shown state.
		if ((blinkTimer != null) && (currentTimeText != null))
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePlayPauseButtons(final boolean playing)
	{
		if (playButton == null)	playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    	// The whole buttons area takes over the listener of the button that is visible, so tapping
    	// anywhere pauses while playing and plays otherwise.
    	if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null)	playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Moves the seek bar to the service's position when the service is on this track. It schedules
	 * itself again every 1000 ms only while playing, so when paused it runs once and stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{	
	        if ((seekBar != null) && ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())))
	        {   
	        	boolean isPlayingOurPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	        	boolean isOnCurrentTrack = isPlayingOurPlaylist && (audioService.trackIndex == trackIndex);
	                        	    
    	    	if (isOnCurrentTrack)
	    	    {
    	    		int position = audioService.getPosition();
        			// Positions of 0 or below show the start with "0:00".
        			if (position > 0)
        			{
	   	        		seekBar.setProgress(position);
	   	        	    setCurrentTimeText(TimeFormatter.format(position));
        			}
        			else
        			{
        				seekBar.setProgress(0);
    	        	    setCurrentTimeText("0:00");
        			}
	    	    }
        	    
        	    if (audioService.isPlaying())
	        	{   
       	        	seekBar.postDelayed(this, 1000);
	        	}
	        }
		}

	};
	
	private void resetSeekBar()
	{	
		if (seekBar == null)	seekBar			= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)	seekBar.setProgress(0);
    	setCurrentTimeText("0:00");
	}

	private void refreshPlaybackUi()
	{  
		// Always looked up afresh, since onStop clears the field.
		seekBar				= (SeekBar)findViewById(R.id.seekbar);
    	
    	if ((seekBar != null) && (audioService != null))
	    {
	    	boolean isPlayingOurPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	    	boolean isOnCurrentTrack = isPlayingOurPlaylist && (audioService.trackIndex == trackIndex);
	    	
	    	// Live values are used only when the service is prepared and on this track; otherwise
	    	// the cache's saved progress for the shown item fills the bar.
	    	if (audioService.isPrepared() && isOnCurrentTrack)
	    	{
    			// The maximum comes from the service's duration, replacing the one showTrack
    			// derived from the item.
    			seekBar.setMax(audioService.getDuration());
    			int position = audioService.getPosition();
	    			
				if (position > 0)
    			{
    				seekBar.setProgress(position);
	        	    setCurrentTimeText(TimeFormatter.format(position));
    			}
				else
				{
    				seekBar.setProgress(0);
	        	    setCurrentTimeText("0:00");
				}
        	    
        	    final int dur = audioService.getDuration();
				setTotalTimeText((dur > 0) ? TimeFormatter.format(dur) : "0:00");
				
				if (audioService.isPlaying())
	        	{   
   	        		// Starts the one-second updater only while audio is playing.
   	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
	    	}
			else
			{
				final AudioItem item	= (playlist != null) ? playlist.getItem(trackIndex) : null;
		    	
				if ((audioCache != null) && (item != null))
	    	    {
	    	    	int savedPosition	= audioCache.getProgress(item.uri);
					
					if (savedPosition > 0)
	    			{
	    				seekBar.setProgress(savedPosition);
	        	    	setCurrentTimeText(TimeFormatter.format(savedPosition));
	    			}
	    	    	else
	    	    	{
	    	    		seekBar.setProgress(0);
	    	    		setCurrentTimeText("0:00");
	    	    	}
	    	    	
	    	    }
				else	seekBar.setProgress(0);
			}
	    	
	    	// Replaced on each refresh. A drag by the user seeks the player only when the service
	    	// is on this track, but it always updates the time text and the saved progress, so the
	    	// next play starts from the dragged point.
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        {
	    		@Override
	    		public void onStartTrackingTouch(SeekBar seekBar)
	    		{
	    			
	    		}
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						boolean isPlayingOurPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isOnCurrentTrack = isPlayingOurPlaylist && (audioService.trackIndex == trackIndex);
						
						if (isOnCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						
		        	    setCurrentTimeText(TimeFormatter.format(progress));
						
		        	    if (audioCache != null) audioCache.setProgress(getCurrentFileUri(), progress);
					}
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					
				}
	        });
	    	
	    	// The pause button shows only when the service plays this exact track.
	    	updatePlayPauseButtons(audioService.isPlaying() && isOnCurrentTrack);
	    }
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName 			= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType				= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem	= intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
						
				// Applies only for player type 2 when the playlist's current item is the track
				// shown here. Any other state change resets the seek bar, shows Play and starts
				// blinking.
				if (	(playerType == 2) &&
						(playlist != null) && (currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						currentItem.isSameAs(playlist.getCurrentItem())
					)
				{	
		        	PlaybackState state = PlaybackState.valueOf(stateName);
		        	
					updatePlayPauseButtons(PlaybackState.Playing == state);
	  	    	
			  	    if (state == PlaybackState.Playing)
			  	    {
			  	    	refreshPlaybackUi();
			  	    	startBlinking();
			  	    	CacheStatus status	= resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
  	    				setCacheStatusText(status);
		  	    	}
			  	    else if (state == PlaybackState.Paused)
			  	    {
			  	    	stopBlinking();
			  	    	CacheStatus status	= CacheStatus.PAUSED;
  	    				setCacheStatusText(status);
			  	    }
			  	    else if (state == PlaybackState.Stopped)
			  	    {
			        	resetSeekBar();
			  	    	startBlinking();
			  	    	CacheStatus status	= resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
  	    				setCacheStatusText(status);
			  	    }
			  	    else if (state == PlaybackState.Preparing)
			  	    {
		  	    		startBlinking();
		  	    		
			  	    	if (playlist != null)
			  	    	{
			    			AudioItem item = playlist.getItem(trackIndex);
			    			
			    			if ((item != null) && item.isDownloadable())
			    			{
			    				if ((audioCache == null) || !audioCache.hasLocalFile(item.uri))
			    				{
				    				setStatusText(getString(R.string.buffering));
			    				}
			    			}
			    		}
		  	    	}
			  	    
					// Checked after the state handling so the "go to current track" item updates
					// only once playback has begun.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}					
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				final String fileName	= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				
				// Position updates carry the file in the FILE extra; the shown seek bar and the
				// saved progress move together.
				if (isCurrentFile(fileName))
				{
					int position	= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					
		    	   	if (getSeekBar() != null)
	        	    {
	        	    	seekBar.setProgress(position);
	        	    	setCurrentTimeText(TimeFormatter.format(position));
	        	    }
		    	   	
	        	    if (audioCache != null) audioCache.setProgress(fileName, position);
	        	}
			}				
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{	
			}				
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				final int	playlistTrackIndex	= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				// Follows the service when it moves to another track of this playlist; a change
				// that lands on the shown track is ignored.
				if (isServicePlayingPlaylist() && playlistTrackIndex != trackIndex) showTrack(playlistTrackIndex);
			}			
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{	
				if (audioService != null)
				{
					// Shown only while the service is bound; the event carries no file, so it is
					// not matched against the shown track.
					setCacheStatusText(CacheStatus.ERROR);
				}
			}				
		}
	}

	/**
	 * Does nothing when there is no playlist or no item at newTrack, and in that case trackIndex
	 * keeps its old value.
	 */
	private void showTrack(final int newTrack)
    {
    	AudioItem	audioItem;
    	String		title				= "";
    	String		date				= "";
    	String 		description			= null;
    	
    	if (playlist != null)
    	{
	    	audioItem	= playlist.getItem(newTrack);
	    	if (audioItem != null)
	    	{	
		    	trackIndex			= newTrack;
		    	title		    	= audioItem.title;
	    		description	    	= audioItem.description; 
	    		
	    		if ((audioItem.date != null) && (audioItem.date.length() > 0))
	    		{
	    			Date	dateObj	= DateParser.parse(audioItem.date);
	    			Date	now		= new Date();
	    			// A parseable date shows as relative time with abbreviations, counted in
	    			// minutes or larger units; an unparseable one is shown as its raw text.
	    			if (dateObj != null)	date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    		
	    			else
	    			{
	    				date = audioItem.date;
	    			}
	    		}
		    	
    			TextView tv	= (TextView)findViewById(R.id.title_text);
    			if (tv != null)
    			{    				
	        	    tv.setText(title);
    			}
    			
    			tv   = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
	    			// The index is 0-based, so it is shown plus one: trackIndex 0 in a 12-item
	    			// playlist passes 1 and 12.
	    			final String	episode	= getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					
					if (tv != null)
					{
						tv.setText(episode);
						tv.setVisibility(View.VISIBLE);
					}
				}
        	    else if (tv != null) tv.setVisibility(View.GONE);
				
				tv	= (TextView)findViewById(R.id.date_text);
        	    if ((date != null) && (date.length() > 0))
        	    {
        	    	if (tv != null)
					{
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
        	    }
        	    else if (tv != null) tv.setVisibility(View.GONE);
        	    
        	    tv					= (TextView)findViewById(R.id.description_text);
                if (tv != null)
                {
                	// An item with no description shows the no_description text instead.
                	tv.setText((description == null) ? getString(R.string.no_description) : description);
                }
                
                TextView artistHeading	= (TextView)findViewById(R.id.artist_heading);
                View	 artistLine		= findViewById(R.id.artist_line);
                TextView artistView		= (TextView)findViewById(R.id.artist_text);
				final String	artistText	= "";
				
				if (artistText.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)	   artistLine.setVisibility(View.VISIBLE);

					if (artistView != null)
					{
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null)	   artistLine.setVisibility(View.GONE);
					if (artistView != null)	   artistView.setVisibility(View.GONE);
				}
        	    
    			updateCacheStatus(audioItem.uri);
    			
        		// Hide any download progress - may be replaced when we get a download-progress broadcast.
        	    if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();
        	    
        	    // The item's duration is in seconds while the seek bar counts in milliseconds, so
        	    // 300 seconds gives a maximum of 300000; a duration of 0 leaves the old maximum
        	    // and total text.
        	    final int	duration	= audioItem.duration;
                if (duration > 0)
                {
            	    setTotalTimeText(TimeFormatter.formatSeconds(duration));
            	    
            	    if (getSeekBar() != null) seekBar.setMax(duration * 1000);
                }
    	    	
        	    // Saved progress is applied first; syncWithService can then override it with the
        	    // live position when the service is playing.
        	    updateProgressFromCache(audioItem.uri);
    	    	
        	    updateGotoTrackItem();
	    	    updateDownloadMenuItems();
    	    	syncWithService();
    	    	
    	    	
    	    	// The analytics category names this podcast's activity through prefsId, and the
    	    	// episode title is the label.
    	    	Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, prefsId) + ")", "Show Track", title);
    	    }
    	}
    }
}
