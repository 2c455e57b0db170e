/*
 * Shows one episode of the current podcast playlist and drives its playback and offline cache
 * through two bound services. onStart loads the playlist, shows a track, binds the audio and cache
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so any service reference may be null at any time. showTrack sets
 * currentTrackIndex and redraws the labels, seek bar, status text and menu items for that track.
 * User actions send intents to the services or call them directly. Broadcasts from the services
 * update the controls, status text, seek bar and menus, but only when they concern the track on
 * screen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast24831_Episode extends AndromoActivity
{
	/**
	 * Bound audio service reference: set in audioConnection.onServiceConnected and cleared in
	 * onStop or on disconnect, so every use checks it for null.
	 */
	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Set as soon as bindService is called, so onStart and startAndBind do not bind a second time
	 * while the first connection is still pending.
	 */
	private boolean audioBindRequested;
	private Playlist playlist;

	/**
	 * Bound cache service reference with the same lifetime rules as audioService; without it,
	 * cache actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;

	/**
	 * Index of the track on screen within playlist; -1 means none. showTrack sets it only after
	 * the track lookup succeeds, and onSaveInstanceState stores it under "Track".
	 */
	private int currentTrackIndex = -1;
	/**
	 * Flipped by each blinkHandler tick, so the current-time label shows on one tick and hides on
	 * the next.
	 */
	private boolean blinkVisible;

	/**
	 * Kept only when applyThemeColors receives a colour other than white.
	 */
	private int headerColor;

	private boolean shareEnabled = true;
	/**
	 * Static, so the value is shared by every instance of this screen; it gates the download
	 * entries in both menus.
	 */
	private static boolean downloadsAllowed = true;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Resolved once in onCreate and used only to build the analytics label in showTrack.
	 */
	int sourceId = -1;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText, timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Default until onStart reads the saved preference; the play button and the Play menu entry
	 * pass it to playWithMode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept when applyAccentColor is given white and the toolbar theme attribute does not resolve.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * White means "no explicit colour", so the accent is read from the text colour of the toolbar
	 * theme; if that attribute resolves to 0, accentColor keeps its earlier value. Each view is
	 * then tinted if it exists in the inflated layout.
	 */
	private void applyAccentColor(int preferredColor)
	{
		// Update the PLAY/PAUSE BUTTONS
		// Color.WHITE (-1) means the accent colour is taken from the toolbar theme
		if(preferredColor == Color.WHITE)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeId != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			accentColor = preferredColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN );
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN );
		
		// Update the TEXT VIEWS
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(accentColor);
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setTextColor(accentColor);
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null)
			totalTime.setTextColor(accentColor);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if(trackText != null)
			trackText.setTextColor(accentColor);

		TextView dateTxt = (TextView) findViewById(R.id.date_text);
		if(dateTxt != null)
			dateTxt.setTextColor(accentColor);
	}

	@Override
	protected final void applyThemeColors(int headerColor, int accentColor)
	{
		// Update the COLOR BARS
		if(headerColor != Color.WHITE)
		{
			this.headerColor = headerColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.headerColor);
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader != null)
				episodeHeader.setBackgroundColor(this.headerColor);
		}

		// Update the ACCENT ITEMS
		applyAccentColor(accentColor);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24831_activity_title);
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Makes the current time text blink while playback is paused
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily by setCurrentTimeText; before that lookup the tick
			// does nothing, though blinkVisible also stays as it is.
			if(timeCurrentText != null)
			{
				// The flag is read before it is flipped, so starting from false the first tick
				// hides the label and the next one shows it.
				if(blinkVisible)
					timeCurrentText.setVisibility(View.VISIBLE);
				else
					timeCurrentText.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it plays; a paused service gets one update and the
	 * chain stops. Positions are in milliseconds, which matches the seek bar maximum of
	 * track.duration * 1000 set in showTrack.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
				
				// When the service plays another track, the bar is left alone but polling
				// continues while playback goes on.
				if(isCurrentTrackPlaying)
				{
					int progress = audioService.getPosition();
					// A zero or negative position resets the bar and shows 0:00 instead of
					// formatting that value.
					if(progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Posting on the seek bar ties each repeat to that view; once seekBar is cleared
				// in onStop, the next tick stops the chain.
				if(audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener 
	{
		@Override
	    public void onClick(View view) 
		{
	    	// Uses the play mode read from preferences in onStart, so a tap either streams or
	    	// downloads a remote track that is not cached.
	    	playWithMode(playMode);
	    	Analytics.logEvent("Podcast Episode", "Play", "Podcast24831");
	    }
	};
	
	final class PauseClickListener implements View.OnClickListener 
	{
		@Override
	    public void onClick(View view) 
		{
			// pausePlayback does nothing unless the service is playing this exact track of this
			// playlist.
			pausePlayback();
	    }
	};
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling, so the activity closes even if the
		// superclass would otherwise handle back differently.
		this.finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // Must be set before onStart registers the broadcast receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24831_activity_title);
		
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of taking the stub's id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();

			if(controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// These views are looked up after the stub is inflated, so views coming from the inflated
		// controls can be found.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
			
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the button area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
				
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if(sourceId == -1)
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24831");
		
		// The restored index can only be shown if a playlist is already set; otherwise onStart
		// shows it after loading the playlist.
		if(savedInstanceState != null)
		{
			currentTrackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && currentTrackIndex != -1)
				showTrack(currentTrackIndex);
		}
		
		if(playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast24831_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing white makes applyAccentColor take the accent from the toolbar theme.
		applyAccentColor(Color.WHITE);
	}
	
	/**
	 * Adds an entry only when no item with that id exists, so each id from 11 to 19 appears at
	 * most once in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		MenuItem item = menu.findItem(itemId);
		if(item == null)
			menu.add(0, itemId, 0, stringId);
	}
	
	/**
	 * Item ids 11 to 19 are handled in onContextItemSelected. Entries are added only when both the
	 * cache service and a playlist are present; otherwise the menu has just its title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(cacheService != null && playlist != null)
		{
			AudioItem currentTrack = playlist.getItem(currentTrackIndex);

			// This branch covers a remote track that is not yet cached locally: it offers
			// download, cancel and stream. The else branch covers local, asset and cached tracks
			// and offers play.
			if(currentTrack != null && currentTrack.isRemote() && !cacheService.hasLocalFile(getCurrentFileUri()))
			{
				// Download entries need downloads to be allowed and a status that canStartDownload
				// accepts, so a track already queued, downloading, downloaded or playing gets no
				// second download.
				if(downloadsAllowed && canStartDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if(isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				String fileUri = getCurrentFileUri();
				// Stream is offered only when the status is none of the five listed. For example,
				// QUEUED allows streaming, while DOWNLOADING or PAUSED hides the entry.
				boolean canStream = false;
				if(cacheService != null)
				{
					CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
					canStream = cacheStatus != CacheItem.CacheStatus.STREAMING &&
							cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
							cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
							cacheStatus != CacheItem.CacheStatus.PLAYING &&
							cacheStatus != CacheItem.CacheStatus.PAUSED;
				}
				
				if(canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
				// isCurrentTrackPlaying is true only when audioService is non-null, so the
				// following isPlaying call always has a service.
				if(isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{	
				// With no service, isCurrentTrackPlaying returns false, so the condition stops
				// before audioService is used and Play is always added.
				if(audioService == null)
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					
					if(isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					
					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete
			if(cacheService.hasLocalFile(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Picks a path by track type. Local and asset tracks, and remote tracks already cached, are
	 * sent to the audio service with a PLAY intent that seeks to the current bar position.
	 * Uncached remote tracks stream in STREAM mode and are otherwise queued for download with
	 * autoplay. Each path saves the bar position as cache progress first, so the position
	 * survives.
	 */
	private void playWithMode(PlayMode playMode)
	{
		if(playlist != null && playlist.isValidIndex(currentTrackIndex))
			{
	        // An already bound service is given this playlist, player type 2 and autoplay before
	        // any intent is sent; an unbound service receives only the index, player type and seek
	        // position in the PLAY intent.
	        if(audioService != null)
	        {
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 2;
				audioService.setAutoPlay(true);
	        }
	        
			AudioItem currentTrack = playlist.getItem(currentTrackIndex);
			if(currentTrack != null)
			{
				if(currentTrack.isLocalFile() || currentTrack.isAsset()) // LOCAL FILE
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The bar holds milliseconds. If it sits at 90000, the service is asked to
					// seek to 90000 and the cache records 90000 for this uri.
					int progress = getSeekProgress();
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
					
					if(cacheService != null)
						cacheService.setProgress(currentTrack.uri, progress);
							
					updateStatusText(CacheItem.CacheStatus.PLAYING);

					startAndBind(serviceIntent);
				}
				else if (!currentTrack.isLiveStream() && currentTrack.isRemote()) // REMOTE FILE
				{
					if(cacheService != null)
					{
						if(cacheService.hasLocalFile(currentTrack.uri))
						{
							Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
							
							cacheService.setProgress(currentTrack.uri, progress);
							
							// The label reads STREAMING only if the service's current item is this
							// track and it is streaming; otherwise it reads PLAYING for a cached
							// file.
							updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

							startAndBind(serviceIntent);
						}
						else if(playMode == PlayMode.STREAM)
						{
							Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
							
							cacheService.setProgress(currentTrack.uri, progress);
							
							// The opposite case: this label reads PLAYING only if the service
							// already plays this track from a local file, and otherwise STREAMING.
							updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

							startAndBind(serviceIntent);
						}
						else if(canStartDownload(currentTrack.uri))
						{
							String fromUri = currentTrack.uri;

							if(fromUri != null && fromUri.length() > 0)
							{
								// Downloads are written to external storage, so without it the
								// user only gets a toast.
								if(StorageUtils.isExternalStorageAvailable())
								{
									cacheService.setProgress(currentTrack.uri, getSeekProgress());
									
									// A false return from startDownload means the download did not
									// begin, and the user is told so.
									if(!cacheService.startDownload(fromUri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * startService runs every time, so the PLAY or STOP action is delivered. A bind is requested
	 * only when not yet connected, and in that case onServiceConnected sets up the seek bar; when
	 * already connected, it is refreshed here.
	 */
	private void startAndBind(Intent serviceIntent)
	{
		startService(serviceIntent);
		
		if(!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}
	
	/**
	 * Exactly one of play or pause is visible, and the shared button area is rewired so that
	 * tapping it does the opposite of the current state.
	 */
	private void updateControls(boolean playing)
	{
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
			
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if(buttonsView != null)
		{
			if (playing)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false without a cache service. Any status other than the four listed allows a
	 * download; for example NONE, CANCELLED or ERROR return true, so a stopped or failed download
	 * can be started again.
	 */
	private boolean canStartDownload(String fromUri)
	{
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);

		return cacheStatus != CacheItem.CacheStatus.QUEUED &&
			   cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
			   cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
			   cacheStatus != CacheItem.CacheStatus.PLAYING;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Cases that end in break (download and play, stream, play) reach the analytics "Play"
		// event after the switch; the others return true directly and log nothing.
		switch(menuItem.getItemId())
		{
			case 11: // Download & Play
			{
				if(playlist == null)
					return true;
				
				AudioItem currentTrack = playlist.getItem(currentTrackIndex);
				if(currentTrack == null)
					return true;
				
				// A fresh request code keeps this PendingIntent apart from earlier ones, since
				// PendingIntents with an equal intent and request code are shared by the system.
				int customRequestCode = RequestCodes.next();
				PendingIntent pendingIntent = Podcast24831.createPlayPendingIntent(this, playlist, currentTrackIndex, currentTrack.title, customRequestCode);

				if(cacheService != null)
				{
					cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
				}
				else
				{
					// Without a bound cache service, the same request is delivered by starting the
					// service with a DOWNLOAD intent carrying the uri, the autoplay flag and the
					// PendingIntent to run afterwards.
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(serviceIntent);
				}
				
			}
			break;
			
			case 12: // Download
			{
				if(cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			return true;
		
			case 13: // Cancel Download
			{
				if(cacheService != null)
				{
					// Cancel needs the bound service; without one this entry does nothing.
					cacheService.cancelDownload(getCurrentFileUri());
				}
			}
			return true;
			
			case 14: // Stream
			{
				playWithMode(PlayMode.STREAM);
			}
			break;
			
			case 15: // Play
			{
				playWithMode(playMode);
			}
			break;
			
			case 16: // Pause
			{
				if(isCurrentTrackPlaying())
					pausePlayback();
			}
			return true;
	
			case 17: // Stop
			{
				// STOP is sent only when the service holds this same playlist, whichever of its
				// tracks is playing.
				if(isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
			}
			return true;
			
			case 18: // Rewind
			{
				if(isPlaylistPlaying())
				{
					// isPlaylistPlaying guarantees audioService is non-null here. The saved
					// progress is cleared for the playlist's current item, while the bar is
					// cleared only if that item is also the track on screen.
					audioService.seekTo(0);

					if(cacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if(track != null)
							cacheService.setProgress(track.uri, 0);
					}
					
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			
			case 19: // Delete
			{
				if(cacheService != null)
				{
					cacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

			
		// Reached only by the cases ending in break above.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24831");

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References are kept so that onPrepareOptionsMenu and updateMenuItems can toggle
		// visibility without looking the items up again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				// Share is forced onto the action bar with its share icon; when sharing is
				// disabled, it is removed from the menu.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Menu visibility is recomputed from the current service and cache state each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoCurrentTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				// Go-to is shown when the service holds this playlist and its current index is set
				// and differs from the one on screen. For example, playing index 4 while showing 2
				// makes it visible.
				gotoCurrentTrackItem.setVisible(isSamePlaylist && playingIndex != -1 && playingIndex != currentTrackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if(downloadsAllowed && cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			
			AudioItem track = playlist.getItem(currentTrackIndex);
			// Remote and not yet cached; download and cancel depend on this, while delete needs
			// the opposite.
			boolean isRemote = track != null && track.isRemote() && !cacheService.hasLocalFile(fileUri);
			
			if(downloadItem != null)
				downloadItem.setVisible(isRemote && canStartDownload(fileUri));
			
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(fileUri));
			
			if(deleteItem != null)
				deleteItem.setVisible(track != null && track.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
		}
		else
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
			case R.id.goto_current_track:
			{
				// Both branches below set a real message id before the toast, so 0 is never shown.
				int messageResId = 0;
				
				if(playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
						return true;
					}
					else
					{
						messageResId = R.string.no_current_track;
					}
				}
				else
				{
					messageResId = R.string.error_no_playlist;
				}
				
				Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
			}
			break;
			
	        case R.id.preferences:
	        {
   	        	Intent customIntent = new Intent(this, PodcastPreferences.class);
     			startActivity(customIntent);
	        }
	        break;
	
	        case R.id.share:
	        {
	        	// The activity title is the fallback; with a playlist present, the text becomes
	        	// the track summary, or "" when the index has no track.
	        	String shareText = getTitle().toString();

	        	if(playlist != null)
	        	{
	        		String subjectText = "";
	        		AudioItem track = playlist.getItem(currentTrackIndex);
	        		if(track != null)
	        		{
	        			String title = track.title;
	        			String artist = track.artist, album = track.album, dateString = track.date;
	        			boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasDate = dateString != null && dateString.length() > 0;
	        			
	        			// Builds "title (artist, album, date) uri", leaving out each missing part.
	        			// For example, with artist A and album B it gives "T (A, B) uri"; when
	        			// only a date is present and it does not parse, it gives "T () uri".
	        			if(hasArtist || hasAlbum || hasDate)
	        			{
	        				String v = title + " (";
	        				
	        				if(hasArtist)
	        				{
	        					v += artist;
	        					if(hasAlbum)
	        						v += ", " + album;
	        					
	        					if(hasDate)
	        					{
	        						Date date = DateParser.parse(dateString);
	        						if(date != null)
	        							v += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        					}
	        				}
	        				else if (hasAlbum)
	        				{
	        					v += album;
	        					if(hasDate)
	        					{
	        						Date date = DateParser.parse(dateString);
	        						if(date != null)
	        							v += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        					}
	        				}
	        				else if(hasDate)
	        				{
	        					Date date = DateParser.parse(dateString);
	        					if(date != null)
	        						v += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        				}

	        				v += ")";
	        				title = v;
	        			}
	        			
	        			title += " ";
	        			title += track.uri;
	        			
	        			subjectText = title;
	        		}
	        		
	        		shareText = subjectText;
	        	}
	        	
	        	Intent myIntent = new Intent(Intent.ACTION_SEND);
	        	myIntent.setType("text/plain");
	        	// The summary is placed inside the listening_to string resource before sending.
	        	myIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        	startActivity(myIntent);
	        }
	        break;

	        case R.id.download:
			{
				if(cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			break;
		
			case R.id.cancel_download:
			{
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
			}
			break;
			
			case R.id.stop:
			{
				if(isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
			}
			break;
			
			case R.id.rewind:
			{
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if(cacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if(track != null)
							cacheService.setProgress(track.uri, 0);
					}
					
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
			
			case R.id.delete:
			{
				if(cacheService != null)
				{
					cacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
			}
			break;
			
			default:
				return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown only when the static gate allows them for this screen.
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Each start reloads the playlist if it is missing, shows the saved track or the TRACK_INDEX
	 * extra, rereads the play mode, and restores the bindings and receivers that onStop removed.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if(playlist == null)
			playlist = Podcast24831_PlaylistManager.getCurrentPlaylist();
		
		if(playlist != null)
		{
			int trackIndex = -1;
			
			if(currentTrackIndex != -1)
			{
				trackIndex = currentTrackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		// The audio service is only bound here, not started, so with BIND_AUTO_CREATE it runs only
		// while bound until a PLAY intent starts it.
		if(!audioServiceConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// When a connection is still live, the cache files are selected again directly because
		// onServiceConnected will not run again.
		if(!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceConnected && cacheService != null)
		{
			// The same order as in cacheConnection: select the shared cache file, then merge this
			// podcast's own cache file into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24831_cache.dat");
		}
		
		// Each receiver is created and registered only when null; onStop clears them, so every
		// start registers each one exactly once.
		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		if(fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if(audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		
		// Runs now in case the service is already connected; otherwise onServiceConnected calls it
		// later.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Saving happens before cacheService is cleared below.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// The flags are reset along with the references so that the next onStart binds again.
		if(audioServiceConnected)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if(cacheServiceConnected)
		{
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next setStatusMessage or getSeekBar looks the view up again; this also
		// stops progressUpdater at its next tick.
		if(statusText != null)
			statusText = null;
		
		if(seekBar != null)
			seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before teardown, so no tick touches the label after the
		// activity is destroyed.
		blinkHandler.stop();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

    @Override
    public void onNewIntent(Intent intent)
    {
		// The old playlist is kept if the manager returns none, and an index of -1 leaves the
		// track on screen unchanged.
		if(intent != null)
		{
			// Update the intent this Activity was started with
			setIntent(intent);
			
			// Resolve the new playlist
			Playlist possiblyNewPlaylist = Podcast24831_PlaylistManager.getCurrentPlaylist();
			if (possiblyNewPlaylist != null)
				playlist = possiblyNewPlaylist;

			// Request the track to be loaded
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
				showTrack(trackIndex);
		}
    }
	
	/**
	 * The cache status wins unless it is NONE. For example, a cached track that is playing shows
	 * DOWNLOADED rather than the PLAYING default.
	 */
	private CacheItem.CacheStatus resolveStatus(String fileUri, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus status;

		if(cacheService != null)
			status = cacheService.getStatus(fileUri);
		else
			status = CacheItem.CacheStatus.NONE;
		
		if(status != CacheItem.CacheStatus.NONE)
			return status;
		
		return defaultStatus;
	}
	
	/**
	 * Returns false without a cache service; QUEUED counts as well as DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
		return (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	private boolean isDownloading(String fileUri)
	{
		if(cacheService == null)
			return false;
		
		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
		return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Shows free text such as a byte count or error, whereas updateStatusText shows the label of a
	 * status value.
	 */
	private void setStatusMessage(String message)
	{
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if(statusText != null)
			statusText.setText(message);
	}
	
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private CacheItem.CacheStatus getCacheStatus(String itemUri)
	{
		if(cacheService != null)
			return cacheService.getStatus(itemUri);
		else
			return CacheItem.CacheStatus.NONE;
	}

	private void updateStatusText(CacheItem.CacheStatus latestStatus)
	{
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if(statusText != null)
		{
			// STOPPED and READY clear the label rather than showing text.
			if(latestStatus == CacheItem.CacheStatus.STOPPED || latestStatus == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(latestStatus.getLabel(this));
		}
	}
	
	/**
	 * Counts actual visibility changes and invalidates the menu once, only when something changed.
	 * For example, when a download starts, download hides and cancel shows, giving a count of 2
	 * and one invalidate; an unchanged progress broadcast causes none.
	 */
	private void updateMenuItems()
	{
		int invalidateOptions = 0;

		if(cacheService == null || playlist == null)
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateOptions++;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateOptions++;
			}
			
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateOptions++;
			}
		}
		else
		{
			String fileUri = getCurrentFileUri();
			
			AudioItem track = playlist.getItem(currentTrackIndex);
			boolean isRemote = track != null && track.isRemote() && !cacheService.hasLocalFile(fileUri);
			
			boolean wasVisible;
			
			if(downloadItem != null)
			{
		    	wasVisible = downloadItem.isVisible();
		    	boolean shouldShow = isRemote && canStartDownload(fileUri);
				if(wasVisible != shouldShow)
				{
					downloadItem.setVisible(shouldShow);
					invalidateOptions++;
				}
			}
			
			if(cancelDownloadItem != null)
			{
				wasVisible = cancelDownloadItem.isVisible();
		    	// Here cancel follows the DOWNLOADING status only.
		    	boolean shouldShow = isRemote && isDownloading(fileUri);
				if(wasVisible != shouldShow)
				{
					cancelDownloadItem.setVisible(shouldShow);
					invalidateOptions++;
				}
			}
			
			if(deleteItem != null)
			{
				wasVisible = deleteItem.isVisible();
		    	boolean shouldShow = track != null && track.isRemote() && cacheService.hasLocalFile(getCurrentFileUri());
				if(wasVisible != shouldShow)
				{
					deleteItem.setVisible(shouldShow);
					invalidateOptions++;
				}
			}
		}
		
		if(invalidateOptions > 0)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Only positive saved progress moves the bar. A value of 0 resets the bar to the start.
	 */
	private void updateProgress(String fileUri)
	{
		// Without a cache service the bar is left as it is. With positive progress but no seek bar
		// found, resetSeekBar still sets the time label to 0:00.
		if(cacheService != null)
		{
			int progress = cacheService.getProgress(fileUri);
			if(progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				resetSeekBar();
			}
		}
	}
	
	private void refreshStatus(String fileUri)
	{
		if(cacheService != null)
			updateStatusText(cacheService.getStatus(fileUri));
	}
	
	private void setTotalTimeText(String text)
	{
		if(timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		
		if(timeTotalText != null)
			timeTotalText.setText(text);
	}
	
	private void updateGotoTrackItem()
	{
		if(gotoCurrentTrackItem != null)
		{
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
	    	// Shown when the service holds this playlist and its current index differs from the
	    	// one on screen; the menu is invalidated only when visibility changes.
	    	boolean shouldShow = audioService != null && currentTrackIndex != -1 &&  isPlaylistPlaying() && !isCurrentTrackSelected();
			if(wasVisible != shouldShow)
			{
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		
		if(timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	private boolean isCurrentTrack(String fileUri)
	{
		// An empty uri never matches, so the "" returned for a missing track cannot match a
		// broadcast with an empty extra.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackSelected()
	{
		// Compares the playlist's own current index with the one on screen and needs no service.
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}
	
	private boolean isCurrentTrackPlaying()
	{
		// Also requires the service's track index to equal the one on screen; the progress, pause
		// and seek paths depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
	}
	
	private void pausePlayback()
	{
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex)
		{
			// The cache is marked PAUSED before the PAUSE intent goes out, so the stored status
			// matches even before the service reports back.
			if(cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or the index has no track, which the cache lookups and
	 * comparisons above receive as an ordinary key.
	 */
	private String getCurrentFileUri()
	{		
		if(playlist != null)
		{
			AudioItem track = playlist.getItem(currentTrackIndex);
			if(track != null)
				return track.uri;
		}
		
		return "";
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if(getSeekBar() != null)
			return seekBar.getProgress();
		
		return 0;
	}
	
	/**
	 * Does nothing without a bound service. When the service is prepared on this exact track, the
	 * bar takes its live duration and position and polling starts; otherwise the bar shows the
	 * progress saved in the cache. The listener and control state are set in both cases.
	 */
	private void setupSeekBar()
	{
		// Try and find the seek bar for updating
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if(seekBar != null && audioService != null)
    	{
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.trackIndex == currentTrackIndex;
    		
	    	if(audioService.isPrepared() && isCurrentTrackPlaying)
	    	{
	    		seekBar.setMax(audioService.getDuration());
	    		
	    		int progress = audioService.getPosition();
	    		
	    		if(progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

	    		int duration = audioService.getDuration();
	    		// Total time uses the live duration here, replacing the figure from the playlist
	    		// metadata set in showTrack.
	    		setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
	    		
				// Polling starts only while playing, since a paused position does not change.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
	    	}
	    	else
	    	{
	    		AudioItem data = playlist != null ? playlist.getItem(currentTrackIndex) : null;
	    		
	    		if(cacheService != null && data != null)
	    		{
		    		int progress = cacheService.getProgress(data.uri);
		    		if(progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	    		}
	    		else
				{
	    			// Without saved progress data the bar returns to 0, but the time label keeps
	    			// its text.
	    			seekBar.setProgress(0);
				}
	    	}
	    	
	    	seekBar.setOnSeekBarChangeListener(
    			new SeekBar.OnSeekBarChangeListener() 
    			{
    				@Override
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    				{
    					// fromUser excludes the setProgress calls made by the updater and by
    					// broadcasts, so those never seek back or overwrite saved progress. A drag
    					// seeks the service only when it plays this track, but is always saved as
    					// progress.
    					if(fromUser && audioService != null)
    					{
    						boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    						boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.trackIndex == currentTrackIndex;
    						if(isCurrentTrackPlaying)
    							audioService.seekTo(progress);
    						
    						setCurrentTimeText(TimeFormatter.format(progress));
    						
    						if(cacheService != null)
    							cacheService.setProgress(getCurrentFileUri(), progress);
    					}
    				}

    				@Override
    				public void onStartTrackingTouch(SeekBar seekBar){}

    				@Override
    				public void onStopTrackingTouch(SeekBar seekBar){}
    			});
	    	
	    	// Shows pause only when the service is playing this very track.
	    	updateControls(audioService.isPlaying() && isCurrentTrackPlaying);
    	}
	}
	
	private void startBlinking()
	{
		if(blinkHandler != null)
			blinkHandler.start();
	}
	
	private void stopBlinking()
	{
		// Blinking stops only once the label has been looked up; until then the timer keeps
		// running.
		if(blinkHandler != null && timeCurrentText != null)
		{
			blinkHandler.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An index without a track returns early and leaves currentTrackIndex unchanged. It is
	 * assigned before the rest runs, so getCurrentFileUri and the status, progress and menu
	 * helpers below all refer to the new track.
	 */
	private void showTrack(int trackIndex)
	{
		if(playlist == null)
			return;
		
		AudioItem track = playlist.getItem(trackIndex);
		if(track == null)
			return;
		
		currentTrackIndex = trackIndex;
		
		String itemTitle = track.title;
		String itemDescription = track.description;
		
		String relativeDateText = "";
		
		if(track.date != null && track.date.length() > 0)
		{
			Date date = DateParser.parse(track.date);
			Date nowDate = new Date();
			
			// An unparseable date is shown as its raw string instead of a relative span.
			if(date != null)
				relativeDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				relativeDateText = track.date;
		}
		
		TextView title =(TextView) findViewById(R.id.title_text);
		if(title != null)
			title.setText(itemTitle);

		TextView trackLabel =(TextView) findViewById(R.id.track_text);
		if(currentTrackIndex != -1 && playlist != null)
		{
			// The label is 1-based: index 0 in a 12-track playlist reads as 1 of 12.
			String trackString = getString(R.string.x_of_y, currentTrackIndex+1, playlist.size());
			if(trackLabel != null)
			{
				trackLabel.setText(trackString);
				trackLabel.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(trackLabel != null)
				trackLabel.setVisibility(View.GONE);
		}
		
		TextView date =(TextView) findViewById(R.id.date_text);
		if(relativeDateText != null && relativeDateText.length() > 0)
		{
			if(date != null)
			{
				date.setText(relativeDateText);
				date.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(date != null)
				date.setVisibility(View.GONE);
		}
		
		TextView description =(TextView) findViewById(R.id.description_text);
		if(description != null)
			description.setText(itemDescription != null ? itemDescription : getString(R.string.no_description));
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
		String artists = "";
		if(artists.length() > 0)
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if(artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if(artistText != null)
			{
				artistText.setText(artists);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if(artistLine != null)
				artistLine.setVisibility(View.GONE);

			if(artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		refreshStatus(track.uri);
		
		// The download bar stays visible only while this track is downloading.
		if(getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// Duration is in seconds and the bar is in milliseconds, so 95 gives a maximum of 95000.
		// The maximum is set before updateProgress, because SeekBar clamps progress to its current
		// maximum.
		if(track.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(track.duration));

			if(getSeekBar() != null)
				seekBar.setMax(track.duration * 1000);
		}
		updateProgress(track.uri);
		
		updateGotoTrackItem();
		updateMenuItems();
		
		// Control and status state come from the service as it is now, so a newly shown track
		// picks up any ongoing playback.
		refreshPlaybackState();
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", itemTitle);
	}
	
	private void resetSeekBar()
	{
		if(getSeekBar() != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}
	
	/**
	 * Pulls the state from the bound service, while applyPlaybackState receives a state from a
	 * broadcast. Preparing shows "buffering" only for a remote track that is not cached; other
	 * states return early without touching the status text.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus defaultCacheStatus;
			
			if(state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				defaultCacheStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			}
			else if(state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				defaultCacheStatus = CacheItem.CacheStatus.PAUSED;
			}
			else if(state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				defaultCacheStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			}
			else
			{
				if(state == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(currentTrackIndex);
						if(track != null && track.isRemote() && (cacheService == null || !cacheService.hasLocalFile(track.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			
			updateStatusText(defaultCacheStatus);
		}
	}
	
	private void applyPlaybackState(AudioService.PlaybackState newState)
	{
		// Here the controls follow the broadcast state rather than asking the service.
		updateControls(newState == AudioService.PlaybackState.Playing);

		CacheItem.CacheStatus defaultCacheStatus;

		if(newState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			stopBlinking();
			defaultCacheStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
		}
		else if(newState == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			defaultCacheStatus = CacheItem.CacheStatus.PAUSED;
		}
		else if(newState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			defaultCacheStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
		}
		else
		{
			if(newState == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrackIndex);
					if(track != null && track.isRemote())
					{
						if (cacheService == null || !cacheService.hasLocalFile(track.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		
		updateStatusText(defaultCacheStatus);
	}

	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// The binder holds the service through a reference whose get() may give null; then the
			// connection is treated as not made.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			if(audioService == null)
				return;
			
			audioServiceConnected = true;
			
			setupSeekBar();
			
			if(playlist != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service holds the same playlist, its instance is adopted so current
				// indexes match. A different playlist is replaced only when the service is idle,
				// not preparing, playing or paused. An empty or missing playlist is always
				// replaced.
				if(newPlaylist != null && newPlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(newPlaylist))
					{
						playlist = newPlaylist;
					}
					else if(newPlaylist.playbackState != AudioService.PlaybackState.Preparing && 
							newPlaylist.playbackState != AudioService.PlaybackState.Playing && 
							newPlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
				}
        		
				supportInvalidateOptionsMenu();
				
				// Resumes the paused-state blink when the service is paused on the track shown
				// here.
				if(audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					if(currentTrack != null)
					{
						if(currentTrack.isSameAs(audioService.getCurrentItem()))
							startBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// uses player type 2 and belongs to this activity class, then shows its current
				// track.
				Playlist newPlaylist = audioService.getPlaylist();
				
				// 2 is the player type used by this screen
				if(newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String localClassName = getClass().getName();
					if (localClassName.equals(newPlaylist.activityClassName) || localClassName.contains(newPlaylist.ownerName))
					{
						playlist = newPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) 
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			// Marked connected even when the reference is null, so onStart will not bind again
			// until onStop resets the flag.
			cacheServiceConnected = true;

			if(cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24831_cache.dat");

				if(playlist != null)
				{
					AudioItem currentTrack = playlist.getItem(currentTrackIndex);
					if(currentTrack != null)
					{
						refreshStatus(currentTrack.uri);
						
						// Saved progress is loaded only when the service is not live on this
						// track; otherwise setupSeekBar shows the live position.
						boolean isCurrentTrackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())  && audioService.trackIndex == currentTrackIndex;
						if(audioService == null || !isCurrentTrackPlaying)
							updateProgress(currentTrack.uri);
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceConnected = false;
			cacheService = null;
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String audioStateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem itemParcelable = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A state change applies only to player type 2 and only when the playlist's
				// current item is both at the shown index and the same item the broadcast names;
				// any other state change resets the controls to not playing. The STATE extra must
				// name a PlaybackState constant, since valueOf accepts nothing else.
				if(playerType == 2 && playlist != null && itemParcelable != null && playlist.getCurrentIndex() == currentTrackIndex && itemParcelable.isSameAs(playlist.getCurrentItem()))
				{
					applyPlaybackState(AudioService.PlaybackState.valueOf(audioStateName));
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioStateName);
					// When playback starts, the go-to entry is rechecked, since the playing track
					// may now differ from the one shown.
					if(state == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{	
					resetSeekBar();
					updateControls(false);
					stopBlinking();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts are matched by file uri, and the position is also saved as
				// cache progress.
				String filePath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				boolean isCurrent = isCurrentTrack(filePath);
				
				if(isCurrent)
				{
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					
					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if(cacheService != null)
						cacheService.setProgress(filePath, seekPosition);
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Ignored
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// The screen follows the service to a new track only when the service plays this
				// playlist.
				if(trackIndex != currentTrackIndex && isPlaylistPlaying())
					showTrack(trackIndex);
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if(audioService != null)
					updateStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Download progress is matched on the FROM_URI extra against the track on screen.
				boolean isCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				
				if(isCurrent)
				{
					long totalBytesToDownload = 0, totalBytesDownloaded = 0;
					
					totalBytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					totalBytesToDownload = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// A known total gives an "x of y" text and a bar, which hides once progress
					// reaches the maximum: 5 of 10 units shows it, and 10 of 10 hides it. An
					// unknown total of 0 gives only a byte count.
					if(totalBytesToDownload > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, totalBytesDownloaded, totalBytesToDownload, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Byte counts are longs, while ProgressBar takes ints, so both are
						// converted with the same function first.
						int progress = TimeFormatter.toProgressUnits(totalBytesDownloaded);
						int max = TimeFormatter.toProgressUnits(totalBytesToDownload);
						
						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						
						if(downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatProgress(context, totalBytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean isCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				
				if(isCurrent)
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean isCurrent = fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
				
				if(isCurrent)
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// The service's own message is preferred; without one, the generic ERROR label
					// is shown.
					if(errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24831_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if(isCurrent)
						updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if(isCurrent)
					{
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						
						// cacheService and playlist can still be null while the service
						// connections are being re-established.
						if(fileUri != null && cacheService != null && playlist != null)
						{
							// When a download finishes, the service's current position is saved as
							// progress with DOWNLOADED. Without the service on this track, -1 marks
							// "no position" and only the status is set.
							int stopPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							
							if (stopPosition != -1)
								cacheService.setProgressWithStatus(fileUri, stopPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								cacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if(isCurrent)
					{
						// The "deleted" note stays for 4500 ms, then the status is recomputed from
						// the service if it is playing or paused, and otherwise from the cache.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if(handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if(audioService != null)
									{
										if(audioService.isPlaying())
											updateStatusText(CacheItem.CacheStatus.PLAYING);
										else if(audioService.isPaused())
											updateStatusText(CacheItem.CacheStatus.PAUSED);
										else if(cacheService != null)
											updateStatusText(cacheService.getStatus(getCurrentFileUri()));
									}
									else
									{
										if(cacheService != null)
											updateStatusText(cacheService.getStatus(getCurrentFileUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast uses the activity as its context rather than the receiver's
						// context.
						Toast.makeText(Podcast24831_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if (isCurrent)
					{
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if (isCurrent)
					{
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							updateStatusText(CacheItem.CacheStatus.ERROR);
						
						updateMenuItems();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileUri != null && fileUri.length() > 0)
				{
					boolean isCurrent = fileUri.equals(getCurrentFileUri());
					if (isCurrent)
					{
						String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if(statusString != null)
						{
							// The STATUS extra must name a CacheStatus constant for valueOf to
							// accept it.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

}
