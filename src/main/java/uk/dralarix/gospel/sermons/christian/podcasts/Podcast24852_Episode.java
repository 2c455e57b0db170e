/*
 * Shows one episode from the current Podcast24852 playlist and drives its playback, download and
 * cache state through two bound services. onStart takes the playlist from
 * Podcast24852_PlaylistManager, loads the shown track, binds AudioService and AudioCacheService
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. trackIndex is the shared key: most controls compare it with the
 * service's playlist and track index to tell whether the player is on this episode before showing
 * a live position or sending pause, stop or seek. Download and delete requests go straight to a
 * bound cache service, or else as intents to its class; playback commands go as intents to
 * AudioService, and UI updates come back through the receivers.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Podcast music player activity.
 */
public class Podcast24852_Episode extends AndromoActivity
{
	// Context menu item indices
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Gates the Download and Download-and-play context entries and the options-menu cache items;
	 * nothing in this class changes it, so both paths stay active.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Passed to AppUtils.getActivityIndex in onCreate to resolve podcastId, which names the
	 * podcast in the analytics event that loadTrack logs.
	 */
	private static final String PODCAST_CLASS = Podcast24852.class.getName();
    
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it each
     * time it is called.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	
	/**
	 * Stays -1 until onCreate resolves it; the check there leaves any value that is already set
	 * untouched.
	 */
	int podcastId = -1;
	/**
	 * Playlist position of the shown episode, -1 while none is shown. loadTrack sets it, and
	 * onCreate restores it from the "Track" key that onSaveInstanceState writes. Most controls
	 * compare it with audioService.trackIndex or playlist.getCurrentIndex() to learn whether the
	 * player is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * Last background colour passed to applyThemeColors, kept only when that colour isn't -1.
	 */
	private int backgroundColor;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
	 * false the item is removed from the menu.
	 */
	private boolean showShareItem = true;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Both listeners are made once; updatePlayPauseButtons swaps them on buttonsView, so a tap on
	 * the button area pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ProgressBar downloadProgress;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The connected and bound flags turn true in the onServiceConnected callbacks; the requested
	 * flags turn true just before bindService, so onStart doesn't bind a second time while a
	 * connection is still pending. onStop resets both pairs after unbinding.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Taken from Podcast24852_PlaylistManager, or replaced by the service's playlist object when
	 * isSamePlaylist matches, so later calls such as getCurrentIndex read the instance the service
	 * uses.
	 */
	private Playlist playlist;
	/**
	 * STREAM until onStart reads the saved preference; the Play button and the context Play entry
	 * hand it to playEpisode, while the Stream entry always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Each receiver is non-null only while it is registered with broadcastManager, between onStart
	 * and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Posts the delayed status refresh, 4500 ms after a delete broadcast for the shown file.
     */
    private final Handler handler = new Handler();
    
    /**
     * Filled by onCreateOptionsMenu and null before it runs; each method that touches them checks
     * for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	/**
	 * Visibility the blink runnable applies next to the current-time text; flipped after each
	 * tick.
	 */
	private boolean blinkVisible;
	/**
	 * Default text and icon tint, kept when applyThemeColor finds no toolbar theme; otherwise
	 * replaced by the theme colour or the caller's colour.
	 */
	private int tintColor = -536870913;

    /**
     * Links this activity to AudioService. On connect it reconciles the activity's playlist with
     * the one the service holds, so the view either joins the running playback or hands its own
     * list to an idle player.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
	    public final void onServiceConnected(ComponentName className, IBinder service)
	    {
			// The binder carries a reference to the service; if get() yields null the callback
			// returns before any flag is set, so audioServiceConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			
			if(audioService == null)
				return;
			
			audioServiceConnected = true;
			
            // Runs before the playlist checks so the seek bar shows either the player's position
            // or the cached one as soon as the service is reachable.
            setupSeekBar();
			
			if(playlist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean playEpisode = false;
				
				// Three cases: the service has no list or an empty one, so this one is handed
				// over; it has the same list, so its object is adopted; it has another list, which
				// is replaced only when that list isn't preparing, playing or paused. Example: the
				// service is paused on another podcast, so playEpisode stays false and that
				// podcast keeps its place.
				if(serviceList != null && serviceList.size() != 0)
				{
					if(playlist.isSamePlaylist(serviceList))
						playlist = serviceList;
					else
					{
						AudioService.PlaybackState playbackState = serviceList.playbackState;
						if(playbackState != AudioService.PlaybackState.Preparing
								&& playbackState != AudioService.PlaybackState.Playing
								&& playbackState != AudioService.PlaybackState.Paused)
							playEpisode = true;
					}
				}
				else
					playEpisode = true;
				
				if(playEpisode)
				{
					audioService.setPlaylist(playlist);
					// Handing over the list doesn't start playback; it only sets the list and the
					// player type 2 that this activity also puts in its START and PLAY intents.
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so the go-to-current and cache items reflect the
				// service state now known.
				Podcast24852_Episode.this.supportInvalidateOptionsMenu();
				
				// Stops the blinking time only when the service is paused and its current item is
				// the same one this playlist marks current at the shown index.
				if(audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused)
				{
                    AudioItem audioItem = playlist.getCurrentItem();
                    if(audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
			}
			else
			{
				// Without its own playlist the activity adopts the service's list only when it is
				// non-empty, belongs to player type 2 and names this activity as owner, either by
				// full class name or by the class name containing ownerName; the shown track then
				// follows the player's current index.
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null
						&& serviceList.size() > 0
						&& audioService.getPlayerType() == 2)
				{
					String ownClassName = Podcast24852_Episode.this.getClass().getName();
					if(ownClassName.equals(serviceList.activityClassName)
							|| ownClassName.contains(serviceList.ownerName))
					{
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	    
	    // Called when the connection is lost rather than on unbindService; clearing the reference
	    // sends later calls down their no-service paths until a rebind.
	    public final void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Links to AudioCacheService. On connect it loads the shared cache file merged with the
	 * podcast's own file, then refreshes status, saved position and cache menu items for the shown
	 * track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
	    public final void onServiceConnected(ComponentName className, IBinder service)
	    {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			
			// Set before the null check, so a binder whose service reference is gone still counts
			// as bound and onStop will unbind it.
			cacheServiceBound = true;

			if(audioCacheService != null)
			{
				// The shared file is merged first and the podcast file loaded after; onStart
				// reloads the same pair in the same order when the service is already bound.
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.loadCache("Podcast24852_cache.dat");
				
				if(playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Update status, seekbar, controls
						updateCacheState(audioItem.uri);
		                
						// The cached position is shown only when the player is absent or on
						// another playlist or track; when the player is on this track setupSeekBar
						// already shows its live position. Example: player on track 2, view on
						// track 4, so track 4's saved position fills the seek bar.
						boolean useCachePosition = true;
						if(audioService != null)
						{
							// Player is active, verify it
							boolean playerIsCurrent = false;
							if(playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex)
								playerIsCurrent = true;
							useCachePosition = !playerIsCurrent;
						}
						
						if(useCachePosition)
							updateProgress(audioItem.uri);
					}
					
					updateCacheMenuItems();
				}
			}
	    }
	    
	    public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Each tick flips currentTimeText between visible and invisible, making the elapsed time
	 * blink; startBlinking and stopBlinking drive it from the playback states.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if(currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Copies the player's position to the seek bar and elapsed time, then re-posts itself every
	 * 1000 ms while the player is playing, so the loop ends on its own at pause or stop.
	 * setupSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if(seekBar == null || audioService == null)
				return;
			
			if(audioService.isPlaying() || audioService.isPaused())
			{
				// Don't change time if not current file
				boolean playerTrackIsCurrent = false;
				
				// Position is copied only when the player's playlist and track both match the
				// shown episode, so another track's time never lands on this seek bar.
				if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					Playlist serviceList = audioService.getPlaylist();
					if(playlist.isSamePlaylist(serviceList)
							&& audioService.trackIndex == trackIndex)
						playerTrackIsCurrent = true;
				}
				
				if(playerTrackIsCurrent)
				{
					int seekPos = audioService.getPosition();
					// A position of 0 or less shows as 0:00.
					if(seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// A paused player is read once and the runnable isn't posted again.
				if(audioService.isPlaying())
		            seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/** Activity creation */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls into the stub, wires play, pause and the button area to click
		// listeners and long-press context menus, resolves podcastId, restores trackIndex, loads
		// the banner and applies the tint. Playlist and track loading happen in onStart, which
		// uses the trackIndex restored here.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Podcast24852_activity_title);
        
		// The stub's layout is swapped for the episode controls; NO_ID lets the inflated view keep
		// the id from its own layout. If inflation yields nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
		    controlsStub.setLayoutResource(R.layout.episode_controls);
		    controlsStub.setInflatedId(ViewStub.NO_ID);
		    View controlsView = controlsStub.inflate();
		    if(controlsView == null)
		    	controlsStub.setVisibility(View.GONE);
		}
				
		// The null checks let an earlier lookup stand; a button missing from the layout gets
		// neither a listener nor a context menu.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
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
        	registerForContextMenu(buttonsView);

        // Set podcast id
		if(podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, PODCAST_CLASS);

		// The value onSaveInstanceState wrote; Bundle.getInt yields 0 if the key is absent.
		if(savedInstanceState != null)
		{
            trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24852_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		
		View adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, (LinearLayout) adsLayout);
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Apply theme and color
		applyThemeColor(-1);
    }
	
	/**
	 * -1 means look up the text colour of the toolbar theme; any other value becomes the tint
	 * directly. If the theme attribute resolves to 0 the previous tintColor stays, which at first
	 * is the field default. The tint then goes to the play and pause icons, where SRC_IN keeps
	 * each icon's shape and replaces its colour, and to the five text views.
	 */
	private void applyThemeColor(int initialColor)
	{
		if(initialColor == -1)
		{
			int themeTemplateId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeTemplateId != 0)
			{
				Context themeId = ThemeUtils.getThemedContext(this, themeTemplateId);
				int themeColor = ThemeUtils.getTextColor(themeId);
				
				tintColor = themeColor;
			}
		}
		else
		{
			tintColor = initialColor;
		}
		
		ImageView ctrlView = (ImageView) findViewById(R.id.play);
		if(ctrlView != null)
			ctrlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ctrlView = (ImageView) findViewById(R.id.pause);
		if(ctrlView != null)
			ctrlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if(textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.track_text);
		if(textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if(textView != null)
			textView.setTextColor(tintColor);
	}
	
	/**
	 * Called by the base class with theme colours. A background of -1 leaves both panels alone;
	 * otherwise the controls panel and the header under the artwork take it. The text colour goes
	 * on to applyThemeColor, where -1 again means use the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int initialTextColor)
	{
		if(backgroundColor != -1)
		{
			// Set player and description panel (under artwork) background color
			this.backgroundColor = backgroundColor;
			// Player panel
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            	layout.setBackgroundColor(backgroundColor);
			// Description panel
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if(layout != null)
            	layout.setBackgroundColor(backgroundColor);
		}
		
		applyThemeColor(initialTextColor);
	}
	
	/**
	 * Adds an item only if its id isn't in the menu yet, so each context entry appears at most
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResource)
	{
		if(menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleResource);
		}
	}
	
	/* Before the context menu is shown */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	// Builds the long-press menu for the shown track. Without the cache service or a playlist
    	// only the header is set. Playable tracks, meaning not remote or already cached, get Play,
    	// Pause and Stop by player state; uncached remote tracks get download, cancel, stream,
    	// pause and stop entries. Rewind and Delete are checked on both paths.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if(menu == null)
    		return;
    	
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null)
        {
        	// Check for available data source
        	final AudioItem audioItem = playlist.getItem(trackIndex);
        	// A null item takes this branch too; only a remote item that isn't cached goes to the
        	// download branch.
        	if(audioItem == null || !audioItem.isRemote()
        			|| audioCacheService.isCached(getCurrentFile()))
        	{
        		// With no service isPlayingCurrentTrack() is false, so the || stops before
        		// audioService is touched and Play is always offered.
        		if(audioService == null)
        		{
        			if(!isPlayingCurrentTrack()
        					|| !audioService.isPlaying())
        				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
        		}
        		else
        		{
        			// Play and Pause exclude each other; Stop shows with Pause while playing, and
        			// alongside Play while the player is paused on this track.
        			if(!isPlayingCurrentTrack()
        					|| !audioService.isPlaying())
        				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
        			if(isPlayingCurrentTrack()
        					&& audioService.isPlaying())
        				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        			if(isPlayingCurrentTrack()
        					&& (audioService.isPlaying()
        								|| audioService.isPaused()))
        	    		addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        		}
        	}
        	else
        	{
        		// Download entries appear only when the cache status allows a new download, as
        		// canDownload decides; Cancel appears for a queued or running one.
        		if(downloadsEnabled
        				&& canDownload(getCurrentFile()))
        		{
                	addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                	addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
        		}

        		if(isQueuedOrDownloading(getCurrentFile()))
        			addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        		
        		final CacheStatus cacheStatus = getCacheState(getCurrentFile());
        		// Stream is offered only from a status that isn't streaming, downloading,
        		// downloaded, playing or paused; NONE, QUEUED, CANCELLED or ERROR allow it.
        		boolean isStreamable = (cacheStatus != CacheStatus.STREAMING
				        && cacheStatus != CacheStatus.DOWNLOADING
				        && cacheStatus != CacheStatus.DOWNLOADED
				        && cacheStatus != CacheStatus.PLAYING
				        && cacheStatus != CacheStatus.PAUSED);
        		if(isStreamable)
        			addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
        		if(isPlayingCurrentTrack()
        				&& audioService.isPlaying())
            		addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        		if(isPlayingCurrentTrack()
        				&& (audioService.isPlaying()
        							|| audioService.isPaused()))
            		addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        	}
        	
        	// Rewind needs a seek bar past 0, whichever source filled it.
        	if(seekBar != null
        			&& seekBar.getProgress() > 0)
        		addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete depends only on the file being cached, so it is checked on both branches.
            if(audioCacheService.isCached(getCurrentFile()))
            	addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
	}
	
	/* Handles item selections */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// Ids 11 to 19 come from onCreateContextMenu. Most cases return true at once; Stream, Play
		// and a Download-and-play that finds its track break out of the switch instead, so only
		// those log the Play analytics event at the end.
		Intent intent;
        
		switch(item.getItemId())
        {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// Download and play
				if(playlist != null)
				{
	        		final AudioItem audioItem = playlist.getItem(trackIndex);
	        		if(audioItem != null)
	        		{
						// Download file and play after finished
						int requestCode = RequestCodes.next();
						// The pending intent carries playlist, track and title so this track can
						// be played once the download ends; a fresh code from RequestCodes.next()
						// keeps it apart from other pending intents.
						PendingIntent playPendingIntent = Podcast24852.createPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title, requestCode);
						// A bound service gets the call directly; otherwise the same request goes
						// as a DOWNLOAD intent with FROM_URI, AUTOPLAY and the pending intent,
						// which also starts the service.
						if(audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playPendingIntent);
						}
						else
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						break;
	        		}
				}
				return true;
			// Plain download takes the same two routes, with autoplay false and no pending intent.
			case CONTEXT_MENU_DOWNLOAD:
				// Download file
				if(audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancel works only through a bound cache service; with none the tap does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancel download
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case CONTEXT_MENU_STREAM:
				// Stream
				playEpisode(PlayMode.STREAM);
				break;
			case CONTEXT_MENU_PLAY:
				// Play
				playEpisode(playMode);
				break;
			// Pause is sent only when the player is on this playlist and track; pausePlayback
			// checks the same thing again.
			case CONTEXT_MENU_PAUSE:
				// Pause
				if(isPlayingCurrentTrack())
					pausePlayback();
				return true;
			// Stop needs only the same playlist, so it stops the player even when it is on another
			// track of that list.
			case CONTEXT_MENU_STOP:
				// Stop
				if(isPlaylistPlaying())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
		                    getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case CONTEXT_MENU_REWIND:
				// Rewind
				if(isPlaylistPlaying())
				{
	        		// The service position goes to 0, then the saved position of the playlist's
	        		// current item, and the seek bar only when the player is on the shown track.
	        		audioService.seekTo(0);
	        		// Cached position
	        		if(audioCacheService != null && playlist != null)
	        		{
	        			AudioItem curItem = playlist.getCurrentItem();
	        			if(curItem != null)
	        				audioCacheService.setProgress(curItem.uri, 0);
	        		}
	        		if(getSeekBar() != null
	        				&& isPlayingCurrentTrack())
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
				}
				return true;
			case CONTEXT_MENU_DELETE:
				// Delete file
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
        }
        
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24852");
        return true;
    }

    /** Before the options menu is shown */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Goto current track
    	if(gotoCurrentItem != null)
    	{
	    	// Go-to-current shows when the service holds this playlist at a valid current index
	    	// other than the shown one. Cache items follow the shown track: Download and Cancel
	    	// only for a remote item not yet cached, Download when canDownload allows, Cancel
	    	// while queued or downloading, Delete for a remote item already cached. Without
	    	// downloads, the cache service or a playlist all three are hidden.
	    	if(playlist != null
	    			&& audioService != null)
	    	{
	    		boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentTrack = playlist.getCurrentIndex();
	    		gotoCurrentItem.setVisible(playlistPlaying
	    				&& currentTrack != -1
	    				&& currentTrack != trackIndex);
	    	}
	    	else
	    		gotoCurrentItem.setVisible(false);
    	}
    	
        // Download, cancel download, delete
		if(downloadsEnabled
				&& audioCacheService != null && playlist != null)
		{
			final String fileName = getCurrentFile();
			final AudioItem audioItem  = playlist.getItem(trackIndex);
        	boolean showDownloadMenus = (audioItem != null && audioItem.isRemote()
        			&& !audioCacheService.isCached(fileName));
        	
        	if(downloadItem != null)
        		downloadItem.setVisible(showDownloadMenus && canDownload(fileName));
        	if(cancelDownloadItem != null)
        		cancelDownloadItem.setVisible(showDownloadMenus && isQueuedOrDownloading(fileName));
        	if(deleteItem != null)
        		deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
		}
		else
		{
    		if(downloadItem != null)
    		{
    			downloadItem.setVisible(false);
    		}
        	if(cancelDownloadItem != null)
        	{
        		cancelDownloadItem.setVisible(false);
        	}
        	if(deleteItem != null)
        	{
        		deleteItem.setVisible(false);
        	}
		}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /** Options menu */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps the four items that onPrepareOptionsMenu and the update helpers toggle; each stays
        // null if the menu resource lacks it.
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
    	gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

    	if(showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if(shareItem != null)
		    	{
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    	}
			}
    	} 
    	else
    		menu.removeItem(R.id.share);
    	
    	// Ends in the base class's createOptionsMenu with the same inflater, whose result is
    	// returned.
    	return super.createOptionsMenu(inflater, menu);
    }
	
	/* Handles options menu item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Download, delete, stop and rewind repeat the context-menu handling; preferences,
		// go-to-current and share exist only here.
		Intent intent;
        
		switch(item.getItemId())
        {
			case R.id.cancel_download:
				// Cancel download
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.download:
				// Download file
				if(audioCacheService != null)
					audioCacheService.startDownload(getCurrentFile(), false);
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.delete:
				// Delete file
				if(audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFile());
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				// Preferences
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			// Loads the track the playlist marks current; an index of -1 or a missing playlist
			// gives a toast instead.
			case R.id.goto_current_track:
				// Goto current track
                if(playlist != null)
                {
                	int index = playlist.getCurrentIndex();
                	if(index != -1)
                	{
	                    loadTrack(index);
	                    return true;
                	}
                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
			case R.id.stop:
				// Stop
				if(isPlaylistPlaying()) {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
			                    getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Rewind
				if(isPlaylistPlaying()) {
		        		audioService.seekTo(0);
		        		// Cached position
		        		if(audioCacheService != null && playlist != null)
		        		{
		        			AudioItem curItem = playlist.getCurrentItem();
		        			if(curItem != null)
		        				audioCacheService.setProgress(curItem.uri, 0);
		        		}
		        		if(getSeekBar() != null
		        				&& isPlayingCurrentTrack())
		            	{
		            		seekBar.setProgress(0);
		            		setCurrentTime("0:00");
		            	}
				}
				return true;
			case R.id.share:
				// Share
				{
					// Build detailed info
					String nowListening = getTitle().toString();
					// Share text is the title, then artist, album and date in parentheses,
					// comma-joined from the first one present, then the URI. Example: title T,
					// artist A, album B, date D gives "T (A, B, D') uri", where D' is D as an
					// abbreviated date; with only album and date it is "T (B, D') uri". A date
					// DateParser can't read is left out.
					String artist = "";
					String album = "";
					String date = "";
					
					if(playlist != null)
					{
						// With a playlist but no item at trackIndex the text ends up empty rather
						// than the activity title.
						nowListening = "";
						AudioItem curItem = playlist.getItem(trackIndex);
						if(curItem != null)
						{
							nowListening = curItem.title;
							artist = curItem.artist;
							album = curItem.album;
							date = curItem.date;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							// Artist, album, and/or date tag
							if(hasArtist || hasAlbum || hasDate)
							{
								nowListening += " (";
								if(hasArtist)
								{
									nowListening += artist;
									if(hasAlbum)
										nowListening += ", "+album;
									if(hasDate)
									{
										Date trackDate = DateParser.parse(date);
										if(trackDate != null)
											nowListening += ", " +
													DateUtils.formatDateTime(this, trackDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if(hasAlbum)
								{
									nowListening += album;
									if(hasDate)
									{
										Date trackDate = DateParser.parse(date);
										if(trackDate != null)
											nowListening += ", " +
													DateUtils.formatDateTime(this, trackDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if(hasDate)
								{
									Date trackDate = DateParser.parse(date);
									if(trackDate != null)
										nowListening += DateUtils.formatDateTime(this, trackDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								nowListening += ")";
							}
							nowListening += " ";
							nowListening += curItem.uri;
						}
					}
					intent = new Intent(Intent.ACTION_SEND);
				    intent.setType("text/plain");
				    // The built text fills the listening_to string and goes out as a plain-text
				    // ACTION_SEND, so the system lets the user pick the receiving app.
				    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowListening));
					this.startActivity(intent);
				}
				return true;
        }
        
    	return super.onOptionsItemSelected(item);
    }
    
    /** Back button pressed */
    @Override
    public void onBackPressed()
    {
    	finish();
    	super.onBackPressed();
    }
    
    /* Handle intent with new playlist */
    @Override
    public void onNewIntent(Intent intent)
    {
    	// A new intent for a running activity replaces the stored intent, picks up the manager's
    	// current playlist if there is one and shows TRACK_INDEX when given; without an index the
    	// shown track stays.
    	if(intent != null)
    	{
    		// Store
    		setIntent(intent);
    		
			Playlist tempPlaylist = Podcast24852_PlaylistManager.getCurrentPlaylist();
    		if(tempPlaylist != null)
    			playlist = tempPlaylist;
    		
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
				loadTrack(index);
    	}
    }
    
    /** Activity resumed */
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    /** Activity paused */
    @Override
    public void onPause()
    {
    	super.onPause();
    }

	/** Activity visible */
   	@Override
    public void onStart()
    {
		// Loads playlist and track, reads the play mode, binds both services and registers the
		// receivers, then refreshes the seek bar. A track shown earlier wins over the intent's
		// TRACK_INDEX, so returning from the background keeps the same episode.
		super.onStart();
		
		// A playlist already held, including one adopted from the service, is kept over the
		// manager's current one.
		if(playlist == null)
			playlist = Podcast24852_PlaylistManager.getCurrentPlaylist();

		if(playlist != null)
		{
			if(this.trackIndex != -1)
			{
				// Playlist exists and has been loaded
				loadTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}
		
        // Get play mode preference
        playMode = PodcastPreferences.getPlayMode(this);
        
        // Bound here but not started; startPlaybackService starts the service with startService
        // when something is played.
        if(!audioServiceConnected && !audioBindRequested)
        {
        	audioBindRequested = true;
        	// Bind to sound service so we can talk to it
			final Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        	bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started and then bound, so as a started service it keeps running
        // after onStop unbinds; BIND_IMPORTANT asks the system to treat it as important to this
        // client.
        if(!cacheServiceBound && !cacheBindRequested)
        {
        	cacheBindRequested = true;
        	// Start and bind to cache service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound)
        {
        	// Already bound from an earlier start: both cache files are reloaded in the same order
        	// as on connect.
        	if(audioCacheService != null)
        	{
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.loadCache("Podcast24852_cache.dat");
        	}
        }
        
        // Receivers are registered only when null, and onStop nulls them after unregistering, so
        // each start registers one of each.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if(audioServiceReceiver != null)
            	this.broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if(fileDownloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            
            if(fileDownloaderReceiver != null)
            	this.broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }

        if(audioCacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            
            if(audioCacheReceiver != null)
            	this.broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }
				
		// Also called from onServiceConnected; here it only redraws if the service is already
		// connected, since setupSeekBar returns without one.
		setupSeekBar();
	}
   	
	/** Activity not visible */
    @Override
    public void onStop()
    {
        // Saves the cache, unbinds both services and unregisters the receivers, then drops the
        // seek bar and status views so they are looked up again on the next start.
        // requestSaveCache runs first because audioCacheService is nulled below; it gets null when
        // the cache service isn't connected.
        super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);
		
        // Unbind from the services
        if(audioServiceConnected)
        {
			// The flags are reset with the unbind so the next onStart binds again.
			unbindService(audioConnection); 
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
        }
        if(cacheServiceBound)
        {
			unbindService(audioCacheConnection); 
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
        }
		
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so getSeekBar and the status helpers fetch fresh views; setupSeekBar always
		// fetches its own.
		statusText = null;
		seekBar = null;
    }
    
    @Override
	public void onDestroy()
    {
        // Stops the blink timer before the activity is torn down.
        blinker.stop();
        super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate and then used by onStart to reload this track.
        savedInstanceState.putInt("Track", trackIndex);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/** Activity created layout */
    @Override
    protected final void setContentLayout()
    {
    	// The ids looked up throughout this class come from this layout; each lookup tolerates a
    	// missing view.
    	setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds()
    {
    	// Same banner load as in onCreate, into contentAdLayout.
    	super.loadAds();
    	
    	// Layout banner ad if any
		View adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, (LinearLayout) adsLayout);
    }
    
    @Override
    protected final String getActivityType()
    {
    	return "Podcast Episode";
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
    protected final String getActivityTitle()
    {
    	return getString(R.string.Podcast24852_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
		return adGate.isAllowed(this, "none");
    }

	/** Play and pause click events */
	final class PlayClickListener implements View.OnClickListener
	{
	    /**
	     * Plays with the preferred mode and logs the Play event; the context Play entry logs
	     * through onContextItemSelected instead.
	     */
	    public final void onClick(View view)
	    {
	    	playEpisode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24852");
	    }
	}

	final class PauseClickListener implements View.OnClickListener
	{
	    public final void onClick(View view)
	    {
	    	pausePlayback();
	    }
	}

	/**
	 * Shows exactly one of play and pause and points the button area's click at the opposite
	 * action: while playing a tap there pauses, otherwise it plays. The views are looked up lazily
	 * and kept in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
        if(playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if(buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if(playButton != null)
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * True for any cache status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE,
	 * CANCELLED, ERROR, PAUSED and STREAMING all allow a download; false without the cache
	 * service.
	 */
	private boolean canDownload(String fileName)
	{
		if(audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
	}
	
	/**
	 * True for a queued or running download; the context menu and onPrepareOptionsMenu show Cancel
	 * on it.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if(audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.QUEUED
                || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * True only for a running download; updateCacheMenuItems shows Cancel on it.
	 */
	private boolean isDownloading(String fileName)
	{
		if(audioCacheService == null)
			return false;
		
		CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this playlist, at any track; Stop and Rewind need only this.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * True when the playlist's own current index is the shown track; the service isn't consulted.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null
				&& playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stronger than isPlaylistPlaying: the service must also be on the shown track. It says
	 * nothing about play state, so a paused or stopped player on this track also passes.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}
	
	/**
	 * Marks the shown file PAUSED in the cache before sending PAUSE to AudioService; does nothing
	 * unless the player is on this playlist and track.
	 */
	private void pausePlayback()
	{
		// Pause
		if(audioService != null
				&& playlist != null)
		{
			boolean playerTrackIsCurrent = false;
			if(playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex)
				playerTrackIsCurrent = true;
			if(playerTrackIsCurrent)
			{
				if(audioCacheService != null)
				{
					String fileName = getCurrentFile();
					audioCacheService.setStatus(fileName, CacheStatus.PAUSED);
				}
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * Go-to-current shows when the service holds this playlist and its current index differs from
	 * the shown track; the menu is rebuilt only when visibility actually changes, so repeated
	 * calls with the same state cost nothing.
	 */
	private void updateGotoCurrentVisibility()
	{
    	// Goto current track
    	if(gotoCurrentItem != null)
    	{
    		boolean currentState = gotoCurrentItem.isVisible();
    		boolean newState = (
    				audioService != null
    				&& trackIndex != -1
    				&& isPlaylistPlaying()
    				&& !isCurrentTrack());
    		if(currentState != newState)
    		{
    			gotoCurrentItem.setVisible(newState);
    			supportInvalidateOptionsMenu();
    		}
    	}
	}
	
	/**
	 * Brings Download, Cancel and Delete in line with the shown track's cache state, by the rules
	 * of onPrepareOptionsMenu except that Cancel follows isDownloading. dirty collects any change
	 * and the menu is invalidated once at the end, only if something changed. Without the cache
	 * service or a playlist, visible items are hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean dirty = false;
		if(audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
        	boolean showDownloadMenus = (audioItem != null && audioItem.isRemote()
        			&& !audioCacheService.isCached(fileName));
        	
        	if(downloadItem != null)
        	{
        		boolean currentState = downloadItem.isVisible();
        		boolean newState = (showDownloadMenus
        				&& canDownload(fileName));
        		if(currentState != newState)
        		{
        			downloadItem.setVisible(newState);
        			dirty = true;
        		}
        	}
        	if(cancelDownloadItem != null)
        	{
        		boolean currentState = cancelDownloadItem.isVisible();
        		boolean newState = (showDownloadMenus
        				&& isDownloading(fileName));
        		if(currentState != newState)
        		{
        			cancelDownloadItem.setVisible(newState);
    				dirty = true;
        		}
        	}
        	if(deleteItem != null)
        	{
        		boolean currentState = deleteItem.isVisible();
        		boolean newState = (audioItem != null && audioItem.isRemote()
						&& audioCacheService.isCached(getCurrentFile()));
        		if(currentState != newState)
        		{
        			deleteItem.setVisible(newState);
        			dirty = true;
        		}
        	}
		}
		else
		{
	    	if(downloadItem != null
	    			&& downloadItem.isVisible())
	    	{
	    		downloadItem.setVisible(false);
    			dirty = true;
	    	}
	    	if(cancelDownloadItem != null
	    			&& cancelDownloadItem.isVisible())
	    	{
	    		cancelDownloadItem.setVisible(false);
    			dirty = true;
	    	}
	    	if(deleteItem != null
	    			&& deleteItem.isVisible())
	    	{
	    		deleteItem.setVisible(false);
    			dirty = true;
	    	}
		}

		if(dirty)
			supportInvalidateOptionsMenu();
	}

	/**
	 * NONE when the cache service isn't bound, so callers treat that as no cache entry.
	 */
	private CacheStatus getCacheState(String fileName)
	{
		CacheStatus cacheState = CacheStatus.NONE;
        if (audioCacheService != null)
            cacheState = audioCacheService.getStatus(fileName);
        return cacheState;
	}
	
	/**
	 * A null or empty name never matches, which also covers the empty string getCurrentFile
	 * returns when no track is shown.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return (fileName != null
				&& fileName.length() > 0
				&& fileName.equals(getCurrentFile()));
	}
	
	/**
	 * URI of the shown item, used as the cache key throughout; empty when there is no playlist or
	 * no item at trackIndex.
	 */
	private String getCurrentFile()
	{
		if(playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
				return audioItem.uri;
		}
		return "";
	}
    
	/**
	 * STOPPED and READY clear the status line; each other status shows its own label.
	 */
	private void updateStatusState(CacheStatus status)
	{
		if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null)
		{
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
		    	statusText.setText(status.getLabel(Podcast24852_Episode.this));
		}
	}

	/**
	 * Raw text for the status line, used for buffering, deletion, errors and download progress.
	 */
	private void setStatusText(String text)
	{
		if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(text);
	}

	/**
	 * No change without the cache service.
	 */
	private void updateCacheState(String fileName)
	{
		if(audioCacheService != null)
		{
			CacheStatus cacheState = audioCacheService.getStatus(fileName);
			updateStatusState(cacheState);
		}
	}
	
	/**
	 * Lazily finds the download bar and hides it; making it visible is left to the progress
	 * broadcasts.
	 */
	private void hideDownloadProgress()
	{
		// Download progress
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Restores a file's saved position from the cache service; without the service nothing
	 * changes.
	 */
	private void updateProgress(String fileName)
	{
		if(audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileName);
	        // Only a saved position above 0 moves the seek bar; otherwise it is reset to the
	        // start.
	        if (progress > 0 && getSeekBar() != null)
	        {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
	        }
	        else
	        {
				resetProgress();
	        }
        }
	}
	
	private void setTotalTime(String timeStr)
	{
        if(totalTimeText == null)
        	totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
        	totalTimeText.setText(timeStr);
	}
	
	private void setCurrentTime(String timeStr)
	{
        if(currentTimeText == null)
        	currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
        	currentTimeText.setText(timeStr);
	}
	
	/**
	 * Lazy lookup, since onStop nulls the field.
	 */
	private SeekBar getSeekBar()
	{
        if(seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
	}
	
	/**
	 * 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if(getSeekBar() != null)
	    	return seekBar.getProgress();
		else
			return 0;
	}
	
	/**
	 * Shows the item at index: title, position in the list, relative date, description, cache
	 * status, total time and saved position, then updates menus and syncs with the player. An
	 * index with no item leaves everything unchanged, trackIndex included. A null description
	 * falls back to no_description.
	 */
	private void loadTrack(int index)
	{
		if(playlist == null)
			return;
		AudioItem audioItem = playlist.getItem(index);
		if(audioItem == null)
			return;
		
        String trackTitle = audioItem.title;
        String trackDesc = audioItem.description;
        String trackDate = "";
        // Dates DateParser can read become abbreviated relative spans measured to the minute;
        // unreadable dates are shown as given.
        if(audioItem.date != null && audioItem.date.length() > 0)
        {
        	Date date = DateParser.parse(audioItem.date);
        	Date curDate = new Date();
        	if(date != null)
        		trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	else
        		trackDate = audioItem.date;
        }
		
		// Set before the views are filled, since the track number, the cache helpers and
		// getCurrentFile all read trackIndex.
		trackIndex = index; 
		
        // Store and update
		TextView textView = (TextView) findViewById(R.id.title_text);
		if(textView != null)
			textView.setText(trackTitle);
		
		textView = (TextView) findViewById(R.id.track_text);
		if(trackIndex == -1
				|| playlist == null)
		{
			if(textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
            // One-based position: index 0 of a 12-item list passes 1 and 12 to x_of_y.
            String trackNum = getString(R.string.x_of_y, trackIndex+1, playlist.size());
			if(textView != null)
			{
				textView.setText(trackNum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		textView = (TextView) findViewById(R.id.date_text);
		if(trackDate == null || trackDate.length() == 0)
		{
			if(textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			if(textView != null)
			{
				textView.setText(trackDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		
		textView = (TextView) findViewById(R.id.description_text);
		if(textView != null)
			textView.setText(trackDesc == null ? getString(R.string.no_description) : trackDesc);
		
		// Hide empty artist line
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
        String artistName = "";
		
        if(artistName.length() > 0)
        {
    		if(artistHeading != null)
    			artistHeading.setVisibility(View.VISIBLE);
    		if(artistLine != null)
    			artistLine.setVisibility(View.VISIBLE);
    		if(artistText != null)
    		{
    			artistText.setText("");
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
        
        // Status from the cache service; without it the old text stays until syncPlaybackState or
        // a broadcast sets one.
        updateCacheState(audioItem.uri);
        
        // Hide download progress if not downloading
		if(getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Total time
        if(audioItem.duration > 0)
        {
        	// duration is in seconds and the seek bar counts in thousandths of it, so 90 gives a
        	// max of 90000, the same scale setupSeekBar fills from the player. A duration of 0
        	// leaves max and total text as they were.
        	setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
        	if(getSeekBar() != null)
        		seekBar.setMax(audioItem.duration * 1000);
        }
		// Update progress
        updateProgress(audioItem.uri);
		
		updateGotoCurrentVisibility();
        updateCacheMenuItems();
		
		// Runs last so play/pause buttons and blinking reflect the player once the track's views
		// are filled.
		syncPlaybackState();
		
        
        // Logged for every shown track, including reloads from onStart.
        Analytics.logEvent("Podcast ("+AppUtils.getActivityName(this, podcastId)+")", "Show Track", trackTitle);
	}
	
	/**
	 * Reads the service's state directly instead of waiting for a broadcast, applying the same
	 * per-state steps as AudioServiceReceiver.
	 */
	private void syncPlaybackState()
	{
        // Sync to player state
		if(audioService != null)
		{
	        // Play/pause button
	        updatePlayPauseButtons(audioService.isPlaying());
			// Status
			AudioService.PlaybackState playbackState = audioService.getState();
			// Playing: restart seek bar updates and blinking; the status shows the cache state, or
			// PLAYING when the cache knows nothing.
			if(playbackState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startBlinking();
				updateStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			}
			else if(playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				updateStatusState(CacheStatus.PAUSED);
			}
			else if(playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				updateStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			}
			else if(playbackState == AudioService.PlaybackState.Preparing)
			{
				// Preparing: a remote file not in the cache shows buffering, since it has to come
				// over the network.
				startBlinking();
				if(playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null && audioItem.isRemote())
					{
						if(audioCacheService == null
								|| !audioCacheService.isCached(audioItem.uri))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Cache status of the file, with NONE or a missing service replaced by the given default.
	 * Example: a file cached as DOWNLOADED shows DOWNLOADED even while playing; a file the cache
	 * doesn't know shows the default PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus defaultCacheState)
	{
        CacheStatus cacheState = CacheStatus.NONE;
        if(audioCacheService != null)
        	cacheState = audioCacheService.getStatus(fileName);
        if (cacheState == CacheStatus.NONE)
        	cacheState = defaultCacheState;
        return cacheState;
	}

	/**
	 * Zeroes the seek bar and shows 0:00; the saved cache position isn't touched.
	 */
	private void resetProgress()
	{
    	if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Starts the shown track from the first source that applies: local file or asset, cached copy,
	 * stream when playMode is STREAM, otherwise a download. Each PLAY intent carries the track
	 * index, player type 2 and the seek bar position, and that position is saved in the cache too.
	 * It returns without playing for an invalid index, a remote live stream, or a remote item when
	 * the cache service is unbound, the last with a toast.
	 */
	private void playEpisode(PlayMode playMode)
	{
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
        // The list is handed to the service, with autoplay on, before any item checks, so the
        // TRACK_INDEX sent below indexes this list.
        if(audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
        }
        
        AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem == null)
			return;
		
		// Local sources skip the cache service except for saving the start position.
		boolean isAvailableLocally = (audioItem.isLocalFile()
					|| audioItem.isAsset());
		boolean isAvailableRemotely = (!audioItem.isLiveStream()
					&& audioItem.isRemote());

		if(isAvailableLocally)
		{
			// Local storage
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			// Update cache
			if(audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekPos);
            // Update cache status
			updateStatusState(CacheStatus.PLAYING);
			// Start player
			startPlaybackService(intent);
			return;
		}

		if(!isAvailableRemotely)
    		return;
		
		if(audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    	return;
		}
		
		String fileName = audioItem.uri;
		
		// A cached copy is marked PLAYING, or STREAMING if the player is already streaming this
		// same file.
		if(audioCacheService.isCached(fileName))
		{
			// Local cache
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			// Update cache
			audioCacheService.setProgress(audioItem.uri, seekPos);
            // Update cache status
			CacheStatus updateCacheState = CacheStatus.PLAYING;
	        if(audioService != null)
	        {
		        if(isCurrentFile(audioService.getCurrentItem().uri)
		        		&& audioService.isStreaming())
		        {
		        	// Streaming
		        	updateCacheState = CacheStatus.STREAMING;
		        }
	        }
			updateStatusState(updateCacheState);
			// Start player
			startPlaybackService(intent);
		}
		else if(playMode == PlayMode.STREAM)
		{
			// Stream
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			// Update cache
			audioCacheService.setProgress(audioItem.uri, seekPos);
            // Update cache status
			CacheStatus updateCacheState = CacheStatus.STREAMING;
	        // Streaming is marked STREAMING unless the player is already playing this file from
	        // local storage.
	        if(audioService != null)
	        {
		        if(isCurrentFile(audioService.getCurrentItem().uri)
		        		&& audioService.isPlayingLocalFile())
		        {
		        	updateCacheState = CacheStatus.PLAYING;
		        }
	        }
			updateStatusState(updateCacheState);
			// Start player
			startPlaybackService(intent);
		}
		else if(canDownload(fileName))
		{
			// Download
			if(fileName == null || fileName.length() <= 0)
				return;

			// The seek position is stored before startDownload, which is passed true here where
			// the plain Download entries pass false; a false return gives a toast.
			if(StorageUtils.isExternalStorageAvailable())
			{
				// Set autoplay file and seek position
				audioCacheService.setProgress(audioItem.uri, getSeekPosition());
				// Download file
                if (!audioCacheService.startDownload(fileName, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Error storage not available
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Starts AudioService with the play intent and binds with the same intent if not yet
	 * connected, leaving seek bar setup to onServiceConnected; when already connected the seek bar
	 * is set up at once.
	 */
	private void startPlaybackService(final Intent intent)
	{
		startService(intent);
        
		if(!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}

	/**
	 * Always re-fetches the seek bar. On the player's track once prepared, max and position come
	 * from the player and the update loop restarts while playing; otherwise the cached position
	 * fills the bar. The drag listener is replaced on each call, and pause shows only when the
	 * player plays this track.
	 */
	private void setupSeekBar()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
        	return;
        
        boolean trackIsCurrent = false;
		if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex)
			trackIsCurrent = true;
        
        if(audioService.isPrepared() && trackIsCurrent)
        {
        	// Set duration and time
			seekBar.setMax(audioService.getDuration());
            int seekPos = audioService.getPosition();
            if(seekPos > 0)
            {
        		seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
            else
            {
        		seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if(totalTime > 0)
            	setTotalTime(TimeFormatter.format(totalTime));
            else
            	setTotalTime("0:00");
            // Resume update
            if(audioService.isPlaying())
	            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
	        // Use cache as placeholder, if available, for other player/file
            AudioItem audioItem = null;
	        if(playlist != null)
	        	audioItem = playlist.getItem(trackIndex);
			if(audioCacheService != null && audioItem != null)
			{
				int progress = audioCacheService.getProgress(audioItem.uri);
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
        }
        
        // A user drag seeks the player only when it is on this track, but the time text and cached
        // position always follow, so a later play of this track starts from the dragged point
        // through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if(fromUser && audioService != null)
				{
					boolean trackIsPlaying = false;
					if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex)
						trackIsPlaying = true;
					if(trackIsPlaying)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
					// Cached position
					if(audioCacheService != null)
						audioCacheService.setProgress(getCurrentFile(), progress);
				}
			}
		});
        
        // Play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying() && trackIsCurrent);
	}
	
	private void stopBlinking()
	{
        if(blinker != null)
	        blinker.stop(); 
	}
	
	/**
	 * Needs the time view already found; until setCurrentTime first runs, the blink doesn't start.
	 * The view is forced visible as blinking begins.
	 */
	private void startBlinking()
	{
		if(blinker != null
				&& currentTimeText != null)
		{
	        blinker.start(); 
            currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
    /** Broadcast Receiver that will process AudioService broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioService broadcasts for state, position, track changes and errors.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        	final String action = intent.getAction();
        	if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
        	{
        		final String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
        		final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
        		final AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
        		
        		// State is applied only for player type 2, an item matching the playlist's current
        		// item, and a current index equal to the shown track; any other state change
        		// resets the view to not playing. Example: the player moves to track 3 while track
        		// 5 is shown, so track 5 shows 0:00 and the play button.
        		if(playerType == 2
        				&& playlist != null
        				&& audioItem != null
        				&& playlist.getCurrentIndex() == trackIndex
        				&& audioItem.isSameAs(playlist.getCurrentItem()))
        		{
        			// stateStr must be a PlaybackState constant name; valueOf throws otherwise,
        			// null included.
        			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        			updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        			if(state == AudioService.PlaybackState.Playing)
        			{
                        setupSeekBar();
        				startBlinking();
    					updateStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
        			}
        			else if(state == AudioService.PlaybackState.Paused)
        			{
        				stopBlinking();
    					updateStatusState(CacheStatus.PAUSED);
        			}
        			else if(state == AudioService.PlaybackState.Stopped)
        			{
        				resetProgress();
        				startBlinking();
    					updateStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
        			}
        			else if(state == AudioService.PlaybackState.Preparing)
        			{
        				startBlinking();
        				if(playlist != null)
        				{
        					final AudioItem trackItem = playlist.getItem(trackIndex);
        					if(trackItem != null && trackItem.isRemote())
        					{
        						if(audioCacheService == null
        								|| !audioCacheService.isCached(trackItem.uri))
        							setStatusText(getString(R.string.buffering));
        					}
        				}
        			}
        			// Only the Playing state updates go-to-current.
        			if(state == AudioService.PlaybackState.Playing)
		            	updateGotoCurrentVisibility();
        		}
        		else
        		{
        			resetProgress();
    	    		updatePlayPauseButtons(false);
    	    		startBlinking();
        		}
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
        	{
        		final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        		// Matched by file URI, not by track index; the position is also saved in the cache
        		// so it outlasts the player.
        		if(isCurrentFile(fileName))
        		{
	        		int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	        		// Seek bar
	        		if(getSeekBar() != null)
	        		{
	        			seekBar.setProgress(seekPosition);
	        			setCurrentTime(TimeFormatter.format(seekPosition));
	        		}
	        		// Cached position
	        		if(audioCacheService != null)
	        			audioCacheService.setProgress(fileName, seekPosition);
        		}
        	}
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player to its new track when it holds this playlist; the local
				// trackIndex shadows the field, hence the qualified name.
				final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if(isPlaylistPlaying() && trackIndex != Podcast24852_Episode.this.trackIndex)
					loadTrack(trackIndex);
			}
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
            	// Errors are shown only while bound to the service.
            	if(audioService == null)
            		return;
                updateStatusState(CacheStatus.ERROR);
            }
        }
    }

    /** Broadcast Receiver that will process AudioCacheService broadcasts */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache service broadcasts, acting only on those that name the shown file or this
         * podcast's cache files and updating status and cache menu items.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        	final String action = intent.getAction();
        	// Reacts only to loads of the two cache files this activity asks for.
        	if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
        	{
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if(filename != null
						&& (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast24852_cache.dat")))
				{
					updateCacheMenuItems();
				}
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
        				&& fromUri.length() > 0
        				&& fromUri.equals(getCurrentFile()))
        		{
    				updateCacheMenuItems();
        		}
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
        			|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        	{
        		// A finished download and a file already in the cache both count as DOWNLOADED.
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
			    {
					hideDownloadProgress();
	                updateCacheMenuItems();
	                updateStatusState(CacheStatus.DOWNLOADED);
	                
					// Seek position & Cache status
					if(audioCacheService != null && playlist != null)
					{
						// -1 means no player on this track to read a position from, so only the status is saved.
						int seekPosition = -1;
						if(isPlayingCurrentTrack())
							seekPosition = audioService.getPosition();
						// With the player on this track its position is saved together with the
						// new status.
						if(seekPosition != -1)
							audioCacheService.setProgressWithStatus(fromUri, seekPosition,
									CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
			    {
        			// The deleted notice stays 4500 ms, then the status is rebuilt: the player's
        			// playing or paused state wins, otherwise the cache status of the shown file,
        			// and the cache menu items are refreshed.
        			setStatusText(context.getString(R.string.status_deleted));

    				if(handler != null)
    					handler.postDelayed(new Runnable()
    					{
    						public void run()
    						{
                                // Stays null when neither service is there, leaving the status
                                // line as it was.
                                CacheStatus cacheState = null;
                                
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                        cacheState = CacheStatus.PLAYING;
                                    else if(audioService.isPaused())
                                        cacheState = CacheStatus.PAUSED;
                                    else
                                    {
	                                    if(audioCacheService != null)
	                                    	cacheState = audioCacheService.getStatus(getCurrentFile());
                                    }
                                }
                                else
                                {
                                    if(audioCacheService != null)
                                    	cacheState = audioCacheService.getStatus(getCurrentFile());
                                }
                                
                                if(cacheState != null)
                                	updateStatusState(cacheState);
                                updateCacheMenuItems();
    						}
    					}, 4500L);
    				Toast.makeText(Podcast24852_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
			    {
                    updateStatusState(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
			    {
                    // A non-empty error message is shown through error_message; otherwise the
                    // generic ERROR label.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    	setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusState(CacheStatus.ERROR);
                    updateCacheMenuItems();
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        	{
        		final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
        		if(fileName != null
						&& fileName.length() > 0
						&& fileName.equals(getCurrentFile()))
			    {
        			String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
        			if(statusStr != null)
        			{
        				// valueOf throws for a name that isn't a CacheStatus constant.
        				final CacheStatus status = CacheStatus.valueOf(statusStr);
        				
                        updateStatusState(status);
                        updateCacheMenuItems();
        			}
			    }
        	}
        }
    }

    /** Podcast downloader broadcast receiver */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Follows download progress, cancellation and errors for the shown file only.
         */
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        	final String action = intent.getAction();
        	if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
        				&& fromUri.length() > 0
        				&& fromUri.equals(getCurrentFile()))
			    {
	        		long bytesRead = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
	        		long contentLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known length both text and bar show progress, and the bar hides once
                    // the converted byte counts meet; for example, if both convert to 200 units
                    // the last update hides it. A length of 0 means unknown, so only the bytes
                    // read are shown.
                    if (contentLength > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(
                                context, bytesRead, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
	                	// Download progress
	                	int progress = TimeFormatter.toProgressUnits(bytesRead);
	                	int max = TimeFormatter.toProgressUnits(contentLength);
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
                        setStatusText(TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
	        		
                    // Runs on each progress broadcast so the Cancel item appears while the
                    // download runs.
                    updateCacheMenuItems();
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
        				&& fromUri.length() > 0
        				&& fromUri.equals(getCurrentFile()))
			    {
                    updateStatusState(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
			    }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
        		if(fromUri != null
        				&& fromUri.length() > 0
        				&& fromUri.equals(getCurrentFile()))
			    {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    	setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusState(CacheStatus.ERROR);
                    // The bar is hidden on error just as on cancel, and the menu items are brought
                    // back in line.
                    hideDownloadProgress();
                    updateCacheMenuItems();
			    }
        	}
        }
    }
}
