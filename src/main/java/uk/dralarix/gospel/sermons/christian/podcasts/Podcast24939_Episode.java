/*
 * An Android activity that shows one podcast episode from a playlist and controls its playback and
 * its offline copy. In onStart it binds to two services: an audio service that plays tracks, and
 * an audio cache service that downloads files and keeps a status and a saved position for each
 * URL. It also registers three local broadcast receivers, and onStop undoes the bindings and the
 * registrations. showTrack fills the views for trackIndex and then brings the status text, seek
 * bar, menu items and play/pause buttons into line; the service callbacks and receivers call the
 * same helpers when anything changes. Most actions call the bound service objects directly and
 * fall back to sending intents to the services when no binding is available.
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
 * Supplies the AndromoActivity hooks for this episode screen. Fields that hold service, receiver
 * or view references are cleared in onStop and looked up or rebuilt again in onStart or lazily by
 * the helpers.
 */
public class Podcast24939_Episode extends AndromoActivity {
	
	/**
	 * Stays -1 until onCreate looks up the activity index; showTrack uses it only to build the
	 * analytics category name.
	 */
	int podcastId = -1;
	
	/**
	 * Static, so it is shared by every instance. It is private and never reassigned in this class,
	 * so download options depend only on the cache state checked alongside it.
	 */
	private static boolean canDownload = true;
	
	// Track
	private int trackIndex = -1;

	/**
	 * Shared across instances; shouldShowAds asks it whether ads may be shown.
	 */
	private static AdGate licenseChecker = new AdGate(); 
	
	// Share action configuration
	private boolean shareEnabled = true;

	// Playmode
	private PlayMode playMode = PlayMode.STREAM;
	
	// A handler for delayed status updates
	private final Handler handler = new Handler();
	
	// UI
	private boolean audioBindRequested;
	/**
	 * True only between a successful onServiceConnected and onServiceDisconnected or onStop.
	 * audioBindRequested stops onStart from issuing a second bindService while one is already
	 * pending.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set only when applyThemeColors receives a value other than -1, and then used as the
	 * background of the controls and the episode header.
	 */
	private int headerColor;
	/**
	 * Tint for the play/pause icons and the time, status, track and date texts.
	 * applyThemeColor(-1) in onCreate replaces it when the toolbar theme resolves.
	 */
	private int accentColor = 0 | 0xdfffffff;
	/**
	 * The option menu items are captured in onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every helper that toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrack;
	/**
	 * Cached view references that are looked up lazily. onStop drops statusText and seekBar, and
	 * refreshPlaybackUi always looks the seek bar up again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Visibility that the next blink tick applies to the current time text; it starts false, so
	 * the first tick hides the text.
	 */
	private boolean blinkVisible;
	
	// Current playlist
	private Playlist playlist;
	
	// Service to play music in background
	private AudioService audioService;
	/**
	 * Reconciles the activity's playlist with the service's playlist once the audio service binds,
	 * then refreshes the menu and the blinking state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through a reference that can be empty; in that case
            // the method returns and audioServiceConnected stays false.
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
            	// The service reference was released
            	return;
            }
            audioServiceConnected = true;
            // Update the UI with the current playback values if a track is playing
            refreshPlaybackUi();
            if (playlist != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // There are three cases. An empty service receives this playlist. A service
	            // holding the same playlist supplies its own object. A service holding a different
	            // playlist is switched only if that playlist is not Preparing, Playing or Paused,
	            // so other audio keeps playing.
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	// The service may not have a playlist yet, or it may have lost it
	            	audioService.setPlaylist(playlist);
	            	// Player type 2 is the value this activity sends in every PLAYER_TYPE extra
	            	// and requires in STATE_CHANGED broadcasts and when adopting the service's
	            	// playlist.
	            	audioService.playerType = 2;
	            } else if (playlist.isSamePlaylist(servicePlaylist)) {
	            	// The service has the current playlist, and it's not empty
		            // Set the class' playlist variable to use the service's playlist
	            	// so that the title of the playing track can be shown
		            playlist = servicePlaylist;
	            } else {
	            	// The service has another playlist
	            	// Only assign the current playlist if nothing is currently playing
	            	if (servicePlaylist.playbackState != PlaybackState.Preparing && 
	            			servicePlaylist.playbackState != PlaybackState.Playing && 
	            			servicePlaylist.playbackState != PlaybackState.Paused) {
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 2;
	            	}
	            }
	            // Rebuilds the menu so that onPrepareOptionsMenu can compute the
	            // goto-current-track visibility now that the service is available.
	            supportInvalidateOptionsMenu();
	            // Blink the current time if this track is paused
	            if (audioService != null) {
					// Blinking starts only if the service's current index is the shown track, the
					// service is Paused, and the playlist's current item is the same item the
					// service holds.
					if (playlist.getCurrentIndex() == trackIndex) {
			    		if (audioService.state == PlaybackState.Paused) {
					    	AudioItem item = playlist.getCurrentItem();
					    	if (item != null && item.isSameAs(audioService.getCurrentItem())) {
					    		startBlinking();
				    		}
			    		}
					}
	            }
            } else {
				// Check if the current service has already been running with a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only if
				// it is non-empty, uses player type 2 and belongs to this activity. It belongs if
				// the class name equals activityClassName or contains ownerName; for example, an
				// ownerName of Podcast24939 would match this class's name.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// See if the episode's class matches the playlist's class name or base name
					String className = Podcast24939_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || 
							className.contains(servicePlaylist.ownerName)) {
						// Set the class' playlist variable to use the service's playlist
						// so that the title of the playing track can be shown
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
            }
        }

        // The binding was lost, so the reference is cleared and every helper treats the audio
        // service as absent until onStart binds again.
        public void onServiceDisconnected(ComponentName name) {
        	audioServiceConnected = false;
        	audioService = null;
        }
    };
    
	// Download/cache service to save online files locally
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Loads the cache files when the cache service binds and then brings the status, position and
	 * download menu of the shown track into line.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // Set even when the reference turns out empty, so onStart will not request another
            // bind until onStop resets the flag.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Load the cache files
            	audioCacheService.selectCache("audio_cache.dat");
            	audioCacheService.loadAndMerge("Podcast24939_cache.dat");
            	if (playlist != null) {
            		// Update cache status indication for the current item
	    			AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null) {
	    				updateCacheStatus(item.uri);
		    			// The saved position is loaded only when no audio service is connected, or
		    			// when it plays another playlist or another track; otherwise
		    			// refreshPlaybackUi already shows the live position.
		    			if (audioService == null || 
		    					(!playlist.isSamePlaylist(audioService.getPlaylist()) ||
			    				audioService.trackIndex != trackIndex)) {
		    				// Audio service not available or something else playing
	    					updateProgressFromCache(item.uri);
		    			}
	    			}
            		// Show or hide the download menu items
            		updateDownloadMenuItems();
            	}
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
    };

	/**
	 * Starts the audio service with the given intent and binds to it
	 * if it is not connected yet.
	 */
	private void startAudioService(Intent intent) {
		// The service is started before it is bound so that it keeps running as a started service
		// after this activity unbinds in onStop.
		startService(intent);
		// When already connected, binding again adds nothing, so only the seek bar and buttons are
		// refreshed.
		if (!audioServiceConnected) {
			audioBindRequested = true;
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    } else {
	    	refreshPlaybackUi();
	    }
    }


	/*
	 * Overrides 
	 */

	@Override
	protected final String getActivityType(){
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle(){
		return getString(R.string.Podcast24939_activity_title);
	}

	@Override
	public final String[] getActivityClasses(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared AdGate allows it for the key "none".
		return licenseChecker.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final boolean isHomeActivity(){
		return true;
	}

	@Override
	public final void loadAds(){
		super.loadAds();
		// Loads the banner into contentAdLayout after the base class has loaded its ads; onCreate
		// loads the same banner.
		AdLoader.loadBanner(this, 
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24939_activity_title);
    	
        // Update the UI elements with click listeners for the audio controls view

    	final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated straight away so that the play, pause and buttons views below
        // can be found. With View.NO_ID, the inflated root keeps the id from its own layout.
        if (controlsStub != null) {
        	// Inflate early so the UI elements can be found
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
        	View controlsView = controlsStub.inflate();
        	// Hide the controls if the layout could not be inflated
        	if (controlsView == null) {
        		controlsStub.setVisibility(View.GONE);
        	}
        }
    	// Each button is looked up only if not yet cached. Registering it for a context menu lets
    	// a long press on play, pause or the buttons area open onCreateContextMenu.
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
        
        // Look up the podcast id for this class
        if (podcastId == -1) {
        	// This index is passed to AppUtils.getActivityName in showTrack to name the analytics
        	// category.
        	podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24939");
        }
        
        // Restore the saved track
        if (savedInstanceState != null) {
	        // The index saved under "Track" in onSaveInstanceState is shown later by onStart,
	        // which calls showTrack(trackIndex) once the playlist has been loaded.
	        trackIndex = savedInstanceState.getInt("Track");
	        
	        if (playlist != null && trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
        }
        if (playlist != null && trackIndex == -1) {
        	// Get the intent data to set the selected track
            Intent intent = getIntent();
            if (intent != null) {
            	int index = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast24939_PlaylistManager.getCurrentPlaylist();
	            showTrack(index);
	        }
        }
        
        AdLoader.loadBanner(this, 
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Set the volume control stream type for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 makes applyThemeColor take the accent from the toolbar theme's text color.
        applyThemeColor(-1);
    }
    
	/**
	 * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. Items
	 * that can play now get play, pause and stop; remote items that are not cached get download,
	 * cancel and stream; rewind and delete depend on the progress and the cache.
	 */
	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, 
    		final ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	if (menu == null) return;

    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	// Without the cache service or a playlist, only the header title is shown.
    	if (audioCacheService == null || playlist == null) {
    		return;
    	}
		String url = getCurrentItemUrl();
		AudioItem item = playlist.getItem(trackIndex);
    	// This branch covers a missing item, a local item or a cached item; the else branch covers
    	// remote items that are not cached yet.
    	if (item == null || !item.isRemote() || audioCacheService.isCached(url)) {
    		if (audioService == null) {
    			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
    				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
    			}
    		} else {
    			// Play is offered unless this exact track is playing, pause only while it plays,
    			// and stop while it plays or is paused.
    			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
    				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
    			}
    			if (isPlayingThisTrack() && audioService.isPlaying()) {
    				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isPlayingThisTrack() &&
    					(audioService.isPlaying() || 
    					audioService.isPaused())) {
    				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
    			}
    		}
    	} else {
    		// Both download entries need the cache status to be other than QUEUED, DOWNLOADING,
    		// DOWNLOADED or PLAYING.
    		if (Podcast24939_Episode.canDownload && 
					isDownloadAvailable(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
    		}
    		if (isQueuedOrDownloading(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
    		}
    		// Offer streaming only if the track is not streamed, downloaded or played yet
    		CacheStatus status = audioCacheService.getStatus(getCurrentItemUrl());
    		// Streaming is offered only when the cache status shows no stream, download or
    		// playback under way for this URL.
    		if (status != CacheStatus.STREAMING && 
    				status != CacheStatus.DOWNLOADING && 
    				status != CacheStatus.DOWNLOADED && 
    				status != CacheStatus.PLAYING && 
    				status != CacheStatus.PAUSED) {
    			addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
    		}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() &&
					(audioService.isPlaying() || 
					audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentItemUrl())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Checks findItem first, so calling it again for the same id adds no duplicate entry. The id
	 * is what onContextItemSelected switches on.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int resId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	  	
	  	Intent intent;
	  	
	  	// The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
	  	// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	  	switch (item.getItemId()) {
	  		case 11:
	  			if (playlist != null) {
    				AudioItem track = playlist.getItem(trackIndex);
    				if (track != null) {
		  				// A fresh request code keeps this PendingIntent separate from earlier
		  				// ones, so a pending autoplay for another track is not replaced.
		  				int trackRequestCode = RequestCodes.next();
    					PendingIntent playPendingIntent = Podcast24939.createPlayPendingIntent(
    							this, playlist, trackIndex, track.title, trackRequestCode);
	  		  			// With a bound cache service the download is started directly; otherwise
	  		  			// the same request goes as a DOWNLOAD intent carrying AUTOPLAY and the
	  		  			// play PendingIntent.
	  		  			if (audioCacheService  != null) { 
	  		  				audioCacheService.startDownloadWithAutoplay(getCurrentItemUrl(), false, true, playPendingIntent);
	  		  			}
	  		  			else {
	  		  				// Let the audio cache service start playing the 
	  		  				// track when the download is complete
		  					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, 
		  							getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
		    				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
		    				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
		    	            startService(intent);
	  		  			}
	  		  			// break leads to the analytics event after the switch. If the playlist or
	  		  			// track is missing, the case returns true without logging.
	  		  			break;
		    		}
	  			}
	  			return true;
	  		case 12:
	  			// Download the item instead of streaming it
	  			if (audioCacheService != null) {
	  				// Download only, with AUTOPLAY false in the intent fallback.
	  				audioCacheService.startDownload(getCurrentItemUrl(), false);
	  			} else {
	  				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, 
	  						getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
		    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		            startService(intent);
	  			}
	  			return true;
	  		case 13:
	  			// Cancel a download
	  			if (audioCacheService != null) {
	  				audioCacheService.cancelDownload(getCurrentItemUrl());
	  			}
	  			return true;
			case 14:
				// Stream ignores the preferred play mode, while plain play (15) uses the mode read
				// from preferences in onStart.
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(playMode);
			    break;
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
		  		// Stop is sent only when the service holds this playlist, and always as an intent,
		  		// even when the service is bound.
		  		if (isPlaylistActive()) { 
		  			// Stop the audio
		            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, 
		            		getApplicationContext(), AudioService.class);
		            startService(intent);
		  		}
			    return true;
			case 18:
				// Rewind current track
		  		if (isPlaylistActive()) {
		  			// The service seeks to 0 and position 0 is saved for the playlist's current
		  			// item, which may be a different track from the shown one. The seek bar resets
		  			// only if the shown track is the one in the service.
		  			audioService.seekTo(0);
		  			if (audioCacheService != null && playlist != null) {		  				
			  			AudioItem startedOrPausedItem = playlist.getCurrentItem();
			  			if (startedOrPausedItem != null) {
			  				audioCacheService.setProgress(startedOrPausedItem.uri, 0);
			  			}
		  			}
		  			if (getSeekBar() != null && isPlayingThisTrack()) {
		  				seekBar.setProgress(0);
		  				setCurrentTimeText("0:00");
		  			}
		  		}
			    return true;
			case 19:
	  			// Delete the existing file from the cache
	  			if (audioCacheService != null) {
	  				audioCacheService.deleteItem(getCurrentItemUrl());
	  			} else {
	  				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, 
	  						getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
		            startService(intent);
	  			}
	  			return true;
	  		default:
	            return super.onContextItemSelected(item);
		}
	  	// Reached only by cases that break: 11 with a track, 14 and 15.
	  	Analytics.logEvent("Podcast Episode", "Play", "Podcast24939");
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
    	// setIntent makes later getIntent calls in onStart see this intent. The newest playlist
    	// from the playlist manager replaces the current one, and TRACK_INDEX is shown only when
    	// present.
    	if (intent != null) {
	        setIntent(intent);
        	Playlist lastLoadedPlaylist = Podcast24939_PlaylistManager.getCurrentPlaylist();
        	if (lastLoadedPlaylist != null) {
        		this.playlist = lastLoadedPlaylist;
        	}
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
	            showTrack(index);
        	}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The download, cancel, delete and goto items are kept so that visibility can be toggled
        // later without searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set Share as an action button
		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
        
        return super.createOptionsMenu(inflater, menu);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
  		// goto-current-track is visible only when the service holds the same playlist, that
  		// playlist has a current index, and the index differs from the shown track. For example,
  		// the service on track 3 while track 5 is shown makes it visible.
  		if (gotoCurrentTrack != null) {
  			// Only enable this menu if a playlist is set and the current track does not match
  			if (playlist == null || audioService == null) {
  		   		gotoCurrentTrack.setVisible(false);
  			} else {
  				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
  				int currentTrackIndex = playlist.getCurrentIndex();
  				gotoCurrentTrack.setVisible(
  						samePlaylist && 
  						currentTrackIndex != -1 && 
  						currentTrackIndex != trackIndex
  						);
  			}
  		}
  		
  		// Download shows for remote items that are not cached and are available to download;
  		// cancel shows for remote items that are not cached and are queued or downloading; delete
  		// shows for cached remote items. Without the cache service or a playlist all three are
  		// hidden.
  		if (canDownload && audioCacheService != null && playlist != null) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
	    	boolean enable = item != null &&
					item.isRemote() && !audioCacheService.isCached(url);
    		if (downloadItem != null) {
    			downloadItem.setVisible(enable && isDownloadAvailable(url));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(enable && isQueuedOrDownloading(url));
    		}
      		if (deleteItem != null) {
   				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentItemUrl()));
   			}
  		} else {
    		if (downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(false);
    		}
  		}
		
	    return super.onPrepareOptionsMenu(menu);
	}

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.goto_current_track:
    			// The toast defaults to "no playlist"; if there is a playlist but its current
    			// index is -1, it says "no current track" instead.
    			int message = R.string.error_no_playlist;
    			if (playlist != null) {
    				int currentTrackIndex = playlist.getCurrentIndex();
        			if (currentTrackIndex != -1) {
        				showTrack(currentTrackIndex);
        				return true;
        			}
    				message = R.string.no_current_track;
    			}
    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    			return true;
    		// Same steps as context item 18: seek to 0, save 0 for the playing item, and reset the
    		// bar only when the shown track is playing.
    		case R.id.rewind:
		  		if (isPlaylistActive()) {
		  			// Rewind current track
		  			audioService.seekTo(0);
		  			if (audioCacheService != null && playlist != null) {		  				
			  			AudioItem startedOrPausedItem = playlist.getCurrentItem();
			  			if (startedOrPausedItem != null) {
			  				audioCacheService.setProgress(startedOrPausedItem.uri, 0);
			  			}
		  			}
		  			if (getSeekBar() != null && isPlayingThisTrack()) {
		  				seekBar.setProgress(0);
		  				setCurrentTimeText("0:00");
		  			}
		  		}
			    return true;
    		case R.id.stop:
		  		if (isPlaylistActive()) { 
		  			// Stop the audio
		            Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, 
		            		getApplicationContext(), AudioService.class);
		            startService(stopIntent);
		  		}
			    return true;
     		case R.id.cancel_download:
	  			if (audioCacheService != null) {
	  				audioCacheService.cancelDownload(getCurrentItemUrl());
	  			}
	  			return true;
			case R.id.download:
	  			if (audioCacheService != null) {
	  				audioCacheService.startDownload(getCurrentItemUrl(), false);
	  			} else {
	  				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, 
	  						getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
		    		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		            startService(intent);
	  			}
	  			return true;
    		case R.id.delete:
	  			if (audioCacheService != null) {
	  				audioCacheService.deleteItem(getCurrentItemUrl());
	  			} else {
	  				Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, 
	  						getApplicationContext(), AudioCacheService.class);
	  				deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
	  				startService(deleteIntent);
	  			}
	  			return true;
            case R.id.preferences:
            	Intent preferencesIntent = new Intent(this, 
            			PodcastPreferences.class);
            	startActivity(preferencesIntent);
    			return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
            // title T with only a parseable date gives "T (date) uri", and T with artist A and
            // album B gives "T (A, B) uri". The date is formatted short and abbreviated.
            case R.id.share:
            	String shareContent = "";
            	String shareSubject = this.getTitle().toString();
            	if (playlist != null) {
    				AudioItem shareItem = playlist.getItem(trackIndex);
    				if (shareItem != null) {
    					String trackTitle = shareItem.title; 
    					String artistName = shareItem.artist;
    					String albumName = shareItem.album;
    					String pubDate = shareItem.date;
    					boolean hasArtist = artistName != null && artistName.length() > 0;
    					boolean hasAlbum = albumName != null && albumName.length() > 0;
    					boolean hasDate = pubDate != null && pubDate.length() > 0;
    					if (hasArtist || hasAlbum || hasDate) {
    						trackTitle += " (";
    						if (hasArtist) {
    							trackTitle += artistName;
    							if (hasAlbum) {
    								trackTitle += ", " + albumName;
    							}
    							if (hasDate) {
        							Date date = DateParser.parse(pubDate);
        							if (date != null) {
        	    						trackTitle += ", " +
            							DateUtils.formatDateTime(this, 
            									date.getTime(), 
            									DateUtils.FORMAT_SHOW_DATE | 
            									DateUtils.FORMAT_ABBREV_ALL
            									);
        							}
    							}
    						} else if (hasAlbum) {
    							trackTitle += albumName;
    							if (hasDate) {
        							Date date = DateParser.parse(pubDate);
        							if (date != null) {
        	    						trackTitle += ", " +
	        							DateUtils.formatDateTime(this, 
	        									date.getTime(), 
	        									DateUtils.FORMAT_SHOW_DATE | 
	        									DateUtils.FORMAT_ABBREV_ALL
	        									);
        							}
    							}
    						} else if (hasDate) {
    							Date date = DateParser.parse(pubDate);
    							if (date != null) {
    								trackTitle += DateUtils.formatDateTime(this, 
    										date.getTime(), 
    										DateUtils.FORMAT_SHOW_DATE | 
    										DateUtils.FORMAT_ABBREV_ALL
        									);
    							}
    						}
    						trackTitle += ")";
    					} 
    					// Append the track URL after a space
    					trackTitle += " ";
	            		trackTitle += shareItem.uri;
	            		shareContent = trackTitle;
    				}
    				// Once a playlist exists, the subject becomes the built text, which stays
    				// empty when trackIndex has no item.
    				shareSubject = shareContent;
            	}
            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	// The text is wrapped in the listening_to string and offered to any app that
            	// accepts plain-text ACTION_SEND.
            	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
            	startActivity(shareIntent);
            	return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    }
    

    /**
     * The playlist must be loaded before showTrack, services are bound next, receivers are
     * registered after that, and the UI is refreshed last.
     */
    @Override
	public void onStart(){
    	super.onStart();
    	
    	// Get the playlist if null
    	if (playlist == null) {
        	playlist = Podcast24939_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
	        // A non-negative trackIndex comes from restored state or from an earlier showTrack;
	        // otherwise the TRACK_INDEX intent extra is used when present.
	        if (trackIndex != -1) {
	        	// Get the track index from the previous activity state
	        	showTrack(trackIndex);
            } else {
	        	// Get the selected track index from the intent
	            Intent intent = getIntent();
	            if (intent != null) {
	            	int index = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (index != -1) {
	    	            showTrack(index);
	            	}
		        }
            }
    	}
        
    	// The preference is read again on each start, so a play mode changed in PodcastPreferences
    	// applies on return.
    	playMode = PodcastPreferences.getPlayMode(this);
        
        // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed; it is
        // started as well only when playback begins through startAudioService.
        if (!audioServiceConnected && 
        		!audioBindRequested) {
        	audioBindRequested = true;
        	Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, 
        			getApplicationContext(), AudioService.class);
        	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
		// The cache service is both started and bound, with BIND_IMPORTANT. If it is already
		// bound, the cache files are selected and merged again.
		if (!cacheServiceBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
		    	// Download/cache functionality
		        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, 
		        		getApplicationContext(), AudioCacheService.class);
		        startService(intent);
				bindService(intent, audioCacheConnection, 
				Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
			}
		} else {
			// Service already running and bound
			if (audioCacheService != null) {
	            // Load the cache files
            	audioCacheService.selectCache("audio_cache.dat");
            	audioCacheService.loadAndMerge("Podcast24939_cache.dat");
    		}
		}

    	// Receivers are null after onStop, so each start registers new ones. LocalBroadcastManager
    	// delivers only broadcasts sent inside this app's process.
    	if (audioServiceReceiver == null) {
	        // Filter local broadcasts to this app
	    	IntentFilter audioServiceIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
	    	audioServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
	    	audioServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
	    	audioServiceIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
	    	audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
	    	// Register the receiver
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, 
						audioServiceIntentFilter);
	    	}
    	}
        
    	if (fileDownloaderReceiver == null) {
	        // Filter local broadcasts to this app
	    	IntentFilter fileDownloaderIntentFilter = 
	    			new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
	    	fileDownloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
	    	fileDownloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
	    	fileDownloaderIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
	    	fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
	    	// Register the receiver
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
	    	if (fileDownloaderReceiver != null) {
	    		localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, 
						fileDownloaderIntentFilter);
	    	}
    	}
    	
    	if (audioCacheReceiver == null) {
	        // Filter local broadcasts to this app
	    	IntentFilter audioCacheIntentFilter = 
	    			new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
	    	audioCacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
	    	audioCacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	audioCacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
	    	audioCacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
	    	audioCacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
	    	audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
	    	// Register the receiver
	    	audioCacheReceiver = new AudioCacheServiceReceiver();
	    	if (audioCacheReceiver != null) {
	    		localBroadcastManager.registerReceiver(
						audioCacheReceiver, 
						audioCacheIntentFilter);
	    	}
    	}
    	// Run last so the seek bar shows either the live position or the position saved in the
    	// cache.
    	refreshPlaybackUi();
    }


	/**
	 * Receiver registered for the playback broadcasts of the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Handles the state, position, track and error broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Dispatches on the action: state changes update the buttons, blinking and status;
		 * position changes move the bar and save the position; track changes follow the service;
		 * errors set the status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String newPlaybackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
            	AudioItem startedOrPausedItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
		  		// A state change counts for this screen only if it comes from player type 2, a
		  		// playlist is loaded, the playlist's current index is the shown track and the
		  		// broadcast item is that same item; any other state change resets the bar, shows
		  		// play and stops blinking.
		  		if (playerType != 2 || 
		  				playlist == null || 
		  				startedOrPausedItem == null || 
		  				playlist.getCurrentIndex() != trackIndex || 
		  				!startedOrPausedItem.isSameAs(playlist.getCurrentItem())) {
		  			resetSeekBar();
		  			updatePlayPauseButtons(false);
		  			stopBlinking();
	  			} else {
			  		// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
			  		// name.
			  		PlaybackState playbackState = PlaybackState.valueOf(newPlaybackState);
					// Update the play/pause buttons state
			  		updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					// Update the controls and the status text for the new state
					if (playbackState == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						// A known cache status such as DOWNLOADED or STREAMING is shown in
						// preference to the plain PLAYING label.
						updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING));
		  		   	} else if (playbackState == PlaybackState.Paused) { 
		  		   		startBlinking();
						updateStatusText(CacheStatus.PAUSED);
		  			} else if (playbackState == PlaybackState.Stopped) {
		  		   		resetSeekBar();
						stopBlinking();
						updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED));
		  			} else if (playbackState == PlaybackState.Preparing) {
			  			stopBlinking();
			  			// Do not ask for a status update if we already know the file is ready for playback
			  			if (playlist != null) {
			  				AudioItem item = playlist.getItem(trackIndex);
			  				// "Buffering" appears only for remote items that are not in the cache;
			  				// cached or local items keep their previous status.
			  				if (item != null && item.isRemote() && 
				  					(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
			  					setStatusMessage(getString(R.string.buffering));
			  				}
			  			}
	  				}
					
					// The goto item is updated only on Playing, when the service's current track
					// is known.
					if (PlaybackState.valueOf(newPlaybackState) == PlaybackState.Playing) {
						// Enable current track menu item if a different track is playing
						updateGotoTrackItem();
		  		   	}
	  			}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Received a playback position update intent
            	String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// FILE is compared with the shown track's URL. A match moves the bar and saves the
				// position in the cache so that reopening the track restores it.
				if (isCurrentTrack(fileName)) {
	    			int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	    			if (getSeekBar() != null) {
	    				seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.format(position));
	    			}

		  			// Save the track position
				  	if (audioCacheService != null) {
			  			audioCacheService.setProgress(fileName, position);
				  	}
	  			}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changes are not shown here
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Received a track change intent
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service holds this
				// playlist and the index actually changed.
				if (isPlaylistActive() && newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
            	// The error status is shown whenever a service is bound, without checking which
            	// track failed.
            	if (audioService != null) {
	            	updateStatusText(CacheStatus.ERROR);
            	}
            }
		}
		
	}


	/**
	 * Receiver registered for the broadcasts of the audio cache service.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Handles the download, delete, cancel, error and status broadcasts
	 * of the audio cache service. FROM_URI tells which file is concerned.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Each branch acts only when the URL or file name in the extras matches the shown track,
		 * except LOADED, which matches on the two cache file names.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24939_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Received a download update intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						updateDownloadMenuItems();
					}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Received a download complete intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A completed download and a file that was already cached are handled the same
				// way: the progress bar is hidden, the menus are refreshed and the DOWNLOADED
				// status is shown and saved.
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						updateStatusText(CacheStatus.DOWNLOADED);
						// Remember the track position together with the downloaded status
						if (fromUrl != null && audioCacheService != null && playlist != null) {
							// -1 means no audio service on this track; then only the status is stored and the
							// saved position is left unchanged.
							int seekPosition = -1;
							if (isPlayingThisTrack()) {
								seekPosition = audioService.getPosition();
							}
			  				// If this track is in the service, its live position is saved together
			  				// with the DOWNLOADED status; otherwise only the status changes and
			  				// the saved position stays.
			  				if (seekPosition != -1) {
			  					audioCacheService.setProgressWithStatus(fromUrl, seekPosition, CacheStatus.DOWNLOADED);
			  				} else {
			  					audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
			  				}
				  		}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// Received a file deleted intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// "Deleted" is shown for 4500 ms and then replaced by the real status, together
				// with a toast.
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// Replace the status after a few seconds
						if (handler != null) {
							handler.postDelayed(
							new Runnable() {
								// Reads the state when it runs, not when it was posted: playing or
								// paused from the service first, then the cache status of whatever
								// track is shown at that moment.
								public void run() {
									// Revert back to the default status
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
   											updateStatusText(
   													audioCacheService.getStatus(getCurrentItemUrl())
   													);
   										}
									} else if (audioCacheService != null) {
										updateStatusText(
												audioCacheService.getStatus(getCurrentItemUrl())
												);
									}
									// Refreshing the menus after the delay lets delete disappear
									// and download reappear once the cache has registered the
									// deletion.
									updateDownloadMenuItems();
								}
							}, 
							4500
							);
						}
						Toast.makeText(Podcast24939_Episode.this, 
								context.getString(R.string.downloaded_file_deleted), 
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Received a download cancelled intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						// A cancelled download shows CANCELLED and lets the download menu item
						// return.
						updateStatusText(CacheStatus.CANCELLED);
			  			updateDownloadMenuItems();
		  			}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				// Received a download error intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						// The service's own error text is shown when present; otherwise the
						// generic ERROR label appears.
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}
			  			updateDownloadMenuItems();
		  			}
				}
      			return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Received a cache status change intent
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentItemUrl())) {
						String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (status != null) {
							// Enum.valueOf throws if STATUS is not a CacheStatus name; a missing
							// STATUS is skipped by the null check above.
							CacheStatus cacheStatus = CacheStatus.valueOf(status);
							updateStatusText(cacheStatus);
				  			updateDownloadMenuItems();
						}
					}
				}
      			return;
			}
		}
		
	}

		
	/*
	 * FileDownloader
	 */

	/**
	 * Receiver registered for the broadcasts of the file downloader.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Handles the progress, cancel and error broadcasts of the file downloader.
	 * FROM_URI tells which file is being downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		/**
		 * Shows progress, cancellation and errors of the byte download for the shown track and
		 * keeps the progress bar and menus in line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Received a download progress intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						// A missing byte count reads as 0. A positive total enables the "x of y"
						// text and the bar; a total of 0 or less falls back to showing only the
						// bytes received.
						long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
									context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through the same conversion before setMax and
							// setProgress, so the bar compares like units. It stays visible while
							// progress is below the total; for example, 50 of 100 shows it and 100
							// of 100 hides it.
							int progressValue = TimeFormatter.toProgressUnits(progressBytes);
							int totalValue = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, 
									context.getString(R.string.downloading_x_bytesize)));
						}
			  			updateDownloadMenuItems();
					}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Received a download cancelled intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						updateStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
			  			updateDownloadMenuItems();
		  			}
				}
				return;
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				// Received a download error intent
				String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentItemUrl())) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
	            			setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
			  			updateDownloadMenuItems();
		  			}
				}
      			return;
			}
		}
		
	}

	
	@Override
	public void onStop() {
		// Saves the caches, unbinds both services, unregisters the three receivers and drops two
		// cached views, so the next onStart rebuilds everything.
		super.onStop();
    
		// Save the playlist caches
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (audioServiceConnected) {
	        unbindService(audioConnection);
	        // The flags are reset with the binding so that onStart binds again after the activity
	        // returns.
	        audioServiceConnected = false;
			audioBindRequested = false;
	        audioService = null;
        }
        
		if (cacheServiceBound) {
	        unbindService(audioCacheConnection);
	        cacheServiceBound = false;
	        cacheBindRequested = false;
	        audioCacheService = null;
        }
        
		if (audioServiceReceiver != null) {
			// Remove the registered local service broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			// Remove the registered local service broadcast receiver
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			// Remove the registered local service broadcast receiver
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Only these two views are dropped; setStatusMessage, updateStatusText, getSeekBar and
		// refreshPlaybackUi look them up again when needed.
		statusText = null;
		seekBar = null;
		
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down so that it no longer toggles the
		// time text.
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
        super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this key back into trackIndex, and onStart then shows that track.
        savedInstanceState.putInt("Track", trackIndex);
    }
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected final void applyThemeColors(int headerColor, int accentColor) {
		// A header color of -1 leaves the header and controls backgrounds unchanged; the accent is
		// always passed on, where -1 means "use the theme".
		if (headerColor != -1) {
			this.headerColor = headerColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.headerColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.headerColor);
			}
		}
		applyThemeColor(accentColor);
	}

	private void applyThemeColor(int themeColor) {
		// With -1, the toolbar theme's text color becomes the accent; if the theme attribute does
		// not resolve (id 0), the previous accentColor is kept.
		if (themeColor == -1) {
			// Take the color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = themeColor;
			}
		} else {
			accentColor = themeColor;
		}

		// SRC_IN draws the accent color through the icon's own alpha, so the icon shape keeps its
		// outline and takes the accent color.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(accentColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}


	/*
	 * private methods 
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
		// Returns the cache's status unless it is NONE or there is no cache service, in which case
		// the fallback is returned. For example, a DOWNLOADED file stays DOWNLOADED, while an
		// unknown URL with fallback PLAYING returns PLAYING.
		CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(url);
		} else {
			cacheStatus = CacheStatus.NONE;
		}
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		}
		return fallback;
	}

	/**
	 * Plays in the preferred mode and logs a play event; it is shared by the play button and the
	 * buttons area.
	 */
	final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	startPlayback(playMode);
        	Analytics.logEvent("Podcast Episode", "Play", "Podcast24939");
        }
    }
	
	final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	pausePlayback();
        }
    }
	
    /**
     * Single instances of both listeners, so updatePlayPauseButtons can switch the buttons area
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
	
    /**
     * Does nothing unless trackIndex is valid in the playlist. Local files and assets play
     * directly. Remote, non-live items play from the cache when cached, stream in STREAM mode, and
     * otherwise start a download.
     */
    private void startPlayback(PlayMode mode) {
	    if (playlist != null && playlist.isValidIndex(trackIndex)) {
		    if (audioService != null) {
		    	// Always update the playlist
		    	audioService.setPlaylist(playlist);
		    	audioService.playerType = 2;
		    	audioService.setActive(true);
		    }
	    	// Each PLAY intent carries the track index, player type 2 and the seek bar position,
	    	// and that same position is saved in the cache before the service starts.
	    	AudioItem startedOrPausedItem = playlist.getItem(trackIndex);
	    	if (startedOrPausedItem != null) {
	    		if (!startedOrPausedItem.isLocalFile() && !startedOrPausedItem.isAsset()) {
	    			if (!startedOrPausedItem.isLiveStream() && startedOrPausedItem.isRemote()) {
	    				if (audioCacheService != null) {
	    					if (audioCacheService.isCached(startedOrPausedItem.uri)) {
	    						// Play the downloaded file
	    						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, 
	    								getApplicationContext(), AudioService.class);
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	    						// Seek bar progress is in milliseconds: showTrack sets the bar's
	    						// maximum to duration × 1000 and formats duration as seconds. A 90
	    						// s track therefore has a maximum of 90000, and SEEK_TO is taken
	    						// from the same scale.
	    						int seekPosition = getSeekPosition();
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
	    						audioCacheService.setProgress(startedOrPausedItem.uri, seekPosition);
	    						// The status shows STREAMING when the service already streams this
	    						// URL; otherwise it shows PLAYING.
	    						updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
	    						startAudioService(intent);
	    						return;
	    					}
	    					if (mode == PlayMode.STREAM) {
	    						// Stream the track
	    						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, 
	    								getApplicationContext(), AudioService.class);
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	    						int seekPosition = getSeekPosition();
	    						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
	    						audioCacheService.setProgress(startedOrPausedItem.uri, seekPosition);
	    						// The mirror of the cached case: PLAYING when the service already
	    						// plays this URL from a local file, otherwise STREAMING.
	    						updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
	    						startAudioService(intent);
	    						return;
	    					}
	    					// Download the track if no download is pending yet
	    					if (isDownloadAvailable(startedOrPausedItem.uri)) {
	    						String url = startedOrPausedItem.uri;
	    						if (url != null && url.length() > 0) {
	    							if (StorageUtils.isExternalStorageAvailable()) {
	    								// Save the seek position for the current item
	    								audioCacheService.setProgress(startedOrPausedItem.uri, getSeekPosition());
	    								if (!audioCacheService.startDownload(url, true)) {
	    									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    								}
	    							} else {
	    								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	    							}
	    						}
	    					}
	    				} else {
	    					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    				}
	    			}
	    		} else {
	    			// Play the local file
	    			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, 
	    					getApplicationContext(), AudioService.class);
	    			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	    			int seekPosition = getSeekPosition();
	    			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
	    			if (audioCacheService != null) {
	    				audioCacheService.setProgress(startedOrPausedItem.uri, seekPosition);
	    			}
	    			updateStatusText(CacheStatus.PLAYING);
	    			startAudioService(intent);
	    		}
	    	}
	    }
    }
    
    /**
     * Makes index the shown track and fills every view from its item, then updates the status,
     * progress, menus and playback state. An index with no item changes nothing, not even
     * trackIndex.
     */
    private void showTrack(int index) {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
    			String title = item.title;
    			String description = item.description;
    			String relativeDate = ""; 
    			// Parseable dates are shown relative to now at minute resolution and abbreviated;
    			// unparseable dates are shown exactly as given.
    			if (item.date != null && item.date.length() > 0) {
    				Date date = DateParser.parse(item.date);
    				Date currentTime = new Date();
    				if (date != null) {
    					// Show the time relative to now
    					relativeDate = DateUtils.getRelativeTimeSpanString(
    							date.getTime(), 
    							currentTime.getTime(), 
    							DateUtils.MINUTE_IN_MILLIS,
    							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
        				// Show the date as given
    					relativeDate = item.date;
    				}
    			}
    			TextView titleTextView = (TextView) this.findViewById(R.id.title_text);
    			if (titleTextView != null) {
    				titleTextView.setText(title);
    			}
    			TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
    			if (trackIndex != -1 && playlist != null) {
	    			// Shown 1-based: trackIndex 0 in a 12-item playlist reads as 1 of 12.
	    			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	    			if (trackTextView != null) {
		    			trackTextView.setText(trackString);
		    			trackTextView.setVisibility(View.VISIBLE);
	    			}
    			} else if (trackTextView != null) {
    				trackTextView.setVisibility(View.GONE);
    			}
    			TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
    			if (relativeDate != null && relativeDate.length() > 0) {
    				if (dateTextView != null) {
    					dateTextView.setText(relativeDate);
    					dateTextView.setVisibility(View.VISIBLE);
    				}
    			} else if (dateTextView != null) {
    				dateTextView.setVisibility(View.GONE);
    			}
    			TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
    			if (descriptionTextView != null) {
    				// A null description is replaced by the no_description text; an empty one is
    				// shown as it is.
    				descriptionTextView.setText(
    						description == null ? getString(R.string.no_description) : description
    						);
    			}
    			final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
    			final View artistLine = this.findViewById(R.id.artist_line);
    			TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);
    			String artistText = "";
    			if (artistText.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistTextView != null) {
        				artistTextView.setText(artistText);
        				artistTextView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistTextView != null) {
        				artistTextView.setVisibility(View.GONE);
        			}
        		}
    			
    			// Show the cache status of the track
    			updateCacheStatus(item.uri);
        		// Show or hide the progress bar
        		if (getDownloadStatus(item.uri) != CacheStatus.DOWNLOADING) {
        			hideDownloadProgress();
        		}
    			
	    		// With no positive duration, the total time text and the bar maximum keep their
	    		// previous values.
	    		if (item.duration > 0) {
	    			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
		    		if (getSeekBar() != null) {
		    			// Set the maximum progress for the seekBar
		    			seekBar.setMax(item.duration * 1000);
		    		}
	    		}
        		// Restore the saved position of the track
    			updateProgressFromCache(item.uri);
	    		updateGotoTrackItem();
	    		updateDownloadMenuItems();
	    		// Runs last, so the service's live state overrides the cache status that
	    		// updateCacheStatus wrote just before.
	    		syncPlaybackState();
     		   	Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
 			}
    	}
    }
    
    /**
     * The length check means the empty URL returned for a missing item never counts as a match.
     */
    private boolean isCurrentTrack(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentItemUrl());
    }
    
    /**
     * Available means the cache service is bound and the status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; for example, NONE, STREAMING or PAUSED all allow a download.
     */
    private boolean isDownloadAvailable(String url) {
    	if (audioCacheService == null) {
    		return false;
    	}
		CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }
    
    /**
     * Only DOWNLOADING counts here; updateDownloadMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String url) {
    	if (audioCacheService == null) {
    		return false;
    	}
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
    }
    
    /**
     * onCreateContextMenu and onPrepareOptionsMenu use this wider test for the cancel item.
     */
    private boolean isQueuedOrDownloading(String url) {
    	if (audioCacheService == null) {
    		return false;
    	}
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }
    
    /**
     * Returns NONE without a cache service, so showTrack then hides the progress bar.
     */
    private CacheStatus getDownloadStatus(String url) {
    	if (audioCacheService != null) {
    		return audioCacheService.getStatus(url);
    	}
    	return CacheStatus.NONE;
    }
    
    /**
     * Free text, unlike updateStatusText; the view is looked up again after onStop has cleared it.
     */
    private void setStatusMessage(String message) {
    	if (statusText == null) {
    		statusText = (TextView) this.findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(message);
    	}
    }
    
    private void updateCacheStatus(String url) {
    	if (audioCacheService != null) {
    		updateStatusText(audioCacheService.getStatus(url));
    	}
    }
    
	/**
	 * STOPPED and READY blank the status line; every other status shows its label.
	 */
	private void updateStatusText(CacheStatus cacheStatus) {
    	if (statusText == null) {
    		statusText = (TextView) this.findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if (cacheStatus == CacheStatus.STOPPED
    				|| cacheStatus == CacheStatus.READY
    				) {
    			// Show an empty status text
        		statusText.setText("");
    		} else {
				statusText.setText(cacheStatus.getLabel(this));
    		}
    	}
	}
    
    /**
     * Does nothing without a cache service. A saved position of 0 or less resets the bar and the
     * time text to 0:00.
     */
    private void updateProgressFromCache(String url) {
    	if (audioCacheService != null) {
    		int position = audioCacheService.getProgress(url);
    		// A saved position of 0 or less resets the bar to the start.
    		if (position > 0) {
	  			if (getSeekBar() != null) {
	  				seekBar.setProgress(position);
	  				setCurrentTimeText(TimeFormatter.format(position));
	  			}
    		} else {
	  			resetSeekBar();
    		}
    	}
    }

	private void setTotalTimeText(String text) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView) this.findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
	}
	
	private void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) this.findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
			currentTimeText.setText(text);
    	}
	}
	
	/**
	 * Looks the bar up again after onStop or before first use; it can still be null if the layout
	 * has no seek bar.
	 */
	private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    	}
		return seekBar;
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && 
		playlist != null && 
		playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * After reconciliation both sides share one playlist object, so its current index is the
	 * service's track.
	 */
	private boolean isCurrentTrackIndex() {
		return playlist != null && 
		playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Tests the playlist and track only, not whether audio is running; callers add isPlaying or
	 * isPaused where that matters.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
		audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
    	}
		return 0;
	}
	
	/**
	 * Returns "" without a playlist or an item at trackIndex; the URL checks elsewhere never match
	 * that value.
	 */
	private String getCurrentItemUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
    	}
    	if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
    }

    /**
     * The menu is invalidated only when the visibility actually flips, so frequent Playing
     * broadcasts do not rebuild it each time.
     */
    private void updateGotoTrackItem() {
		// Enable the menu item if a different track is playing on the current playlist
    	if (gotoCurrentTrack != null) {
    		boolean isVisible = gotoCurrentTrack.isVisible();
			boolean enabled = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&  
	    			!isCurrentTrackIndex();
			if (isVisible != enabled) {
				gotoCurrentTrack.setVisible(enabled);
	            supportInvalidateOptionsMenu();
            }
		}
    }
    
    /**
     * Follows onPrepareOptionsMenu, except that cancel uses isDownloading (DOWNLOADING only). The
     * menu is invalidated only if one of the three items changed.
     */
    private void updateDownloadMenuItems() {
  		if (audioCacheService != null && playlist != null) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
	    	// Download and cancel are offered only for remote items that are not cached
	    	// yet, delete only for cached ones.
	    	boolean enabled = 
	    			item != null && item.isRemote() && !audioCacheService.isCached(url);
			boolean menuChanged = false;
    		if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean enable = enabled && 
						isDownloadAvailable(url);
				if (isVisible != enable) {
					menuChanged = true;
					downloadItem.setVisible(enable);
	            }
    		}
    		if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean enable = enabled &&
						isDownloading(url);
				if (isVisible != enable) {
					menuChanged = true;
					cancelDownloadItem.setVisible(enable);
	            }
    		}
      		if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean enable = item != null && item.isRemote() && 
						audioCacheService.isCached(getCurrentItemUrl());
				if (isVisible != enable) {
					menuChanged = true;
   					deleteItem.setVisible(enable);
	            }
   			}
      		if (menuChanged) {
	    		supportInvalidateOptionsMenu();
	    	}
  		} else {
			// With no cache service or playlist, every visible item is hidden, again invalidating
			// only on change.
			boolean menuChanged = false;
    		if (downloadItem != null) {
    			if (downloadItem.isVisible()) {
					menuChanged = true;
    				downloadItem.setVisible(false);
    			}
    		}
    		if (cancelDownloadItem != null) {
    			if (cancelDownloadItem.isVisible()) {
					menuChanged = true;
    				cancelDownloadItem.setVisible(false);
    			}
    		}
      		if (deleteItem != null) {
      			if (deleteItem.isVisible()) {
					menuChanged = true;
    				deleteItem.setVisible(false);
      			}
   			}
      		if (menuChanged) {
	    		supportInvalidateOptionsMenu();
	    	}
  		}
    }

	/**
	 * Mirrors the STATE_CHANGED branch of AudioServiceReceiver, but reads the state straight from
	 * the bound service; showTrack calls it so a newly shown track picks up the current state.
	 */
	private void syncPlaybackState() {
    	if (audioService != null) {
	    	// Update the buttons too
	    	updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				refreshPlaybackUi();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING));
  		   	} else if (playbackState == PlaybackState.Paused) { 
  		   		startBlinking();
				updateStatusText(CacheStatus.PAUSED);
  			} else if (playbackState == PlaybackState.Stopped) {
  		   		resetSeekBar();
				stopBlinking();
				updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED));
  			} else if (playbackState == PlaybackState.Preparing) {
	  			stopBlinking();
	  			// Do not ask for a status update if we already know the file is ready for playback
	  			if (playlist != null) {
	  				AudioItem item = playlist.getItem(trackIndex);
	  				if (item != null && item.isRemote() && 
		  					(audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
	  				}
	  			}
			}
    	}
	}
    
    /**
     * Acts only when the service plays this playlist and track. PAUSED is written to the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
    	if (audioService != null && playlist != null && 
    			playlist.isSamePlaylist(audioService.getPlaylist()) && 
    			audioService.trackIndex == trackIndex) {
    		// Save the paused state and pause the music
			if (audioCacheService  != null) { 
				audioCacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			startService(intent);
    	}
    }
    
	/**
	 * Resets the seek bar to 0 and the time text to 0:00, looking the bar up again if onStop
	 * dropped it.
	 */
	private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
			seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
	}
    
	// Toggles the visibility of the current time while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	// Each tick flips the time text between visible and invisible; it does nothing until the
    	// text view has been looked up.
    	public void run() {
	        if (currentTimeText != null) {
	        	currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	        	blinkVisible = !blinkVisible;
	        }
    	}
    });
	
	private void startBlinking() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
	}
	
	/**
	 * Leaves the time text visible after stopping, so it never stays hidden at the end of a blink.
	 */
	private void stopBlinking() {
			if (blinkTimer != null) {
				if (currentTimeText != null) {
					blinkTimer.stop();
					currentTimeText.setVisibility(View.VISIBLE);
	    	}
    	}
	}

	/**
	 * Always looks the bar up again. When the service is prepared on this playlist and track, it
	 * shows the live duration and position and starts the updater; otherwise it shows the cached
	 * position. The drag listener and buttons are reset on every call.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
	        boolean samePlayList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrackIndex = 
			audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && samePlayList && sameTrackIndex) {
	            // Get the audio duration
	    		seekBar.setMax(audioService.getDuration());
	    		int seekPosition = audioService.getPosition();
	    		if (seekPosition > 0) {
	    			seekBar.setProgress(seekPosition);
	    			setCurrentTimeText(TimeFormatter.format(seekPosition));
	    		} else {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    		int duration = audioService.getDuration();
	    		setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
	    		// The first update is posted after 1000 ms; progressUpdater then reposts itself
	    		// while audio plays.
	    		if (audioService.isPlaying()) {
	    			// Start the progress updates
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		}
            } else {
	            // Get the saved position from the cache
            	AudioItem item = null;
            	if (playlist != null) {
        			item = playlist.getItem(trackIndex);
            	}
	            if (audioCacheService != null && item != null) {
	    			int seekPosition = audioCacheService.getProgress(item.uri);
	    			if (seekPosition > 0) {
		    			seekBar.setProgress(seekPosition);
		    			setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			} else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	    			}
	            } else {
	  				// With no cache or item, only the bar is reset; the time text keeps its last
	  				// value.
	  				seekBar.setProgress(0);
	    		}
            }

            // Only user drags act. The service seeks only if it is on this track, but the time
            // text and the cached position of the shown track always follow the drag, which sets
            // where the track will start next time.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	  				if (fromUser) {
						if (audioService != null) {
							boolean samePlayList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameTrackIndex = 
							audioService.trackIndex == trackIndex;
							if (samePlayList && sameTrackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
					  		// Save the track position
							if (audioCacheService  != null) {
					    		audioCacheService.setProgress(getCurrentItemUrl(), progress);
							}
		  				}
		  			}
				}
	
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
        	});

        	// Pause shows only when the service is playing exactly this playlist and track.
        	boolean isPlayingThisTrack = 
					audioService.isPlaying() &&
					samePlayList && sameTrackIndex;
        	updatePlayPauseButtons(isPlayingThisTrack);
        	  
		}
		
	}

    /**
     * Shows exactly one of play and pause, and points the buttons area's click at the opposite
     * action, so tapping it while playing pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
    	}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
        	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
    }
    
	// Updates the seek bar with the playback progress every second
	private Runnable progressUpdater = new Runnable() {
	    // Stops when the bar is gone or the service is neither playing nor paused. It moves the
	    // bar only while the service is on the shown track, and reposts itself every 1000 ms only
	    // while playing, so a pause ends the loop until refreshPlaybackUi starts it again.
	    public void run() {
	    	// Check if the service is still active
	        if (seekBar != null && audioService != null && 
	        		(audioService.isPlaying() || audioService.isPaused())) {
	            boolean samePlayList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	            boolean sameTrackIndex = 
	            audioService.trackIndex == trackIndex;
		  		// Show the current playback position
		  		if (samePlayList && sameTrackIndex) {
		  			int position = audioService.getPosition();
		  			if (position > 0) {
		  				seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
		  			} else { 	
		  				seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
			  		}
	  			}
	  			if (audioService.isPlaying()) {
		    		seekBar.postDelayed(progressUpdater, 1000);
	  			}
	   		}
	    }
	};
	

	/**
	 * Manager for the local broadcast receivers of this activity.
	 */
	private LocalBroadcastManager localBroadcastManager;
}
