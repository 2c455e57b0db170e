/*
 * Shows one episode of a podcast playlist and controls its playback through a bound AudioService,
 * while a bound AudioCacheService keeps each URI's download status and saved position. onStart
 * picks up the playlist, shows the track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so the service and receiver fields
 * are only live between the two. Clicks, menu choices, service connections and broadcasts all work
 * on the shared fields playlist, trackIndex, audioService and cacheService, and refresh the screen
 * through showTrack, refreshPlaybackUi, the two state handlers and updateMenuItems. Playback is
 * requested with PLAY, PAUSE and STOP intents to the audio service; downloads go to the cache
 * service directly, or by intent when it is not bound.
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

/**
 * Episode playback activity for this podcast.
 */
public class Podcast39497_Episode extends AndromoActivity {


    /**
     * Compile-time switch for the download entries: onCreateContextMenu checks it before adding
     * the two download items, and onPrepareOptionsMenu folds it into supportsCache, so false hides
     * download, cancel and delete in the options menu.
     */
    private static final boolean	downloadEnabled			= true;
    /**
     * Checked in onCreateOptionsMenu: true keeps the share item and pins it to the action bar,
     * false removes it from the inflated menu.
     */
    private static final boolean	shareEnabled				= true;


  
    /**
     * -1 means not yet resolved; onCreate resolves it once from the activity index, and showTrack
     * uses it to look up the podcast name for the analytics event.
     */
    int								podcastCode				= -1;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate access0Checker = new AndromoActivity.AdGate();
	/**
	 * Starts as STREAM but is replaced in onStart from PodcastPreferences, so returning from the
	 * preferences screen takes effect. The play button and context item 15 pass it to
	 * playWithMode; context item 14 always streams.
	 */
	private PlayMode 				playMode				= PlayMode.STREAM;
    
    /**
     * -1 means no track is shown. Only showTrack changes it, and only after the playlist yields an
     * item for the new index, so a non-negative value always had a valid item when it was set. It
     * is saved under the key "Track" across recreation.
     */
    private int 							trackIndex				= -1;
    /**
     * Usually comes from Podcast39497_PlaylistManager, but onServiceConnected may swap in the
     * service's own playlist object when they describe the same playlist, so both then share
     * current index and playback state.
     */
    private Playlist 						playlist;	
    
    /**
     * Set only from a binder whose reference was non-null; cleared in onServiceDisconnected and in
     * onStop. Every use first checks it against null.
     */
    private AudioService 					audioService;
    /**
     * Set true only after a non-null service arrives. Together with audioBindRequested it stops
     * onStart and startAudioService from binding twice while a bind is pending; onStop clears
     * both.
     */
    private boolean 						audioConnected;
    private boolean 						audioBindRequested;
	/**
	 * Set true as soon as the cache connection arrives, even if the binder yields no service;
	 * cacheBindRequested plays the same role as audioBindRequested for the cache binding.
	 */
	private boolean							cacheBound;
	private boolean							cacheBindRequested;
    /**
     * Holds the last background colour passed to applyThemeColors; it is painted onto the controls
     * strip and the episode header, and is left unchanged when the colour is -1.
     */
    private int								headerColor;
    /**
     * applyThemeColor overwrites this with a given colour, or with the toolbar theme's text colour
     * when given -1; if the theme attribute cannot be resolved the previous value stays.
     */
    private int								accentColor				= 0xDFFFFFFF; // default accent color for play/pause, time and status texts
    
    /**
     * Created on the activity's thread; used to post the delayed status refresh that follows a
     * DELETED broadcast.
     */
    private final Handler 					handler					= new Handler();

	private SeekBar 		        seekBar;
	private TextView		        currentTimeText;
	private TextView		        totalTimeText;
	private TextView	        	statusText;
	/**
	 * The blink runnable applies the current value and then flips it, so each tick alternates the
	 * current time text between shown and hidden.
	 */
	private boolean				    statusBlinkVisible;	// tracks blink state
	// toggles the visibility of the current time text while blinking
	private BlinkTimer       statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText or stopStatusBlink's caller has looked up
			// currentTimeText, and again after onStop, which leaves the field set but clears the
			// other cached views.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
    /**
     * Single instances reused for the lifetime of the activity; updatePlayPauseButtons swaps which
     * one the buttons area receives, so a tap there pauses while playing and plays otherwise.
     */
    private PlayClickListener 		playClickListener = new PlayClickListener(); 
   	private PauseClickListener 		pauseClickListener = new PauseClickListener();   
    private ImageButton 			playButton;
    private ImageButton 			pauseButton;
    private View 					buttonsView;
    
    // Options menu items
    private MenuItem 							goToTrackItem;
    /**
     * These references stay null until onCreateOptionsMenu runs, so updateMenuItems,
     * updateGoToTrackItem and onPrepareOptionsMenu skip any item that is still null.
     */
    private MenuItem							downloadItem;
    private MenuItem							cancelDownloadItem;
    private MenuItem							deleteItem;
    private ProgressBar							downloadProgress;
    
    /**
     * Null whenever the cache service is not bound; every cache query either checks it or is
     * reached only after a check, and several actions fall back to sending an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService                   cacheService;
    private AudioCacheServiceReceiver           cacheReceiver;
    /**
     * Set in onCreate; onStart needs it to register the receivers, so onCreate must have run
     * first, as the activity lifecycle guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * the field is null, and onStop unregisters and nulls it, so each start registers exactly
     * once.
     */
    private AudioServiceReceiver                audioReceiver;
    private FileDownloaderReceiver              downloaderReceiver;

    /**
     * Get current cache status for a URI with a fallback value.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        // Treats an unbound cache and a NONE status alike. For example, a cache status of
        // DOWNLOADED is returned as is even while playing, whereas NONE with fallback PLAYING
        // returns PLAYING.
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    private void applyThemeColor(int accentColor) {
        // -1 is a sentinel meaning "take the colour from the theme": it resolves the toolbar_theme
        // attribute and uses that themed context's text colour. A theme value of 0 means the
        // attribute was not found, so this.accentColor keeps its earlier value.
        if (accentColor == -1) {
            int colorScheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorScheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorScheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Views are looked up afresh rather than through the cached fields, so the tint applies
        // even before seekBar, statusText or the time fields have been cached.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape from its own alpha and replaces its colour with the
            // accent colour.
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }

    /**
     * Start the audio service with the given intent and bind to it if not yet connected.
     */
    private void startAudioService(Intent intent) {
        // The service is started before binding so that it keeps running after onStop unbinds; a
        // bound-only service could be destroyed with the last unbind.
        startService(intent);
        // When not yet connected, the UI refresh is left to onServiceConnected, which calls
        // refreshPlaybackUi once the service reference exists; when already connected it runs at
        // once.
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    // Handler for updating the progress on the seekbar
	private Runnable			    seekUpdater = new Runnable() {
		@Override
        public final void run() 
	    {
            // Runs once per post. It reposts itself every 1000 ms only while the service is
            // playing, so when paused it updates the bar a single time and stops. Without a seek
            // bar or with the service idle it does nothing.
            if (seekBar!=null) 
            	if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
              	{
            		// Since seekUpdater is also used when paused, only display seek position for the current track
            		boolean 							sameTrack = ((playlist!=null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.trackIndex==trackIndex);
          	    	// Guards against showing another track's position on this page, since the
          	    	// service may be playing a different playlist or index than the one displayed
          	    	// here.
          	    	if (sameTrack) 
          	    	{
            			int seekPosition = audioService.getPosition();
            			// A position of 0 or less, for example before the player has started,
            			// shows 0:00 instead of a formatted value.
            			if (seekPosition>0)
            			{
        	                seekBar.setProgress(seekPosition);
        	         	   	setCurrentTimeText(TimeFormatter.format(seekPosition));
            			}
            			else
                    	{
              	            seekBar.setProgress(0);
            			   	setCurrentTimeText("0:00");            				
                    	}
          	    	}
            		if (audioService.isPlaying())
                	   // run again in a second
                	   seekBar.postDelayed(seekUpdater, 1000);
              	}
	    }
	};
	
    private ServiceConnection 	audioConnection = new ServiceConnection() 
    {
    	/** Called when the connection with the service is established */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {	
        	// The binder carries a reference to the service; if it yields null the connection is
        	// ignored and audioConnected stays false, so onStart will not rebind while
        	// audioBindRequested is still true.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	if (audioService==null) return;
        	
        	audioConnected = true;
    	
	        // Runs before the playlist reconciliation below so the seek bar and buttons reflect
	        // whatever the service is doing right now.
	        refreshPlaybackUi();

	        // have we opened this activity for a specific track of a particular playlist?
	        if (playlist!=null) 
	        {
	        	// Is audio player already playing a playlist?
	        	Playlist 			activePlaylist = audioService.getPlaylist();
	        	// Reconciliation: an empty or missing service playlist is replaced by ours; an
	        	// identical one is adopted so both share state; a different playlist that is
	        	// preparing, playing or paused is left alone; any other state is replaced by ours.
	        	if ((activePlaylist!=null) && ( activePlaylist.size()!=0))
	        	{
	        		if (playlist.isSamePlaylist(activePlaylist))
	        			// use the already playing playlist instead of reloading
	        			playlist = activePlaylist;
					else if ((activePlaylist.playbackState==AudioService.PlaybackState.Preparing) ||
						(activePlaylist.playbackState==AudioService.PlaybackState.Playing) ||
						(activePlaylist.playbackState==AudioService.PlaybackState.Paused)) {
						// don't replace the playlist the audio player is currently using
					}
	        		else
	        		{
						// set audio player to use new playlist and ensure UI updates
						audioService.setPlaylist(playlist);
						// playerType 2 is what onServiceConnected checks later, when this activity
						// opens without its own playlist, before taking over the service's
						// playlist.
						audioService.playerType = 2;
	        		}
	        	}
	        	else
	        	{
	        		// set audio player playlist and ensure UI updates
	        		audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	        	}
	        	// Forces onPrepareOptionsMenu to run again now that the service is known, so the
	        	// go-to-track and download items are recomputed.
	        	supportInvalidateOptionsMenu();
	        	
	        	// blink the current time if audio is paused on the current track
	        	if ((audioService!=null) && (playlist.getCurrentIndex()==trackIndex) && audioService.state==AudioService.PlaybackState.Paused)
	        	{
	        		// Blinks only when the shown track is the playlist's current one, the service
	        		// is paused, and the service's current item is the same item, so a paused
	        		// different episode never blinks here.
	        		AudioItem currentItem = playlist.getCurrentItem();
	        		if ((currentItem != null) &&
	        			currentItem.isSameAs(audioService.getCurrentItem()))
	        			startStatusBlink();
	        	}
			} else {
				// Opened without a playlist of its own: the activity takes over the service's
				// playlist only if the service was last driven with player type 2, and the
				// playlist names this class. The name check passes on an exact activityClassName,
				// or when this class's name contains baseClassName. For example, a base name of
				// uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497 is contained in the name
				// of this Episode class.
				final Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist != null) && (activePlaylist.size() > 0)) {
					// take ownership of the audio service playlist if it was started by an activity player
					if ((audioService.getPlayerType() == 2)) {
						
						// check class to be sure this playlist belongs to this class
						String thisClass = getClass().getName();
						if ((thisClass.equals(activePlaylist.activityClassName) || (thisClass.contains(activePlaylist.ownerName)))) {
							playlist = activePlaylist;
							// Shows the service's current track, which also sets trackIndex and
							// syncs the screen with the service's state.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
        }
                
        @Override
        public final void onServiceDisconnected(ComponentName className) 
        {
        	// Android calls this only when the connection is lost unexpectedly, not on
        	// unbindService, which is why onStop clears the same fields itself.
        	audioConnected = false;
        	audioService = null;
        }
    };	

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor)
    {
        // A background of -1 leaves both layouts' colours and headerColor unchanged; the text
        // colour is always forwarded, where -1 again means resolve from the theme.
        if (backgroundColor != -1)
        {
            headerColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(headerColor);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(headerColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Reads the class list from the activity_000_classes string array resource.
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
        return getString(R.string.Podcast39497_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Asks the shared gate with the key "none"; the result decides whether the base class
        // shows ads.
        return access0Checker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same reference scheme as the audio connection; with a null service only cacheBound
			// is set, and status, progress and menus are left untouched.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				// Selects the shared cache file and then merges this podcast's own file into it;
				// onStart repeats the same two calls when the service is already bound, so both
				// files are loaded after every start.
				cacheService.loadAndMerge("Podcast39497_cache.dat");
				// Populate status text/progress as early as possible
				if (playlist != null) {
					// Stays empty only when there is no item, in which case neither status nor
					// progress is read.
					String uri = "";
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						uri = item.uri;
						updateCacheStatus(uri);
						// Cached progress is shown only when the service is not on this exact
						// track; otherwise the live position set by refreshPlaybackUi would be
						// overwritten with a stale saved one.
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
							updateProgressFromCache(uri);
						}
					}
					// Runs even when the item is missing, so the menu items are hidden or shown
					// from the new cache state once the cache is available.
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);	
	}

	/**
	 * Called when the activity is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);	
		
		// Must be set here because onStart uses it to register the three receivers and onStop to
		// unregister them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setActivityTitle(R.string.Podcast39497_activity_title);
		
		// expand music_controls layout stub if it exists
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the episode_controls layout; with an inflated id of View.NO_ID
        // the inflated view keeps the id from its own layout. If inflation returns nothing, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
		
        // Registering the play and pause buttons for a context menu means a long press on them
        // opens onCreateContextMenu as well as the normal click.
        if (playButton==null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null)
        {
        	playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
    	}

        if (pauseButton==null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton!=null) 
        {
        	pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
        }
        
        // ensure that we can trigger context menu from buttons
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // The surrounding buttons area is registered too, so the context menu also opens from a
        // long press between the buttons.
        if (buttonsView!=null) 
        {
            registerForContextMenu(buttonsView);        	
        }
		
		// derive podcast code
		if (podcastCode==-1) podcastCode = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497");

		// restore the track index from the Bundle
		if (savedInstanceState!=null)
		{
			// The restored index is applied here only if a playlist already exists; otherwise
			// onStart shows it once the playlist has been loaded from the manager.
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				// get track info from intent
				Intent 				intent = getIntent();
				if (intent != null)
				{
					// A missing TRACK_INDEX extra gives -1; the playlist is refreshed from the
					// manager first so the index refers to the latest list.
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					playlist = Podcast39497_PlaylistManager.getCurrentPlaylist();

					showTrack(newTrackIndex);
				}
			}
		}

        // The banner goes into contentAdLayout; loadAds reloads it into the same layout.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	    // ensure, that volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the accent from the toolbar theme; this runs after the
        // controls stub is inflated so the play and pause views exist to be tinted.
        applyThemeColor(-1);
	}

    /**
	 * Called when the activity is closing
	 */
    @Override
	public void onDestroy() 
	{
		// Stops the blink timer before the view hierarchy is torn down, so its runnable no longer
		// toggles the current time text.
		statusBlinker.stop();
		super.onDestroy();	
	}

    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
    		// read the new TRACK_INDEX instead of the launch intent's.
    		setIntent(intent);
    		
			// A null playlist from the manager keeps the current one; a missing TRACK_INDEX of -1
			// leaves the shown track as it is.
			Playlist latestPlaylist = Podcast39497_PlaylistManager.getCurrentPlaylist();
			if (latestPlaylist!=null)
				playlist = latestPlaylist;
    		
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
       		if (newTrackIndex!=-1) showTrack(newTrackIndex);
		}
    }

  
    private void showTrack(final int newTrackIndex) 
    {
		// Returns without touching trackIndex or any view when there is no playlist or no item at
		// the index, so a bad index keeps the previous track on screen.
		if (playlist==null) return;
		
		// Update track display
        AudioItem 	item = playlist.getItem(newTrackIndex);
        if (item == null) return;
        
        // Set before the view updates because getCurrentFileUri and the cache and menu helpers
        // below all read the field.
        trackIndex = newTrackIndex;

        String 					title    	= item.title;
        String 					description = item.description;
        String 					dateString 	= "";
        
      	if ((item.date != null) && (item.date.length()>0)) 
      	{
      		// Convert date string to relative time (e.g. "5 hours ago")
            Date articleDate = DateParser.parse(item.date);
            // The relative string is built with minute resolution and abbreviated units; when
            // DateParser cannot parse the date, the raw string is shown instead.
            Date now = new Date();
            if (articleDate != null) {
                dateString = DateUtils.getRelativeTimeSpanString(articleDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // fallback to raw string if parsing fails
                dateString = item.date;
            }
      	}
        
        TextView 	textView = (TextView) findViewById(R.id.title_text);
        if (textView!=null) textView.setText(title);
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex!=-1 && playlist!=null)
        {
        	// Shown 1-based: trackIndex 0 in a 12-item playlist displays with the values 1 and 12
        	// in the x_of_y string.
        	String displayedText = getString(R.string.x_of_y, (trackIndex+1), playlist.size());
        	if (textView!=null)
        	{
        		textView.setText(displayedText);
        		textView.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	if (textView!=null) textView.setVisibility(View.GONE);
        }
        
        textView = (TextView) findViewById(R.id.date_text);
        // An empty date string, from a missing or empty item date, hides the date line instead of
        // showing a blank one.
        if ((dateString!=null) && (dateString.length()>0))
        {
        	if (textView!=null) 
        	{
        		textView.setText(dateString);
        		textView.setVisibility(View.VISIBLE);
        	}
        }
        else
        {
        	if (textView!=null) textView.setVisibility(View.GONE);
        }
        
        // If there description text then show it
		textView =  (TextView) findViewById(R.id.description_text);
		if (textView != null) 
		{
			// Only a null description gets the no_description placeholder; an empty description is
			// shown as empty text.
			textView.setText((description==null)?getString(R.string.no_description):description);
		}
		
		
		TextView artistHeadingTitle = (TextView) findViewById(R.id.artist_heading);
		View artistHeadingUnderlineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
		// The heading, its underline and the artist text are shown together only when artistName
		// is non-empty, and hidden together otherwise.
		String artistName = "";
		if (artistName.length()>0)
		{
			if (artistHeadingTitle!=null) artistHeadingTitle.setVisibility(View.VISIBLE);
			if (artistHeadingUnderlineView!=null) artistHeadingUnderlineView.setVisibility(View.VISIBLE);
			if (artistText!=null) 
			{
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTitle!=null) artistHeadingTitle.setVisibility(View.GONE);
			if (artistHeadingUnderlineView!=null) artistHeadingUnderlineView.setVisibility(View.GONE);
			if (artistText!=null) artistText.setVisibility(View.GONE);
		}
		
        // Show the cached status of this episode
        updateCacheStatus(item.uri);
        // The download progress bar stays visible only while this URI is downloading, so a bar
        // from an earlier track's download does not remain on screen.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();
        
		// copy episode metadata to seekbar
		if ((item != null) && (item.duration>0)) 
		{
			// The item duration is passed to formatSeconds, and the bar maximum is that value
			// times 1000: a duration of 90 gives a maximum of 90000, the same scale as the
			// positions the service reports. Items with no positive duration keep the previous
			// maximum.
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			
			SeekBar seekBar = getSeekBar();
			if (seekBar!=null) seekBar.setMax(item.duration * 1000);
		}
		
        // Saved progress is applied first; syncWithService below may then replace the status,
        // buttons and position with the live service state.
        updateProgressFromCache(item.uri);
		
		// ensure "Go to Current Track" menu item visibility is correct
		updateGoToTrackItem();
		
		// update download menu items
		updateMenuItems();

		// check if audio player is already playing
		syncWithService();
		
        // Logs a Show Track event labelled with the podcast name resolved from podcastCode and the
        // episode title.
        String podcastName = AppUtils.getActivityName(this, podcastCode);
        Analytics.logEvent("Podcast (" + podcastName + ")", "Show Track", title);
    }

    /**
     * Play the current track, streaming, playing from cache or downloading it depending on the play mode.
     */
    private void playWithMode(PlayMode mode)
    {
        // Does nothing without a playlist or a valid selected index, so a click before a track is
        // shown is ignored.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist and is marked active before the source is chosen, even in
        // cases below that return without playing.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Source order: local files and assets play at once; other items that are live streams or
        // not remote are ignored; remote items need the cache, and play from it when cached, else
        // stream in STREAM mode, else are downloaded.
        if (!item.isLocalFile() && !item.isAsset())
        {
            if (item.isLiveStream() || !item.isRemote())
                return;

            // Remote playback needs the cache service for every branch below, so an unbound cache
            // shows an error toast and stops.
            if (cacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isCached(item.uri))
            {
                // play the downloaded file
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                // The seek bar's position goes out as SEEK_TO and is also stored as the URI's
                // saved progress, so playback resumes where the bar was, including positions
                // dragged while the track was not playing.
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                cacheService.setProgress(item.uri, position);
                // If the service is already streaming this same file, the label stays STREAMING;
                // otherwise the cached file is reported as PLAYING.
                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
                return;
            }

            if (mode == PlayMode.STREAM)
            {
                // stream the remote file
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                cacheService.setProgress(item.uri, position);
                // The mirror of the cached case: when the service is already playing this file
                // from local storage the label is PLAYING, otherwise STREAMING.
                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAudioService(intent);
                return;
            }

            // Reached only in a non-STREAM play mode for an uncached remote item. An item that is
            // queued, downloading, downloaded or playing is not downloadable, so nothing happens.
            if (isDownloadable(item.uri))
            {
                // download the file and play it once downloaded
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    // Saves the current seek position before starting the download; a false return
                    // from startDownload shows an error toast, and missing external storage shows
                    // its own toast without downloading.
                    if (StorageUtils.isExternalStorageAvailable())
                    {
                        cacheService.setProgress(item.uri, getSeekPosition());
                        if (!cacheService.startDownload(uri, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // play the local file
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Same PLAY intent as the remote cases, but the cache is optional here: progress is
            // saved only if the cache service is bound.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            if (cacheService != null)
                cacheService.setProgress(item.uri, position);
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
        }
    }
	
	private boolean isCurrentTrack()
	{
		// Compares with the playlist's own current index, which may differ from the service's
		// index when the service holds another playlist.
		return (playlist!=null && playlist.getCurrentIndex()==trackIndex);
	}
		
	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist at the shown index, whether playing,
		// paused or stopped; callers that need active playback also check isPlaying or isPaused.
		return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
	}
	
	private boolean isPlaylistLoaded()
	{
		return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Check if the given file is the file of the selected track
	 */
	private boolean isCurrentFile(String fileUri)
	{
		// A null or empty URI never matches, so broadcasts without a file name are ignored;
		// getCurrentFileUri returns an empty string when no track is shown, which matches nothing
		// either.
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}
	
	private int getSeekPosition()
	{
		// Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
		int position = 0;
		final SeekBar seekBar = getSeekBar();
		if (seekBar!=null)
			position = seekBar.getProgress();
		return position;
	}
    
	@Override
	public final void loadAds()
	{
		  // Reloads the base class ads and then the content banner into the same layout used in
		  // onCreate.
		  super.loadAds();
		  
          AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void addMenuItem(ContextMenu menu, int menuItemId, int resourceId )
	{
	    // Skips the add when an item with that id already exists, so calling this twice for one id
	    // leaves a single entry.
	    if (menu.findItem(menuItemId)==null)
	    {
	    	menu.add(0, menuItemId, 0, resourceId);
	    }
	}
	
    /**
     * Get cache status for a specific file URI.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        // NONE both when the cache reports it and when no cache service is bound.
        return (cacheService != null) ? cacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    /** Update status text directly from status enum */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label; every other status
            // shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /** Only set the status text string */
    private void setStatusText(String text) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }

    /** Sync status text from cache status for this URI */
    private void updateCacheStatus(final String uriString) {
        // Leaves the status text unchanged when the cache service is not bound.
        if (cacheService == null) return;
        CacheItem.CacheStatus status = cacheService.getStatus(uriString);
        updateStatusText(status);
    }

    /** Sync progress bar from cached progress for this URI (non-playing state) */
    private void updateProgressFromCache(final String uriString) {
        if (cacheService == null) return;
        int cachedProgress = cacheService.getProgress(uriString);
        // A stored progress of 0 or less resets the bar to 0, as refreshPlaybackUi does.
        if (cachedProgress > 0) {
            SeekBar sb = getSeekBar();
            if (sb != null) {
                sb.setProgress(cachedProgress);
                setCurrentTimeText(TimeFormatter.format(cachedProgress));
            }
        } else {
            resetSeekBar();
        }
    }

    /**
     * Check if download is enabled for currently selected file
     * @return true if download enabled for current file
     */
    private boolean isDownloadable(String fromUri) {
        // Without a bound cache nothing is downloadable. Otherwise QUEUED, DOWNLOADING, DOWNLOADED
        // and PLAYING block a download, and any other status, for example NONE, STREAMING, PAUSED,
        // ERROR or CANCELLED, allows one.
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        boolean downloadable = (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
        return downloadable;
    }

    /**
     * Check if currently selected file is being downloaded
     * @return true if file is being downloaded
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) return false;
        // Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
        return (cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Check if currently selected file is queued or being downloaded
     * @return true if file is being / queued to be downloaded
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// The item ids added below pair with the cases in onContextItemSelected: 11 to 19 for
    	// download and play, download, cancel, stream, play, pause, stop, rewind and delete.
    	if (menu==null) return;

    	menu.setHeaderTitle(R.string.audio_context_menu_title);

    	// Without a bound cache or a playlist the menu shows only its header title.
    	if ((cacheService != null) && (playlist != null))
    	{
            AudioItem item = playlist.getItem(trackIndex);
    	
            // First branch: a remote item not yet in the cache offers download, cancel, stream,
            // pause and stop, but never plain play; the other branches offer play, pause and stop.
            if ((item != null) && item.isRemote() && !cacheService.isCached(getCurrentFileUri())) 
            {
                // remote file which is not downloaded yet
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) 
                {
                	this.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                	this.addMenuItem(menu, 12, R.string.audio_context_menu_download);  
                }
                // Check if download can be cancelled
                if (isQueuedOrDownloading(getCurrentFileUri())) 
                	this.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(getCurrentFileUri()) : CacheItem.CacheStatus.NONE;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamingOk = (cacheService != null &&
                    status != CacheItem.CacheStatus.STREAMING &&
            		status != CacheItem.CacheStatus.DOWNLOADING &&
            		status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED);
                if (streamingOk) 
                	this.addMenuItem(menu, 14, R.string.audio_context_menu_stream);

        		// Pause needs the service on this track and playing; stop also accepts paused.
        		if (isCurrentTrackPlaying() && audioService.isPlaying())
        			addMenuItem(menu, 16, R.string.audio_context_menu_pause);   
        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } 
            else if (audioService==null)
            {
        		// Context menu can be shown even it is not possible to bind to audio service
        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        		{
        			// Plain play is offered here whenever the service is not bound.
        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
            }
            else
            {
        		// Play is offered unless this exact track is currently playing.
        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        		{
            		addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
        		if (isCurrentTrackPlaying() && audioService.isPlaying())
        			addMenuItem(menu, 16, R.string.audio_context_menu_pause);   
        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	        }
        	
            // Rewind is offered only when the cached seek bar shows a position above 0; the field
            // may still be null before getSeekBar or refreshPlaybackUi has run.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) 
            	this.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);   
            // Delete is offered for any cached file, whichever branch ran above.
            if (cacheService.isCached(getCurrentFileUri())) 
            	this.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    	}
    }
    
    /*
     * Context menu has been invoked - implement menu behavior here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
		Intent 		intent;
        // Cases that end with break (11, 14 and 15) fall through to the analytics Play event after
        // the switch; cases that return true skip it.
        switch (item.getItemId()) 
        {
            case 11:
                // Download and play file
                if (playlist == null) 
                	return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) 
                	return true;
                // A fresh request code keeps this PendingIntent distinct from earlier ones; the
                // cache service uses it to start playback once the download completes.
                int autoPlayRequestCode = RequestCodes.next();
                PendingIntent autoPlayIntent = Podcast39497.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, autoPlayRequestCode);          
                if (cacheService != null) 
                {
                    // With the cache bound the download starts directly with autoplay; otherwise
                    // an intent carrying the URI, the autoplay flag and the pending intent asks
                    // AudioCacheService to do the same.
                    cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoPlayIntent);
                }
                else 
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                break;

            // A download without autoplay, sent directly or as a DOWNLOAD intent with AUTOPLAY
            // false when the cache is unbound.
            case 12:
                // Download file only
            	if (cacheService != null) 
            		cacheService.startDownload(getCurrentFileUri(), false);
                else 
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache; without it the choice does nothing.
            case 13:
                // Cancel download file only
            	if (cacheService != null) 
            		cacheService.cancelDownload(getCurrentFileUri());
                return true;

            case 14:
                // stream only
    			playWithMode(PlayMode.STREAM);
                break;

            case 15:
                // play file
    			playWithMode(playMode);
                break;
                
            case 16:
                // pause current track if it is playing
                if (isCurrentTrackPlaying())
                	pausePlayback();
                return true;

            // STOP is sent only when the service holds this playlist, whatever track it is on.
            case 17:
                // stop current track if it is playing
            	if (isPlaylistLoaded())
            	{
                	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                	startService(intent);    		
            	}
                return true;

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may differ from the shown track; the bar and time text reset only when the
            // service is on the shown track.
            case 18:
                // reset seek position to beginning
            	if (isPlaylistLoaded())
            	{
            		audioService.seekTo(0);
            		// Also reset cache progress to 0
            		if (cacheService != null && playlist != null) 
            		{
            			AudioItem currentItem = playlist.getCurrentItem();
            			if (currentItem != null) 
            				cacheService.setProgress(currentItem.uri, 0);
            		}
            		
                	if ((getSeekBar()!=null) && isCurrentTrackPlaying())
                	{
                	   	seekBar.setProgress(0);
 	           			setCurrentTimeText("0:00");
                	}
            	}
                return true;

            // Deletes the cached file directly, or through a DELETE intent with the URI when the
            // cache is unbound.
            case 19:
                // delete file
                if (cacheService != null) 
                {
                    cacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39497");
        return true;
 	}
    
	/**
     * User selected to pause playback
     */
	private void pausePlayback()
	{
		// Only pauses when the service holds this playlist at the shown index, so the pause button
		// cannot pause another episode.
		if ((audioService!=null) && (playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex)
		{
            // Set paused status to show current position
			if (cacheService != null) 
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			// The URI is marked PAUSED in the cache before the PAUSE intent is sent, so the saved
			// status already reads paused when the service reports the change.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
    
    /**
     * Hide the downloadProgress control
     */
    private void hideDownloadProgress() 
    {
        // Looks the bar up lazily, as the download progress handler does; a missing view is
        // ignored.
        if (downloadProgress == null) 
        	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) 
        	downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Update visible state of go to the currently playing track menu item.
     */
    private void updateGoToTrackItem() 
    {
		if (goToTrackItem != null) 
		{
			boolean currentVisibility = goToTrackItem.isVisible();
			// Visible only when the service is bound, a track is shown, the service holds this
			// playlist, and the shown track is not the playlist's current one. The menu is
			// invalidated only when visibility changes.
			boolean visible = (audioService!=null) && (trackIndex != -1) && (isPlaylistLoaded()) && !isCurrentTrack();
			if (currentVisibility != visible) 
			{
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
    }


    /**
     * Update visible state of menu items.
     */
    private void updateMenuItems() 
    {
    	AudioItem item;
        // Both a bound cache and a playlist are needed; without them every cache item is hidden.
        boolean supportsCache = ((cacheService != null) && (playlist != null));
        
    	boolean 	hasChanged = false;
    	if (supportsCache) 
    	    {
                String uri = getCurrentFileUri();
	            item = playlist.getItem(trackIndex);
	            // A file can be cached only if it is remote and not already cached; download and
	            // cancel both depend on that.
	            boolean canCache = ((item != null) && item.isRemote() && !cacheService.isCached(uri));

	            if (downloadItem != null) 
	            {
	                boolean currentVisibility = downloadItem.isVisible();
	                boolean visible = (canCache && isDownloadable(uri));
	                if (currentVisibility != visible) 
	                {
	                    downloadItem.setVisible(visible);
	                    hasChanged = true;
	                }
	            }
	            if (cancelDownloadItem != null) 
	            {
	                boolean currentVisibility = cancelDownloadItem.isVisible();
	                // Cancel is shown here only while DOWNLOADING, whereas onPrepareOptionsMenu
	                // also shows it for QUEUED, so the two can disagree until the menu is prepared
	                // again.
	                boolean visible = (canCache && isDownloading(uri));
	                if (currentVisibility != visible) 
	                {
	                    cancelDownloadItem.setVisible(visible);
	                    hasChanged = true;
	                }
	            }
	            if (deleteItem != null)
	            {
	                boolean currentVisibility = deleteItem.isVisible();
	                // Delete is shown for a remote item already in the cache.
	                boolean visible = ((item != null) && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
					if (currentVisibility != visible) 
					{
	                    deleteItem.setVisible(visible);
	                    hasChanged = true;
	                }
	            }
	        } 
    	else 
        {
            // Hide all download/cache menu items when cache service is not available
            if (downloadItem != null) 
            {
                if (downloadItem.isVisible()) 
                {
                    downloadItem.setVisible(false);
                    hasChanged = true;
                }
            }
            if (cancelDownloadItem != null) 
            {
                if (cancelDownloadItem.isVisible()) 
                {
                    cancelDownloadItem.setVisible(false);
                    hasChanged = true;
                }
            }
            if (deleteItem != null) 
            {
                if (deleteItem.isVisible()) 
                {
                    deleteItem.setVisible(false);
                    hasChanged = true;
                }
            }
        }

        // Invalidating only on a real change avoids rebuilding the menu on every progress
        // broadcast; the invalidation makes onPrepareOptionsMenu recompute the same items.
        if (hasChanged) 
        {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Get seek bar
     */
	private SeekBar getSeekBar()
	{
		// Cached lazily; onStop clears the field, so the next call after a restart finds the view
		// again.
		if (seekBar==null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
  
    /** Update total time text view. */
    private void setTotalTimeText(String text) 
    {
		if (totalTimeText == null) 
			totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) 
        	totalTimeText.setText(text);
    }
    
    /** Update current time text box. */
    private void setCurrentTimeText(String text) 
    {
		if (currentTimeText == null) 
			currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) 
        	currentTimeText.setText(text);
    }
	
    /**
     * Get the current File URI
     * @return current File URI
     */
    private String getCurrentFileUri() 
    {
    	if (playlist!=null)
    	{
	        AudioItem audioItem = playlist.getItem(trackIndex);
	        if (audioItem != null) 
	        	return audioItem.uri;
    	}
	    // An empty string, not null, when there is no playlist or item; the broadcast receivers
	    // compare against it and never match an empty URI.
	    return "";
    }

    /**
     * Start blinking the current time
     */
    private void startStatusBlink() 
    {
        if (statusBlinker != null) 
        	statusBlinker.start();
    }

    /**
     * Stop blinking and show the current time
     */
    private void stopStatusBlink() 
    {
        // Also forces the time text visible, since the blinker could stop on its hidden phase;
        // without a cached time view it does nothing.
        if ((statusBlinker != null) && (currentTimeText != null)) 
        {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sync activity with service state
     */
    private void syncWithService() 
    {
        // Reads the service's state directly instead of waiting for a broadcast; used by
        // showTrack, so a newly shown track picks up whatever the service is doing.
        if (audioService==null) return;

        // The buttons follow the service's isPlaying without checking the track, so they show
        // pause while any track is playing.
        updatePlayPauseButtons(audioService.isPlaying());
      	CacheItem.CacheStatus status;
    	String uriString;
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) 
        {
	        refreshPlaybackUi();
	        stopStatusBlink();
            uriString = getCurrentFileUri();
            // The cache status wins when it is set: a downloaded file keeps its DOWNLOADED label,
            // and only NONE falls back to PLAYING.
            status = resolveCacheStatus(uriString, CacheItem.CacheStatus.PLAYING);
        } 
        else if (state == AudioService.PlaybackState.Paused) 
        {
            // Paused always shows PAUSED, whatever the cache holds.
            startStatusBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } 
        else if (state == AudioService.PlaybackState.Stopped) 
        {
            resetSeekBar();
            stopStatusBlink();
            uriString = getCurrentFileUri();
            status = resolveCacheStatus(uriString, CacheItem.CacheStatus.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            // Preparing returns before updateStatusText, so the buffering text is set only for
            // uncached remote items and the status text is otherwise left as it was.
            stopStatusBlink();
            // Only show buffering message for media that's not already cached
            if (playlist != null) 
            {
            	AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) 
                {
                    boolean isCached = (cacheService != null && cacheService.isCached(item.uri));
                    if (!isCached) 
                    	setStatusText(getString(R.string.buffering));
                }
            }
            return;
        }
        else 
        {
            // States other than the four handled here change only the buttons, leaving the status
            // text alone.
            return;
        }
        
    	updateStatusText(status);
    }

    /**
     * Update the activity for a playback state reported by the audio service
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) 
    {
        // Called only after AudioServiceReceiver has matched the broadcast to this track, so the
        // state given here belongs to the shown episode; the steps mirror syncWithService but take
        // the state from the broadcast.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
      	CacheItem.CacheStatus status;
    	String uriString;
        if (state == AudioService.PlaybackState.Playing) 
        {
	        refreshPlaybackUi();
	        stopStatusBlink();
            uriString = getCurrentFileUri();
            status = resolveCacheStatus(uriString, CacheItem.CacheStatus.PLAYING);
        } 
        else if (state == AudioService.PlaybackState.Paused) 
        {
            startStatusBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } 
        else if (state == AudioService.PlaybackState.Stopped) 
        {
            resetSeekBar();
            stopStatusBlink();
            uriString = getCurrentFileUri();
            status = resolveCacheStatus(uriString, CacheItem.CacheStatus.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopStatusBlink();
            // Only show buffering message for media that's not already cached
            if (playlist != null) 
            {
            	AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) 
                {
                    boolean isCached = (cacheService != null && cacheService.isCached(item.uri));
                    if (!isCached) 
                    	setStatusText(getString(R.string.buffering));
                }
            }
            return;
        }
        else 
        {
            return;
        }
        
    	updateStatusText(status);
    }
    
    private void resetSeekBar()
    {
        // Unlike refreshPlaybackUi's fallback, this also resets the time text to 0:00.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

	/**
	 * Refresh the full UI including seekBar and current time text and
	 * play/pause button state.
	 */
	private void refreshPlaybackUi() {
		// Ensure seekBar is available
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Does nothing before the service connects; onServiceConnected and startAudioService call
		// it again once the service is available.
		if (seekBar == null || audioService == null) return;

		// Check if this episode is currently playing
		boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		boolean isPlaying = sameTrack && audioService.isPlaying();
		
		// A prepared service on this track supplies duration and position; in any other case the
		// URI's saved progress is shown, and with no cache or item the bar goes to 0 while the
		// time text is left as it was.
		if (audioService.isPrepared() && sameTrack) {
			// Show service position/duration
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
			// Starts the one-second updater only while playing; when paused the position shown
			// above stays until the next refresh.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			// Fallback to cached position when not current
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && item != null) {
				int cached = cacheService.getProgress(item.uri);
				if (cached > 0) {
					seekBar.setProgress(cached);
					setCurrentTimeText(TimeFormatter.format(cached));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener is installed on every refresh. User drags seek the service only when it is
		// on this track; otherwise the position is just saved in the cache, and playWithMode later
		// sends it as SEEK_TO through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) return;
				if (audioService == null) return;
				boolean sameTrackLive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
				if (sameTrackLive) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
				if (cacheService != null) {
					cacheService.setProgress(getCurrentFileUri(), progress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The buttons reflect playback of this track only, so another episode playing shows the
		// play button here.
		updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Helper to update play/pause button visibility for this episode
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) 
	{
		// Exactly one of play and pause is visible for a given value, and the buttons area's click
		// listener is switched to match.
		if (playButton==null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton==null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) 
			// clicking the button area pauses while playing and plays otherwise
			buttonsView.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
		
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null) 
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /* Creates an options menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // References are kept so the later visibility updates can change these items without
        // searching the menu again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        
		// Save menu items to keep references to them for state updates
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
	    
		// The share item, when present, is always shown as an action with the share icon.
		if (shareEnabled) 
		{
			MenuItem menuItem = menu.findItem(R.id.share);
		    if (menuItem!=null)
		    {
	            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	
			    if (menuItem!=null)
			    {
		            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    	int iconId = R.drawable.ic_share_black_24dp;		    	
		            menuItem.setIcon(iconId);
			    }
		    }
		}
		else
			menu.removeItem(R.id.share);
        
		// The base class's createOptionsMenu supplies the return value, so whether the menu is
		// displayed is decided there.
		return super.createOptionsMenu(inflater, menu);
    }
    
    // This method is called once the menu is selected
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		Intent intent;
		switch (item.getItemId()) 
        {
            case R.id.share:

    		    {
	    			// Launch the Share activity
	    			String message = "";
	
	    			// Defaults to the window title and is used as is when there is no playlist.
	    			// With a playlist, name is replaced by the built message, which stays empty if
	    			// no item is shown.
	    			String name = getTitle().toString();
	
	    			if (playlist!=null)
	    			{
	        			AudioItem audioItem    = playlist.getItem(trackIndex);
	
	    				if (audioItem!=null)
	    				{			
	    					// Construct the shared message
	    					{	        			
	    						name = audioItem.title;
	    						
	    						String artist = audioItem.artist;
	    						String album  = audioItem.album;
	    						String year   = audioItem.date;
	    						
	    						boolean hasArtist = ((artist!=null)&&(artist.length()>0));
	    						boolean hasAlbum  = ((album!=null)&&(album.length()>0));
	    						boolean hasYear   = ((year!=null)&&(year.length()>0));   
	    						
	    						// Builds a suffix in parentheses from artist, album and a parsed
	    						// date. For example title Grace, artist A and a parseable date
	    						// give Grace (A, date). A date that cannot be parsed adds nothing,
	    						// so a title with only such a date becomes Grace ().
	    						if (hasArtist || hasAlbum || hasYear)
	    						{
		    						name += " (";
		    						if (hasArtist)
		    						{
			    						name += artist;
			    		            	if (hasAlbum)
			    		            		name += ", " + album;
			    		            	if (hasYear)
			    		            	{
			    		            		Date date = DateParser.parse(year);
			    		            		if (date!=null)
			    		            		{
			    								int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
			    			            		name += ", " +  DateUtils.formatDateTime(this, date.getTime(), flags);
			    		            		}
			    		            	}
		    		            	}
		    		            	else if (hasAlbum)
		    		            	{
			    		            	name += album;
			    		            	if (hasYear)
			    		            	{
			    		            		Date date = DateParser.parse(year);
			    		            		if (date!=null)
			    		            		{
			    								int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
			    			            		name += ", " +  DateUtils.formatDateTime(this, date.getTime(), flags);
			    		            		}
			    		            	}
		    		            	}
		    		            	else if (hasYear)
		    		            	{
		    		            		Date date = DateParser.parse(year);
		    		            		if (date!=null)
		    		            		{
		    								int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
		    			            		name += DateUtils.formatDateTime(this, date.getTime(), flags);
		    		            		}    		            		
		    		            	}
		    						
		    		            	name += ")";
	    						}
	    						
	    						String url = audioItem.uri;
	    						// The URI follows the name after a space, and the whole is
	    						// inserted into the listening_to string as the shared text.
	    						message = name + " " + url;
	    	    			}
	    	    		}
	    				name = message;
	    			}

	    			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        		sharingIntent.setType("text/plain");
	        		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
	        		intent = sharingIntent;
    			}
    			startActivity(intent);
    			return true;

    		// Jumps to the playlist's current index, which may be a track the service is playing;
    		// a local trackIndex shadows the field here. No playlist or an index of -1 shows an
    		// error toast instead.
    		case R.id.goto_current_track:
	        	{
	    			int errorResourceId = 0;
	    			if (playlist!=null)
	    			{
	        			int trackIndex = playlist.getCurrentIndex();
	
	        			if (trackIndex!=-1)
	        				showTrack(trackIndex);
	        			else
	        				errorResourceId = R.string.no_current_track;
	    			}
	    			else
			        	errorResourceId = R.string.error_no_playlist;
	
	    			if (errorResourceId>0)
	    			{
						int duration = Toast.LENGTH_LONG;
	
						Toast toast = Toast.makeText(this, errorResourceId, duration);
						toast.show();
	    			}
	        	}
	        	return true;
	        		
            // Same download without autoplay as context item 12.
            case R.id.download:
                // Download file only
            	if (cacheService != null) 
            	{
            		cacheService.startDownload(getCurrentFileUri(), false);
    			} 
            	else 
            	{
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel download file only
            	if (cacheService != null) 
            		cacheService.cancelDownload(getCurrentFileUri());
                return true;
            	
            case R.id.delete:
                // delete file
            	if (cacheService != null)
                    cacheService.deleteItem(getCurrentFileUri());
                else 
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
               
            // Same rewind as context item 18: the saved progress reset applies to the playlist's
            // current item.
            case R.id.rewind:
            	
            	// rewind
            	if (isPlaylistLoaded())
            	{
            		audioService.seekTo(0);
            		// Also reset cache progress to 0
            		if (cacheService != null && playlist != null) 
            		{
            			AudioItem currentItem = playlist.getCurrentItem();
            			if (currentItem!= null) 
            				cacheService.setProgress(currentItem.uri, 0);
            		}
            		
                	if ((getSeekBar()!=null) && isCurrentTrackPlaying())
                	{
                	   	seekBar.setProgress(0);
 	                    setCurrentTimeText("0:00");
                	}
            	}
	            return true;
	            
            case R.id.stop:

                // Stop
            	if (isPlaylistLoaded())
            		startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));

                return true;
                
            // Play mode is re-read in onStart, so a change made there applies on return.
            case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);
            	return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	if (goToTrackItem!=null)
    	{
    		// Go-to-track is visible only when the service holds this playlist, the playlist has a
    		// current index, and that index is not the shown track.
    		if ((playlist!=null) && (audioService!=null))
    		{
		    	boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());   	
			    int 	currentTrackIndex = playlist.getCurrentIndex();
			    
			    goToTrackItem.setVisible(playlistLoaded && (currentTrackIndex!=-1) && (currentTrackIndex!=trackIndex));
    		}
    		else
    			goToTrackItem.setVisible(false);
    	}

        // Update downloading item visibility
        AudioItem audioItem;
        // Cancel here includes QUEUED as well as DOWNLOADING, and downloadEnabled false hides all
        // three cache items.
        boolean supportsCache = (downloadEnabled 
                && (cacheService != null)
                && (playlist != null));
        if (supportsCache) 
        {
            String uri = getCurrentFileUri();
            audioItem = playlist.getItem(trackIndex);
            boolean canCache = ((audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri));
            if (downloadItem != null) downloadItem.setVisible(canCache && isDownloadable(uri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(uri));
            if (deleteItem != null) deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && cacheService.isCached(getCurrentFileUri()));
        } 
        else 
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when you start this activity
     */
    @Override
    public void onStart() 
    {
		super.onStart();	

		// Loads the playlist from the manager if none is held, then shows the saved trackIndex, or
		// the intent's TRACK_INDEX when no track was shown before; after reading the play mode, it
		// binds both services, registers the receivers, and ends with refreshPlaybackUi, which
		// returns early until the service connects.
		if (playlist==null)
			playlist = Podcast39497_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

        // Load preferences
        playMode = PodcastPreferences.getPlayMode(this);

		// Bind to service and show seek bar and controls if the playlist was playing
		if (!audioConnected && !audioBindRequested) 
        {
            // Binding with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this intent to its start handler; playback starts later through startAudioService.
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

		// Bind to cache service for status/progress sync
		if (!cacheBound && !cacheBindRequested) 
		{
    		// The cache service is started as well as bound, so it outlives the unbind in onStop;
    		// when it is already bound, the two cache files are selected and merged again instead.
    		cacheBindRequested = true;
    		Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} 
		else if (cacheBound && cacheService != null) 
		{
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39497_cache.dat");
		}
        
        // The audio receiver listens for state, now playing text, position, track and error
        // broadcasts; the two below cover downloader and cache events.
        if (audioReceiver == null) 
        {
        	IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
        	intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        
        if (downloaderReceiver == null) 
        {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        
        if (cacheReceiver == null) 
        {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Refresh playback UI to sync state
        refreshPlaybackUi();
    }
    
    /**
     * Called when you stop this activity
     */
    @Override
    public void onStop() 
    {
        // The cache is saved right after the base onStop and before unbinding, while cacheService
        // still refers to the bound service; the audio service is then unbound but keeps running
        // because it was started.
        super.onStop();
        
		// Ask the cache service to save its state
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from service (service continues running)
        if (audioConnected) 
        {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from cache service
        if (cacheBound) 
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister broadcast receiver
        if (audioReceiver != null) 
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister file downloader receiver
        if (downloaderReceiver != null) 
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister cache service receiver
        if (cacheReceiver != null) 
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // The cached views are cleared so getSeekBar, resetSeekBar and updateStatusText look them
        // up afresh after the next start.
        statusText =null;
        seekBar = null;
    }
    
    /**
     * Called when you resume this activity
     */
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    /**
     * Called when you pause this activity
     */
    @Override
    public void onPause() 
    {
      super.onPause();
    }

    
	/**
	 * Called when the activity persisted
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// The index is -1 when no track was shown; onCreate reads the same key back.
		super.onSaveInstanceState(savedInstanceState);
		
		// Store the current track in the Bundle
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/*
	 * Play Handler
	 */
    final class PlayClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v) 
        {
    		// Uses the play mode read from preferences in onStart; the Play event is logged on
    		// every click, even when playWithMode returns without playing.
    		playWithMode(playMode);
            
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39497");
		}
    }
    
    final class PauseClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v) {		
			// Pausing only affects the shown track when the service holds it.
			pausePlayback();		
		}
    }

    /*
     * BroadcastReceiver for AudioService events
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		String action = intent.getAction();
    		
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
    		{
        		// The broadcast applies only when it comes from player type 2, this playlist's
        		// current index is the shown track and the reported item is the same; the STATE
        		// extra must name a PlaybackState constant for valueOf to accept it.
        		String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        		int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        		// Check to see if this episode is the one reported by the service
        		if ((playerType == 2) && 
        			 (playlist!=null) && 
        			 (currentItem!=null) &&
        			 (playlist.getCurrentIndex()==trackIndex) &&
        			 currentItem.isSameAs(playlist.getCurrentItem())) 
        		{
        		     onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
            		 if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) 
            		 {
            			 // A switch to playing may change which track is current, so the
            			 // go-to-track item is rechecked.
            			 updateGoToTrackItem();
            		 } 
        		}
        		else
        		{	      
		             // Any other state change leaves this page showing an idle episode: bar at 0,
		             // play button visible and blinking stopped.
		             resetSeekBar();
        		     updatePlayPauseButtons(false);
                     stopStatusBlink();
        		}
             }
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
    		{
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(fileName)) 
                {
                    // Only positions for the shown file are applied; each is also stored as saved
                    // progress, so the position survives when the activity stops.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // Sync seekBar and current time text
        			SeekBar sb = getSeekBar();
        			if (sb != null) 
        			{
        				seekBar.setProgress(position);
        				setCurrentTimeText(TimeFormatter.format(position));
        			}
        			if (cacheService != null)
        				cacheService.setProgress(fileName, position);
    			}
    		} 
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
    		{
    			// now playing text is not shown in this activity
    		} 
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) 
    		{
         		// Follows the service to its new track only when it holds this playlist and the
         		// index differs, which also shows -1 handling through showTrack's missing-item
         		// check.
         		int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
         		if (isPlaylistLoaded() && index != trackIndex) 
         			showTrack(index);
    		} 
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) 
    		{
                // The error label is shown only while the audio service is bound.
                if (audioService != null) 
               	 updateStatusText(CacheItem.CacheStatus.ERROR);
    		}
        }   
    }
    
    /*
     * BroadcastReceiver for FileDownloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		String action = intent.getAction();
    		
    		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) 
    		{
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri())) 
                {
                    // Get download progress from intent
                    long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    // Only progress for the shown file is used. With a known total the text reads
                    // as downloaded of total; with a total of 0 only the downloaded amount is
                    // shown and the bar is left as it was.
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    
                    if (totalBytes > 0) 
                    {
                        // Update download progress display
                        String formattedProgressText = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, formattedProgressText));
                        
                        // Update progress bar
                        int progressValue = TimeFormatter.toProgressUnits(bytesDownloaded);
                        // Both byte counts are converted to progress units, and the bar hides
                        // itself once progress reaches the total.
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);
    	        		if (downloadProgress==null)
    	        			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	        		if (downloadProgress!=null)
    	        		{
    	        			downloadProgress.setMax(totalValue);
    	        			downloadProgress.setProgress(progressValue);
    	        			downloadProgress.setVisibility(
    	        					(progressValue<totalValue)
    	        					?View.VISIBLE
    	        					:View.GONE);
    	        		}
                    }
                    else
                    {
                        // Update download progress display
                        String formattedProgressText = context.getString(R.string.downloading_x_bytesize);
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, formattedProgressText));	
                    }
                    updateMenuItems();
                }
            } 
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) 
    		{
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri())) 
                {
	        		// A cancelled download for the shown file shows CANCELLED, hides the bar and
	        		// updates the menu.
	        		updateStatusText(CacheItem.CacheStatus.CANCELLED);
	        		hideDownloadProgress();
	        		updateMenuItems();
    			}
    		} 
    		else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) 
    		{
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFileUri())) 
                {
	                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	                // A non-empty error message is shown inside the error_message string;
	                // otherwise the generic ERROR label is used.
	                if (errorMessage != null && errorMessage.length() > 0) 
	                {
	                    setStatusText(context.getString(R.string.error_message, errorMessage));
	                } 
	                else 
	                {
	                	updateStatusText(CacheItem.CacheStatus.ERROR);
	                }
	        		hideDownloadProgress();
        			updateMenuItems();
                }
            }
        }   
    }
    
    /*
     * BroadcastReceiver for AudioCacheService events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) 
            {
                // Menus are refreshed only for the shared audio_cache.dat or this podcast's cache
                // file, not for other podcasts' files.
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Update menu items when cache is loaded
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39497_cache.dat"))) 
               	 updateMenuItems();
            } 
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) 
            {
                // Update menu items when download starts
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A download start for the shown file refreshes the menu so download turns into
                // cancel.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
                {
                    updateMenuItems();
                }
            } 
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
            {
            	// Ensure we hide any download progress and menu items are updated for current selected episode
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Both a finished download and an already cached file hide the progress bar,
                // refresh the menu and show DOWNLOADED for the shown file.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
                {
	        		hideDownloadProgress();
        			updateMenuItems();
    	            updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
	                // Store the downloaded status, with the playback position if known
	                boolean sameTrack = (cacheService != null && playlist != null);
	                // The status is stored only when both the cache and the playlist exist; the
	                // position comes from the service only when it is on this track.
	                if (sameTrack) 
	                {
	                	// -1 marks "no service on this track". In that case only the DOWNLOADED status is
	                	// stored, without a position.
	                	int currentPos = -1;
	                	if (isCurrentTrackPlaying())
	                		currentPos = audioService.getPosition();
	                	if (currentPos != -1)
	                	{
	                		cacheService.setProgressWithStatus(
	                				fromUri, 
	                				currentPos, 
	                				CacheItem.CacheStatus.DOWNLOADED);
	                	}
	                	else
	                		// update status only
	                		cacheService.setStatus(
	                				fromUri, 
	                				CacheItem.CacheStatus.DOWNLOADED);
	                }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) 
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
                {
                    // Show deleted status briefly then refresh UI state on the delayed UI update
                    setStatusText(context.getString(R.string.status_deleted));
                    // The deleted text stays for 4.5 seconds. The delayed refresh then shows
                    // PLAYING or PAUSED from the service, or the cache status otherwise; when the
                    // service is bound but idle and the cache is not, the deleted text remains.
                    if (handler != null) 
                    {
                        handler.postDelayed(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                if (audioService != null) 
                                {
                                    if (audioService.isPlaying()) 
                                    {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } 
                                    else if (audioService.isPaused()) 
                                    {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (cacheService != null)
                                        updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                                else if (cacheService != null)
                                    updateStatusText(cacheService.getStatus(getCurrentFileUri()));

                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears immediately, independent of the delayed status refresh.
                    Toast.makeText(Podcast39497_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } 
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) 
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
                {
                	// Same handling as the downloader's cancel broadcast, except the progress bar
                	// is not hidden here.
                	updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } 
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) 
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) 
                {
	                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	                if (errorMessage != null && errorMessage.length() > 0) 
	                {
	                    setStatusText(context.getString(R.string.error_message, errorMessage));
	                } 
	                else 
	                {
	                	updateStatusText(CacheItem.CacheStatus.ERROR);
	                }
                    updateMenuItems();
                }
            } 
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
            {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // The STATUS extra must name a CacheStatus constant, as valueOf accepts nothing
                // else; a null name is skipped.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) 
                {
	                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
	                if (statusName != null)
	                {
	                    CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
	                	updateStatusText(status);
	                    updateMenuItems();
	                }
                }
            }
        }
    }
}
