/*
 * Shows one episode from a playlist and lets the user play, pause, seek, stream, download, cancel,
 * delete or share it. In onStart the activity binds to two services: one plays audio, the other
 * tracks cached downloads and saved playback positions. onStop unbinds both, and until a binding
 * completes, many actions either send start intents or do nothing. Three local broadcast receivers
 * feed player state, position, track changes and download progress back into the views. Most
 * checks compare the service's playlist and track index with the playlist and trackIndex fields to
 * decide whether the shown episode is the one playing; showTrack fills the views for an index and
 * then refreshes status, progress, menus and controls.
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

public class Podcast24823_Episode extends AndromoActivity {
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; gates rebinding
	 * and unbinding of the audio service.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set when a bind has been issued but the connection has not arrived yet, so onStart does not
	 * bind a second time; onStop clears it together with the connected flag.
	 */
	private boolean audioBindRequested;
	
	/**
	 * Set in the cache connection callback even when the service reference comes back null, so
	 * onStop still unbinds the connection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Guards against a second cache bind while the first is still pending; reset in onStop.
	 */
	private boolean cacheServiceBindRequested;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private SeekBar seekBar;	
	/**
	 * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar, otherwise it
	 * is removed from the menu.
	 */
	private boolean showShareOption = true;
	private boolean statusTextVisible;
	/**
	 * Stays -1 until onCreate looks up this activity's index; showTrack uses it to name the
	 * analytics source.
	 */
	int mediaId = -1;
	private ProgressBar downloadProgress;
	/**
	 * The playlist this screen shows. It is taken from the playlist manager or from the bound
	 * audio service, and may be null until onStart.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means nothing has been shown yet. showTrack
	 * changes it only for an index that resolves to an item.
	 */
	private int trackIndex = -1;	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so every instance of this activity asks the same gate whether ads may be shown.
	 */
	private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();
	
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null before the menu
	 * exists, which is why every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Header and control-bar colour last applied by applyThemeColors.
	 */
	private int headerBackgroundColor;
	/**
	 * Decides what playTrack does with a remote, downloadable episode that has no local copy:
	 * stream it, or download it first. onStart reloads it from preferences.
	 */
	private PlayMode streamType = PlayMode.STREAM;
	
	/**
	 * Created with the activity, so its postDelayed callbacks run on the thread that built the
	 * activity; used to restore the status line after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static switch that gates the download, cancel and delete entries in both menus.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Foreground colour used to tint the play and pause icons and colour the text views;
	 * applyColors replaces it.
	 */
	private int textColor = 0xdfffffff;
	
	/**
	 * Kept as fields so updateButtons can swap the click listener on the buttons container between
	 * play and pause.
	 */
	private Podcast24823_Episode.PlayClickListener playListener = new PlayClickListener();
	private Podcast24823_Episode.PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Binding callbacks for the audio service; they reconcile the service's playlist with this
	 * screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        // The binder carries a reference to the service; if it yields null the connection is
	        // not marked as connected.
	        audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
	        
	        if (audioService == null)
	        	return;
	        
	        audioServiceConnected = true;
	        updateSeekBar();
	        
	        // When this screen already has a playlist: an empty service gets ours. A matching
	        // playlist is replaced by the service's instance, so both share its current index and
	        // playback state. A different playlist replaces the service's only when that playlist
	        // is not preparing, playing or paused, so another playlist's audio is not cut off.
	        if (playlist != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
	        		audioService.setPlaylist(playlist);
		        	// Player type 2 is the value the STATE_CHANGED receiver and the branch below
		        	// check to tell this kind of player's playback apart from other players.
		        	audioService.playerType = 2;	        		
	        	} else {
	        		if (playlist.isSamePlaylist(servicePlaylist))
	        			playlist = servicePlaylist;
	        		else {
	        			if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
	        				(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
	        				(servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
			        		audioService.setPlaylist(playlist);
				        	audioService.playerType = 2;
			        	}	        				        		
	        		}
	        	}
	        	
	        	// The goto-current-track item depends on the service's playlist, so the options
	        	// menu is rebuilt now that the service is known.
	        	supportInvalidateOptionsMenu();
	        	
	        	// If the service is paused on the episode shown here, the current-time blinking is
	        	// stopped.
	        	if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
	        		if (audioService.state == AudioService.PlaybackState.Paused) {
	        			AudioItem currentItem = playlist.getCurrentItem();
	        			if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
	        				stopStatusBlink();
	        		}
	        	}
	        	return;
	        }
	        	        
	        // With no playlist of our own, the service's playlist is adopted when it has items,
	        // was set by player type 2, and its owner name equals or is contained in this class's
	        // full name; the service's current track is then shown.
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
	        	String activityName = Podcast24823_Episode.this.getClass().getName();
	        	if ((activityName.equals(servicePlaylist.ownerName)) || 
	        		(activityName.contains(servicePlaylist.ownerName))) {
	        		playlist = servicePlaylist;
	        		showTrack(playlist.getCurrentIndex());
	        	}
	        }
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // The system calls this when the service process goes away; clearing the reference
	        // makes the null checks elsewhere skip service calls.
	        audioServiceConnected = false;
	        audioService = null;
	    }
	};
			
	/**
	 * startService keeps the service running after the activity unbinds. It binds only when not
	 * yet connected; if already connected, onServiceConnected will not run again, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAudioService(Intent serviceIntent) {
		 startService(serviceIntent);
	     
	     if (!audioServiceConnected) {
	    	 audioBindRequested = true;
	    	 bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
	     }
	     else
		     updateSeekBar();	 
	}
	
	/**
	 * Binding callbacks for the cache service, which holds download state and saved positions per
	 * URI.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	    	// Marked bound before the null check so onStop still unbinds a connection whose
	    	// service reference is null.
	    	cacheServiceBound = true;
	        
	        if (audioCacheService == null)
	        	return;
	        
	        // Selects the shared cache file and then merges this podcast's own file into it;
	        // onStart repeats the same pair when already bound.
	        audioCacheService.selectCache("audio_cache.dat");
	        audioCacheService.loadAndMerge("Podcast24823_cache.dat");
	    	
	        if (playlist != null) {
	        	// Once cache state is available, the status line, saved position and download menu
	        	// entries of the shown episode can be filled in.
	        	AudioItem item = playlist.getItem(trackIndex);
	        	if (item != null) {
	        		refreshStatus(item.uri);
	        		// If audioService is playing this track then progress may be out of date
	        		boolean samePlayingTrack = 
	        			(audioService != null) && 
	        			(playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        			 (audioService.trackIndex == trackIndex));
	        		
	        		if (!samePlayingTrack)
	        			updateProgress(item.uri);
	        	}
	        	// Download, cancel and delete visibility all depend on cache state, which was
	        	// unknown until now.
	        	updateMenuItems();
	        }	        	        
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	cacheServiceBound = false;
	    	audioCacheService = null;
	    }
	};
	
	// Toggles the current time text on and off
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
	    @Override
	    public void run() {
	    	// The visibility is applied first and the flag flipped after, so each tick alternates
	    	// between shown and hidden.
	    	if (timeCurrentText != null) {
	    		if (statusTextVisible)
	    			timeCurrentText.setVisibility(View.VISIBLE);
	    		else
	    			timeCurrentText.setVisibility(View.INVISIBLE);	    		
	    		statusTextVisible = !statusTextVisible;
	    	}
	    }
	});
	
	/**
	 * Prefers the cache's status for the URI and falls back to the given one only when the cache
	 * reports NONE or is not bound. Example: with a downloaded file and fallback PLAYING the
	 * result is DOWNLOADED, but with no cache service bound it is PLAYING.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus cached;
		if (audioCacheService != null)
			cached = audioCacheService.getStatus(fromUri);
		else
			cached = CacheItem.CacheStatus.NONE;
		return ((cached != CacheItem.CacheStatus.NONE) ? cached : status);
	}
	
	/**
	 * Polls the player about once a second while it plays. It stops rescheduling itself once
	 * playback is no longer playing or the seek bar field has been cleared in onStop.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Paused playback still gets one update so the bar shows the final paused position.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlayingTrack = 
					(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.trackIndex == trackIndex);
				
				// The bar is moved only when the service is on this playlist and this track, so
				// another episode's position never shows here.
				if (samePlayingTrack) {
					// Positions are in milliseconds, the same unit as the seek bar maximum that
					// showTrack sets from the item duration times 1000.
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// Posted through the seek bar's own handler, so the update runs on the UI thread.
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000);
			}
		}	
	};
		
	/**
	 * Plays the shown episode using the play mode read from preferences, then logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
    		playTrack(streamType);
        	getActivityTitle();
        	Analytics.logEvent("Podcast Episode", "Play", "Podcast24823");
        }
	}

	/**
	 * Pauses only if the service is on the shown episode; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
	}

	/**
	 * -1 means take the text colour from the toolbar theme. If the theme attribute resolves to 0,
	 * textColor keeps its previous value and that value is applied.
	 */
	private void applyColors(int color) {
		if (color == -1) { // use the toolbar theme's colour
	    	int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	    	if (resid != 0) {
	    		Context valRes = ThemeUtils.getThemedContext(this, resid);
	    		color = ThemeUtils.getTextColor(valRes);
	    		textColor = color;
	    	}
		}
		else
			textColor = color;
		
		// SRC_IN tints only the icon's opaque pixels with textColor.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(textColor);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(textColor);
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(textColor);
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(textColor);
	}
	
	/**
	 * Adds the entry only if its id is not already in the menu, so branches that both offer the
	 * same action do not produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringRes) {
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, stringRes);
	}
	
	/**
	 * STOPPED and READY clear the line, because an idle episode needs no status; every other
	 * status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		// Looked up lazily because onStop clears the cached view.
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null) {
			if ((status == CacheItem.CacheStatus.STOPPED) ||
				(status == CacheItem.CacheStatus.READY))
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(message);
	}
	
	private void setTotalTime(String text) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	private void setCurrentTime(String text) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}
	
	/**
	 * The bar shows while progress is below max and hides once it reaches max. Example: 40 of 100
	 * is visible, 100 of 100 is gone.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);

			if (progress < max)
				downloadProgress.setVisibility(View.VISIBLE);
			else
				downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the cache's status for the URI; does nothing while the cache service is unbound.
	 */
	private void refreshStatus(String fileUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			setStatusText(status);
		}
	}
	
	/**
	 * Stores the live playback position together with the status only when the service is playing
	 * this very episode. Otherwise it stores only the status, leaving the saved position alone.
	 */
	private void saveCacheStatus(String fileUri, CacheItem.CacheStatus status) {
		if ((fileUri == null) || (audioCacheService == null) || (playlist == null))
			return;
		
		int progress = -1;
		if (isPlayingCurrentTrack())
			progress = audioService.getPosition();

		if (progress != -1)		
			audioCacheService.setProgressWithStatus(fileUri, progress, status);		
		else
			audioCacheService.setStatus(fileUri, status);
	}
	
	/**
	 * Restores the saved position for the URI into the seek bar and current-time text.
	 */
	private void updateProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			// A cached progress of zero or less resets the seek bar to the start.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else {
				resetProgress();
			}		
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and track, so pausing from this screen cannot
	 * pause another episode. The cache entry is marked PAUSED before the pause action is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean samePlayingTrack = 
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex);
			
			if (samePlayingTrack) {
				if (audioCacheService != null) {
					String fileUri = getCurrentFileUri();
					audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
				}
				// The pause goes through startService with an action intent rather than a direct
				// call, which is the same route the play and stop commands use.
				Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
	/**
	 * Picks one of three routes for the shown episode. A local file or asset is played directly. A
	 * remote downloadable item with a local copy, or in stream mode, is played through the
	 * service. Otherwise the item is downloaded first. Live streams and non-downloadable remote
	 * items fall through with no action.
	 */
	private void playTrack(PlayMode streamType) {
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
			return;
		
		// If already bound, the service gets this playlist with autoplay on; the intent still
		// carries the index for the case where it is not bound.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
			
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds becomes the start offset and is also saved as
			// the episode's progress, so playback resumes where the user left the bar.
			int seekTo = getSeekProgress();
			playIntent.putExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekTo);
		
			setStatusText(CacheItem.CacheStatus.PLAYING);   			
			startAudioService(playIntent);		
		}
		else if (!item.isLiveStream() && item.isDownloadable()) {
			// Remote item that can be cached
			if (audioCacheService != null) {
				// Without the cache service none of the remote routes can tell whether a local
				// copy exists, so the user gets an error toast instead.
				Intent streamIntent = null;
				
				// A downloaded copy exists, so it is played. The label reads STREAMING only if the
				// service is already streaming this same file.
				if (audioCacheService.hasLocalFile(item.uri)) {
					streamIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
				
					boolean streamingFilePlaying = 
						(audioService != null) && 
						isCurrentFile(audioService.getCurrentItem().uri) && 
						audioService.isStreaming();
					setStatusText(streamingFilePlaying ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);   			
					startAudioService(streamIntent);
				}
				else if (streamType == PlayMode.STREAM) {
					// Stream the remote file
					streamIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					streamIntent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
				
					boolean localFilePlaying = 
						(audioService != null) && 
						isCurrentFile(audioService.getCurrentItem().uri) && 
						audioService.isPlayingLocalFile();
					setStatusText(localFilePlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);   			
					startAudioService(streamIntent);
				}
				else {
					// Download the remote file
					if (canDownload(item.uri)) {
						String fromUri = item.uri;
						if ((fromUri != null) && (fromUri.length() > 0)) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekProgress());
								boolean downloading = audioCacheService.startDownload(fromUri, true);
								if (!downloading)
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}		
				}			
			}
			else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. The container's click listener follows the same
	 * flag, so tapping anywhere on it toggles playback.
	 */
	private void updateButtons(boolean audioPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(audioPlaying ? pauseListener : playListener);
			
		if (playButton != null)
			playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Re-finds the seek bar on every call, since onStop clears the field. It draws live values
	 * from the service when the service is active on the shown episode, and otherwise the saved
	 * cache position.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean samePlayingTrack = 
				((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.trackIndex == trackIndex));
			
			// Live branch: the maximum and total time come from the service's duration, and a zero
			// or negative duration shows as 0:00.
			if (audioService.isActive() && samePlayingTrack) {
				seekBar.setMax(audioService.getDuration());
				
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.format(duration) : "0:00");
				
				// Starts the once-a-second polling only while actually playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000);
			}
			else {
				// Not the playing episode: shows the cached position if there is one, otherwise
				// puts the bar at the start.
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				if ((audioCacheService != null) && (item != null)) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// The listener is reattached on each call. A user drag seeks the live player only when
			// it is on this track, but the position is saved to the cache either way, so a later
			// play starts there through getSeekProgress.
			seekBar.setOnSeekBarChangeListener(
		    	new SeekBar.OnSeekBarChangeListener() {
		    		@Override
		    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    			if (fromUser && (audioService != null)) {
		    				boolean samePlayingTrack = 
		    					(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
		    					(audioService.trackIndex == trackIndex);
		    				
		    				if (samePlayingTrack)
		    					audioService.seekTo(progress);
		    				setCurrentTime(TimeFormatter.format(progress));
		    				
		    				if (audioCacheService != null) {
		    					audioCacheService.setProgress(getCurrentFileUri(), progress);
		    				}
		    			}
		    		}
	
		    		@Override public void onStartTrackingTouch(SeekBar seekBar) {}
		    		@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				}
			);		
			
			// The pause button shows only when the service is playing this exact track.
			updateButtons(audioService.isPlaying() && samePlayingTrack);			
		}
	}
	
	/**
	 * An index that yields no item leaves trackIndex and the views unchanged; otherwise this
	 * becomes the shown episode.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null)
			return;
		
		AudioItem item =  playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		// A parseable date is shown relative to now in abbreviated form; an unparseable one is
		// shown as the raw string.
		if ((item.date != null) && (item.date.length() > 0)) {
			Date parsed = DateParser.parse(item.date);
			Date now = new Date();
			if (parsed != null)
				date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		// The label is one-based: trackIndex 2 in a playlist of 10 fills the "x of y" string with
		// 3 and 10.
		if ((this.trackIndex != -1) && (playlist != null)) {			
			String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackLabel);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description == null)
				description = getString(R.string.no_description);
			descriptionText.setText(description);
		}
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		String artist = "";

		// Artist heading, divider and text are shown only when the artist string is non-empty.
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
							
		refreshStatus(item.uri);
		// The download bar stays only while the cache reports this episode as downloading.
		if (getDownloadStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// item.duration is in seconds and the seek bar works in milliseconds: a 90-second item
		// gives a maximum of 90000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration*1000);
		}
		updateProgress(item.uri);
				
		// Menus are refreshed before the playback controls so both reflect the newly shown track.
		updateGotoTrackMenu();
		updateMenuItems();
		refreshPlaybackUi();
		
		String source = AppUtils.getActivityName(this, mediaId);
		Analytics.logEvent("Podcast (" + source + ")", "Show Track", title);
	}
	
	/**
	 * A background of -1 leaves the header and control colours as they are; the foreground is
	 * always passed on, where -1 selects the theme's text colour.
	 */
	@Override protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			headerBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(headerBackgroundColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(headerBackgroundColor);
		}
		applyColors(foregroundColor);
	}
	
	@Override protected final boolean isHomeActivity() {
		return true;
	}
	
	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override protected final String getActivityTitle() {
		return getString(R.string.Podcast24823_activity_title);
	}
	
	/**
	 * Asks the shared static gate, passing this activity and the value "none".
	 */
	@Override protected final boolean shouldShowAds() {
		return sharedHelper.isAllowed(this, "none");
	}
	
	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Sets up the inflated controls, registers context menus and works out mediaId. Showing a
	 * track mostly happens in onStart, because the playlist field is assigned there.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24823_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the
			// stub's.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
	    // The buttons are registered for a context menu so a long press offers download, stream,
	    // stop, rewind and delete.
	    if (playButton != null) {
			playButton.setOnClickListener(playListener);
		    registerForContextMenu(playButton);
	    }

	    if (pauseButton == null)
	    	pauseButton = (ImageButton)findViewById(R.id.pause);

	    if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
	    	registerForContextMenu(pauseButton);
	    }

	    if (buttonsView == null)
	    	buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null)
	    	registerForContextMenu(buttonsView);
	    
	    if (mediaId == -1)
	    	mediaId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24823");

		// The saved index is kept in trackIndex; with the playlist still unset here, onStart is
		// what shows it.
		if (savedInstanceState != null) {			
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int extraId = intent.getIntExtra("TRACK_INDEX", -1);						
				playlist = Podcast24823_PlaylistManager.getCurrentPlaylist();		
				showTrack(extraId);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColors(-1);
	}
	
	/**
	 * The blinker is stopped so its runnable no longer toggles views of a destroyed activity.
	 */
	@Override public void onDestroy() {
		statusBlinker.stop();
		super.onDestroy();	
	}
	
	/**
	 * Works in this order: load the playlist and show a track, read the play mode, bind both
	 * services, register the three receivers, then refresh the seek bar. The seek bar refresh does
	 * nothing until the audio service is connected, and the connection callback runs it again.
	 */
	@Override public void onStart() {
		super.onStart();
		
		if (playlist == null)
			playlist = Podcast24823_PlaylistManager.getCurrentPlaylist();
		// If we have a playlist, attempt to show track index
		// passed to us in the Intent
		if (playlist != null) {
			// An index kept from an earlier start or from saved state wins over the intent's
			// TRACK_INDEX extra.
			if (this.trackIndex != -1) {
				int trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else { 			
				Intent intent = getIntent();
				if (intent != null) {
					int extraId = intent.getIntExtra("TRACK_INDEX", -1);
					if (extraId != -1)
						showTrack(extraId);
				}
			}
		}
		
		// Reloaded on every start so a change made on the preferences screen takes effect when the
		// user returns.
		streamType = PodcastPreferences.getPlayMode(this);
		
		// If not already connected to service then bind.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, with BIND_IMPORTANT raising its priority
		// while bound.
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent startIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24823_cache.dat");
			}
		}

		// Receivers use the local broadcast manager, so they get only broadcasts sent inside this
		// app process. Each is created only if onStop has cleared it, which prevents double
		// registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
		    filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
		    downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
		    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new FileDownloaderReceiver();
		    if (fileDownloaderReceiver != null)
		    	broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
		}
	
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");		
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioCacheReceiver = new AudioCacheServiceReceiver();
	    	if (audioCacheReceiver != null)
	    		broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
		}
		updateSeekBar();
	}

	@Override public void onResume() {
		super.onResume();
	}
	
	@Override public void onPause() {
		super.onPause();
	}
	
	/**
	 * Asks the cache to be saved while the service reference is still set, then unbinds and clears
	 * all four binding flags so the next onStart binds again.
	 */
	@Override public void onStop() {
		super.onStop();
		
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioServiceConnected) {
	        unbindService(audioConnection);
	        audioServiceConnected = false;	        	
	        audioBindRequested = false;
	        audioService = null;
		}
		
		if (cacheServiceBound) {
	        unbindService(cacheConnection);
	        cacheServiceBound = false;
	        cacheServiceBindRequested = false;
	        audioCacheService = null;
		}
		
	    // Receivers are unregistered and nulled so onStart registers fresh ones.
	    if (audioServiceReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if (fileDownloaderReceiver != null) {
	    	broadcastManager.unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
	    }
	    
	    if (audioCacheReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioCacheReceiver);
	    	audioCacheReceiver = null;
	    }
	    
	    // Clearing the seek bar stops seekUpdater from rescheduling, and makes the lazy getters
	    // look the views up again.
	    statusText = null;
	    seekBar = null;
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Takes the playlist manager's current playlist if there is one and shows the requested track;
	 * an intent without TRACK_INDEX keeps the current episode.
	 */
	@Override public void onNewIntent(Intent intent) {
		if (intent == null)
			return;

		setIntent(intent);
		
		Playlist newPlaylist = Podcast24823_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null)
			playlist = newPlaylist;
		
		int extraId = intent.getIntExtra("TRACK_INDEX", -1);						
		if (extraId != -1)
			showTrack(extraId);
	}
	
	/**
	 * Stored under "Track", the key onCreate reads back.
	 */
	@Override public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}
	
	@Override public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Captures the download, cancel, delete and goto items so updateMenuItems can toggle them
	 * without a menu reference.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The base activity's own menu handling gets the inflater and menu last.
		return super.createOptionsMenu(mi, menu);
	}

	/**
	 * goto-current-track is visible only when the service is on this playlist, the playlist has a
	 * current track, and that track is not the one shown.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}
		
		// downloadable means the item can be downloaded and has no local copy yet. Example: a
		// finished download leaves only delete visible, while a not-yet-downloaded item shows
		// download unless the cache reports it busy.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String fromUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && (item.isDownloadable());
			boolean isDownloaded = audioCacheService.hasLocalFile(fromUri);
			boolean downloadable = isDownloadable && !isDownloaded;
			
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
			if (deleteItem != null)
				deleteItem.setVisible(isDownloadable && audioCacheService.hasLocalFile(getCurrentFileUri()));
		}
		else {
			// Hide options for downloading
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The numeric ids 11 to 19 added here are the same ones handled in onContextItemSelected.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ((audioCacheService == null) || (playlist == null))
			return;
					
		AudioItem item = playlist.getItem(trackIndex);
		// First branch: the item needs no download, either because it is not downloadable, does
		// not resolve, or already has a local copy, so only play, pause and stop are offered
		// according to the service state.
		if ((item == null) || !(item.isDownloadable()) || audioCacheService.hasLocalFile(getCurrentFileUri())) {
			if (audioService == null)
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    	if (isPlayingCurrentTrack() && audioService.isPlaying())
		    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
		    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);		    	
	  	  	}						
		}
		else {			
			if (downloadsEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			
			// Streaming is offered only when the cache status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED.
			boolean canStream;
			String fromUri = getCurrentFileUri();
			if (audioCacheService == null)
				canStream = false;
			else {
				CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
				canStream = 
					(status != CacheItem.CacheStatus.STREAMING) && 
					(status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) &&
					(status != CacheItem.CacheStatus.PLAYING) &&		    				
					(status != CacheItem.CacheStatus.PAUSED);
			}
			if (canStream)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			
	    	if (isPlayingCurrentTrack() && audioService.isPlaying())
	    		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    	
	    	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
	    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		
		// Rewind appears only when the seek bar is past the start.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) 
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		
		// The cache service is non-null here, since the method returned earlier when it was null.
		if (audioCacheService.hasLocalFile(getCurrentFileUri())) 
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	/**
	 * Cases ending in break (download and play, stream, play) reach the analytics call after the
	 * switch; cases that return skip it.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 11: // Download and play
	    	if (playlist == null)
	    		return true;
	    	AudioItem playItem = playlist.getItem(trackIndex);
	    	if (playItem == null)
	    		return true;
	    	
	    	// A fresh request code keeps this pending intent distinct from earlier ones; the cache
	    	// service fires it to start playback once the download completes.
	    	int id = RequestCodes.next();
	    	PendingIntent playPendingIntent = 
	    		Podcast24823.getPlayPendingIntent(Podcast24823_Episode.this, playlist, trackIndex, playItem.title, id);

    		if (audioCacheService != null) {
    			String fileUri = getCurrentFileUri();
    			audioCacheService.startDownloadWithAutoplay(
    					fileUri, false, true, playPendingIntent);
    		}
    		else {
    			// Not bound: the same download with autoplay is requested through a DOWNLOAD
    			// intent carrying the URI and the pending intent.
    			Intent startIntent = new Intent(
    					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			startIntent.putExtra(
    					"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
    			startIntent.putExtra(
    					"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
    			startIntent.putExtra(
    					"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
    			startService(startIntent);
    		}	
	    	break;
	    	
	    case 12: // Download
	    	if (audioCacheService != null) {
	    		audioCacheService.startDownload(getCurrentFileUri(), false);
	    	}
	    	else {
		    	Intent startIntent = new Intent(
	    			"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	startIntent.putExtra(
	    			"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
		    	startIntent.putExtra(
	    			"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		    	startService(startIntent);
	    	}
	    	return true;
	    	
	    case 13: // Cancel download
	    	if (audioCacheService != null) {
	    		String fileUri = getCurrentFileUri();
	    		audioCacheService.cancelDownload(fileUri);
	    	}
	    	return true;
	    	
	    case 14: // Stream
	    	playTrack(PlayMode.STREAM);
	    	break;
	    	
	    case 15: // Play
	    	playTrack(streamType);
	    	break;
	    	
	    case 16: // Pause
	    	if (isPlayingCurrentTrack()) 
	    		pausePlayback();
	    	
	    	return true;
	    	
	    case 17: // Stop
	    	// Stop is sent when the service is on this playlist, even if it plays a different
	    	// track from the one shown.
	    	if (isPlayingCurrentPlaylist()) {
		    	Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    	startService(stopIntent);
	    	}
	    	return true;
	    	
	    case 18: // Rewind
	    	// Rewinds the service and zeroes the saved position of the playlist's current item.
	    	// The seek bar is reset only when that item is also the one shown.
	    	if (isPlayingCurrentPlaylist()) {
		    	audioService.seekTo(0);
		    	if ((audioCacheService != null) && (playlist != null)) {
		    		AudioItem currentItem = playlist.getCurrentItem();
		    		if (currentItem != null)
		    			audioCacheService.setProgress(currentItem.uri, 0);
		    	}
		    	if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
		    	}
	    	}
	    	return true;
	    	
	    case 19: // Delete
	    	if (audioCacheService != null)
	    		audioCacheService.deleteItem(getCurrentFileUri());
	    	else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
	    	return true;
	    	
	    default:
	    	return super.onContextItemSelected(item);
	    }
	    Analytics.logEvent("Podcast Episode", "Play", "Podcast24823");
	    return true;
	}
	
	/**
	 * Mirrors the context menu actions for the toolbar items, plus preferences, goto-current-track
	 * and share.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.preferences:
	    		Intent intent = new Intent(this, PodcastPreferences.class);
	    		startActivity(intent);
	        return true;
	        
	    	case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
	    		else {
	    			Intent startIntent = new Intent(
	    				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			startIntent.putExtra(
	    				"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
	    			startIntent.putExtra(
	    				"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
	    			startService(startIntent);
	    		}
	    		return true;
	    		
	    	case R.id.cancel_download:
				if (audioCacheService != null) {
					String fileUri = getCurrentFileUri();
					audioCacheService.cancelDownload(fileUri);
				}
	    		return true;
	    		
	    	case R.id.stop:
	    		if (isPlayingCurrentPlaylist()) {
	    			Intent stopIntent = new Intent(
	    				"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(stopIntent);
	    		}
	    		return true;
	    		
	    	case R.id.rewind:
	    		if (isPlayingCurrentPlaylist()) {
	    			audioService.seekTo(0);
	    			if ((audioCacheService != null) && (playlist != null)) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if (currentItem != null)
	    					audioCacheService.setProgress(currentItem.uri, 0);
	    			}
			    	if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
			    		seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}
	    		}
	    		return true;
	    		
	    	case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else {
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
	    		return true;
	    		
	    	// Jumps to the playlist's current track; a toast explains when there is no playlist or
	    	// no current track.
	    	case R.id.goto_current_track:
	    		int currentTrack = -1;
	    		if (playlist != null)
	    			currentTrack = playlist.getCurrentIndex();
	    		else {
	    			int messageRes = R.string.error_no_playlist;
	    			Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
	    			return true;
	    		}
    			if (currentTrack != -1)
    				showTrack(currentTrack);
    			else {
	    			int messageRes = R.string.no_current_track;
	    			Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    			}
	    		return true;
	    		
	    	// Builds "title (artist, album, date) uri" from whichever parts exist. Example: artist
	    	// "A", no album, and a parseable date gives "T (A, <short date>) uri". With only an
	    	// unparseable date the result is "T () uri". Without a playlist the activity title is
	    	// used instead.
	    	case R.id.share: // Create share intent
	    		String title = getTitle().toString();
	    		String itemDesc = "";
	    		String artist = null;
	    		String album = null;
	    		String pubDate = null;
	    		
	    		if (playlist != null) {
	    			AudioItem shareItem = playlist.getItem(trackIndex);
	    			if (shareItem != null) {
	    				itemDesc = shareItem.title;
	    				artist = shareItem.artist;
	    				album = shareItem.album;
	    				pubDate = shareItem.date;
	    				
	    				boolean hasArtist = (artist != null && artist.length() > 0);
	    				boolean hasAlbum = (album != null && album.length() > 0);
	    				boolean hasDate = (pubDate != null && pubDate.length() > 0);
	    				
	    				if (hasArtist || hasAlbum || hasDate) {
	    					itemDesc += " (";
	    					if (hasArtist) {
	    						itemDesc += artist;
	    						if (hasAlbum)
	    							itemDesc += ", " + album;
	    						if (hasDate) {
	    							Date date = DateParser.parse(pubDate);
	    							if (date != null)
	    								itemDesc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    						}	    						
	    					}
	    					else if (hasAlbum) {
	    						itemDesc += album;
	    						if (hasDate) {
	    							Date date = DateParser.parse(pubDate);
	    							if (date != null)
	    								itemDesc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    						}
	    					}
	    					else if (hasDate) {
	    						Date date = DateParser.parse(pubDate);
	    						if (date != null)
	    							itemDesc += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
	    					
	    					itemDesc += ")";
	    				}

	    				itemDesc += " ";
	    				itemDesc += shareItem.uri;
	    			}
	    			
	    			title = itemDesc;	    					    			
	    		}   		

	    		// Create share intent
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		// store message inside intent
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	    		startActivity(shareIntent);
	    		return true;   	
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Invalidates the options menu only when visibility actually changes, avoiding needless menu
	 * rebuilds.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentTrackItem != null) {
			boolean origVisibility = gotoCurrentTrackItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlayingCurrentPlaylist() && !isCurrentTrackSelected();
			if (origVisibility != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True when the playlist's own current index is the shown episode, whatever the service is
	 * doing.
	 */
	private boolean isCurrentTrackSelected() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * The service is on the same playlist, on any track.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Narrower than isPlayingCurrentPlaylist: it also requires the service's track index to equal
	 * the shown one; it does not check that audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return 
			(audioService != null) && 
			(playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist())) &&
			(audioService.trackIndex == trackIndex);
	}

	/**
	 * Same rules as onPrepareOptionsMenu except that cancel is shown only while actually
	 * downloading, not while queued. Unlike onPrepareOptionsMenu it ignores downloadsEnabled, and
	 * it rebuilds the menu only if some visibility changed.
	 */
	private void updateMenuItems() {
		boolean updateOptionsMenu = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String fromUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && (item.isDownloadable());
			boolean isDownloaded = audioCacheService.hasLocalFile(fromUri);
			boolean downloadable = isDownloadable && !isDownloaded;
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(fromUri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}					
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(fromUri);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = isDownloadable && audioCacheService.hasLocalFile(getCurrentFileUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}
			}
		}
		else {
			// Hide options for downloading
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
		}
		
		if (updateOptionsMenu)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * False while unbound; otherwise true for every status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status != CacheItem.CacheStatus.QUEUED) &&
			   (status != CacheItem.CacheStatus.DOWNLOADING) &&			    				
			   (status != CacheItem.CacheStatus.DOWNLOADED) &&
			   (status != CacheItem.CacheStatus.PLAYING);
	}
	
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status == CacheItem.CacheStatus.QUEUED) ||
		   	   (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * NONE while unbound, so callers can treat an unbound cache like an unknown file.
	 */
	private CacheItem.CacheStatus getDownloadStatus(String fileUri) {
		return 
			(audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE; 
	}

	private void stopStatusBlink() {
		if (statusBlinker != null)
			statusBlinker.stop();
	}
	
	/**
	 * Needs the current-time view to have been looked up already; otherwise the blinker is not
	 * started.
	 */
	private void startStatusBlink() {
		if ((statusBlinker != null) && (timeCurrentText != null)) {
			statusBlinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);	
		return seekBar;
	}
	
	/**
	 * Empty or null URIs never match, since getCurrentFileUri returns "" when nothing is shown.
	 */
	private boolean isCurrentFile(String fromUri) {
		return (fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()));
	}
	
	/**
	 * Returns "" when there is no playlist or the index does not resolve.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		
		return "";
	}
	
	/**
	 * Seek bar position in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
        	return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Handles downloader broadcasts, applying each only when its URI is the shown episode's.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    public FileDownloaderReceiver() {
	    }
	    
	    @Override public void onReceive(Context context, Intent receivedIntent) {
	            String action = receivedIntent.getAction();
	            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
		            	long progress = receivedIntent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
		            	long max = receivedIntent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
		            	// With a known total the text and bar show progress out of the total. A
		            	// total of 0 means unknown size, so only the downloaded byte count is
		            	// shown and the bar is left as it was.
		            	if (max > 0) {
			            	String statusMessage = 
			            		TimeFormatter.formatProgress(
			            			context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));

			            	setStatusMessage(statusMessage);
			            	// Byte counts are longs; they are converted to the int units a
			            	// ProgressBar takes before being applied.
			            	setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(max));
		            	}
		            	else {
			            	String statusMessage = 
		            			TimeFormatter.formatProgress(
		            					context, progress, context.getString(R.string.downloading_x_bytesize));
		                	setStatusMessage(statusMessage);
		            	}
			            
		            	updateMenuItems();
	            	}
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		setStatusText(CacheItem.CacheStatus.CANCELLED);	            		
	            		hideDownloadProgress();
	            		updateMenuItems();
	            	}
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		String errorMessage = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	            		if ((errorMessage != null) && (errorMessage.length() > 0))
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	            		else
	            			setStatusText(CacheItem.CacheStatus.ERROR);
	            		hideDownloadProgress();
	            		updateMenuItems();
	            	}
	            }
	    }
	};
	
	/**
	 * Handles player broadcasts for state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    public AudioServiceReceiver() {
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent receivedIntent) {
	            String action = receivedIntent.getAction();
	            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
	                int playerType = 
	                	receivedIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
	                AudioItem audioItem = 
    					(AudioItem)receivedIntent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
	                
	                // A state is applied only for player type 2 when the playlist's current index
	                // is the shown episode and the broadcast item matches that entry. Any other
	                // state resets this screen to idle.
	                boolean playingCurrentState =
	                	(playerType == 2) &&
	                	(playlist != null) &&
	                	(audioItem != null) &&
	                	(playlist.getCurrentIndex() == trackIndex) && 
	                	(audioItem.isSameAs(playlist.getCurrentItem()));
	                
	                if (playingCurrentState) {
		            	// Enum.valueOf throws for a null or unknown name, so the service must send
		            	// one of the PlaybackState names.
		            	handlePlaybackState(AudioService.PlaybackState.valueOf(stateName));
		            	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
		            		updateGotoTrackMenu();
		            		return;
		            	}
	                }
	                else {
	                	// The broadcast concerns another track or player, so this episode is shown
	                	// as not playing, with the time blinking.
	                	resetProgress();
	                	updateButtons(false);
	                	startStatusBlink();
	                }
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
	            	String fromUri = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
	            	// Applies only to the shown file; the position also becomes the saved progress
	            	// so it survives leaving the screen.
	            	if (isCurrentFile(fromUri)) {
	            		int seekPosition = receivedIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	            		if (getSeekBar() != null) {
		            		seekBar.setProgress(seekPosition);
		            		setCurrentTime(TimeFormatter.format(seekPosition));
	            		}
	            		if (audioCacheService != null)
	            			audioCacheService.setProgress(fromUri, seekPosition);
	            	}
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
	                int trackIndex = receivedIntent.getIntExtra(
	                	"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
	                // The screen follows the service to its new track only when the service is on
	                // this playlist.
	                if (trackIndex != Podcast24823_Episode.this.trackIndex && Podcast24823_Episode.this.isPlayingCurrentPlaylist()) {
	                	showTrack(trackIndex);
	                }
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
	            	if (audioService != null)
	            		setStatusText(CacheItem.CacheStatus.ERROR);
	            }
	    }
	};

	/**
	 * Handles cache broadcasts for downloads, deletion, cancellation, errors and status changes,
	 * each limited to the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    public AudioCacheServiceReceiver() {
	    }
	    
	    @Override public void onReceive(Context context, Intent receivedIntent) {
	            String action = receivedIntent.getAction();
	            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
	            	String filename = receivedIntent.getStringExtra(
	            		"uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
	            	// Reacts only to the two cache files this screen selects.
	            	if (filename != null &&
	            		(filename.equals("audio_cache.dat") ||
	            		 filename.equals("Podcast24823_cache.dat")))
	            		updateMenuItems();
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri()))
	            		updateMenuItems();
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	            		 "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		hideDownloadProgress();
	            		updateMenuItems();
	            		setStatusText(CacheItem.CacheStatus.DOWNLOADED);
	            		// Records DOWNLOADED, along with the live position if this episode is
	            		// playing.
	            		saveCacheStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
	            	}
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		setStatusMessage(context.getString(R.string.status_deleted));
	            		// The deleted message stays for 4.5 seconds, then the line is restored
	            		// from the service's playing or paused state, or else from the cache
	            		// status.
	            		if (handler != null) {
		            		handler.postDelayed(
		            			new Runnable() {
		            				@Override
		            				public void run() {
		            					if (audioService != null) {
		            						if (audioService.isPlaying())
		            							setStatusText(CacheItem.CacheStatus.PLAYING);
		            						else if (audioService.isPaused())
		            							setStatusText(CacheItem.CacheStatus.PAUSED);
		            						else if (audioCacheService != null) {
		            							CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
		            							setStatusText(status);
		            						}
		            					}
		            					else if (audioCacheService != null) {
		            						CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
	            							setStatusText(status);
		            					}
		            					updateMenuItems();
		            				}
		            			}, 4500L);
	            		}
	            		String message = context.getString(R.string.downloaded_file_deleted);
    		    	    Toast.makeText(Podcast24823_Episode.this, message, Toast.LENGTH_LONG).show();
	            	}
	            }
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		setStatusText(CacheItem.CacheStatus.CANCELLED);
	            		updateMenuItems();
	            	}
	            }
	        	else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
	        		String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
	            		String errorMessage = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	            		if ((errorMessage != null) && (errorMessage.length() > 0))
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
	            		else
	            			setStatusText(CacheItem.CacheStatus.ERROR);
	            		updateMenuItems();
	            	}
				}
	            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            	// This action carries the URI under the FILE extra rather than FROM_URI.
	            	String fileUrl = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
	            	if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUri())) {
						String stateName = receivedIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (stateName != null) {
							// Enum.valueOf throws for an unrecognised status name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(stateName);
							setStatusText(status);
							updateMenuItems();
						}
	            	}
				}
	    }
	};
	
	/**
	 * Maps a player state onto buttons, blinking and status text; refreshPlaybackUi applies the
	 * same mapping to the state read directly from the service.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state) {
		updateButtons(state == AudioService.PlaybackState.Playing);
		
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			// While playing, the time text blinks; the status shows the cache status when known,
			// otherwise PLAYING.
			startStatusBlink();
			CacheItem.CacheStatus status;
			String fromUri = getCurrentFileUri();
			status = getCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			// Pausing stops the blinking so the paused time stays readable.
			stopStatusBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			// A stop moves the seek bar back to the start.
			resetProgress();
			startStatusBlink();
			CacheItem.CacheStatus status;
			String fromUri = getCurrentFileUri();
			status = getCacheStatus(fromUri, CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isDownloadable()) {
						// Buffering is shown only for a remote downloadable item without a local
						// copy, since local playback has nothing to buffer.
						boolean showBufferingMessage = 
							(audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri);
						if (showBufferingMessage)	
							setStatusMessage(getString(R.string.buffering));						
					}
				}
			}
		}
	 }

	// Brings buttons, seek bar and status in line with the audio service's current state
	private void refreshPlaybackUi() {
		// Does nothing until the audio service is bound.
		if (audioService == null)
			return;
		
		updateButtons(audioService.isPlaying());
		// Buttons follow isPlaying, while the rest follows the service's state, using the same
		// branches as handlePlaybackState.
		AudioService.PlaybackState state = audioService.getState();
		
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startStatusBlink();
			setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopStatusBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startStatusBlink();
			setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Buffering is shown only for a downloadable item with no local copy, or when the
				// cache is unbound.
				if ((item != null) && item.isDownloadable() &&
					((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Moves the bar and the current-time text back to the start without touching the saved
	 * progress.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    		seekBar.setProgress(0);
    	setCurrentTime("0:00");
	}
}
