/*
 * Displays one episode of a podcast playlist and drives its playback and offline caching. The
 * shown episode is the entry at trackIndex in playlist, and showTrack is the one place that
 * changes it and refreshes the title, date, description, status line and seek bar. Playback goes
 * to AudioService and downloads to AudioCacheService: onStart binds both and registers three local
 * broadcast receivers, the two ServiceConnections fill the audioService and audioCacheService
 * fields, and onStop saves the cache, unbinds and unregisters, so every helper must cope with
 * either service being null. User actions call the bound service directly when its reference is
 * set and otherwise fall back to startService with an action intent, while incoming broadcasts are
 * filtered to the shown file or track before they touch the screen and menu visibility is
 * recomputed from the cache status whenever something changes.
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
 * The final overrides near the top answer the AndromoActivity base class's questions about layout,
 * title, activity type, ads and navigation; everything after the life cycle methods manages the
 * episode screen itself.
 */
public class Podcast24711_Episode extends AndromoActivity
{
	// Constants for saving and retrieving instance state
	private static final String STATE_CURRENT_TRACK = "Track";

	// Intent action name constants
	private static final String DOWNLOAD_TO_CACHE	=	"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD";
	/**
	 * Both actions are sent to AudioCacheService with startService only while audioCacheService is
	 * not bound; when it is bound, the menus call startDownload or deleteItem on it directly, so a
	 * change to one path usually belongs in the other as well.
	 */
	private static final String DELETE_FROM_CACHE	=	"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE";

	// Feature Constants
	private static boolean downloadEnabled = true;

	// This activity's playlist
	private Playlist playlist;
	
	// Track index for this activity
	private int trackIndex = -1;

	// Id of this activity, used for analytics
	int episodeId = -1;

	// Header color for updating Music Controls view
	private int headerColor;
	
	// Flag enabling the share button
	private boolean shareEnabled = true;

	// Variables to keep references to views used on multiple occasions or multiple types of screens
	private MenuItem		gotoCurrentItem;
	/**
	 * These references are captured in onCreateOptionsMenu and stay null until the options menu is
	 * first built, which is why updateMenuItems, updateGotoCurrentItem and onPrepareOptionsMenu
	 * null-check each one before changing its visibility.
	 */
	private	MenuItem		downloadItem;
	private	MenuItem		cancelDownloadItem;
	private	MenuItem		deleteItem;
	/**
	 * The views below are looked up lazily by helpers such as getSeekBar, setStatusText and
	 * setCurrentTimeText the first time they are needed, so any of them can still be null when a
	 * broadcast or timer arrives early.
	 */
	private ProgressBar		downloadProgress;
	private SeekBar			seekBar;
	private TextView 		currentTimeText;
	private TextView		totalTimeText;
	private TextView		statusText;
	private ImageButton		playButton;
	private ImageButton 	pauseButton;
	private View			buttonsView;

	// Stream mode is read from preferences when starting
	private	PlayMode streamMode = PlayMode.STREAM;

	// Constants for temporary content menu items
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for the items that addMenuItem puts on the context menu; onContextItemSelected
	 * dispatches on them and passes any other id on to the superclass.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	// Handler for delayed UI updates
	private final Handler uiHandler = new Handler();

	// Blink timer instance for blinking the current time text
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows the current time text when titleBlinkVisible is true and hides it
		// otherwise, then flips the flag, so two ticks make one visible/invisible cycle; how often
		// ticks arrive is decided by BlinkTimer.
		@Override
		public void run()
		{
			// currentTimeText is set only once setCurrentTimeText has looked it up, so ticks
			// before that change nothing on screen and leave the flag as it is.
			if (currentTimeText != null)
			{
				// Toggle the current time text between visible and invisible
				currentTimeText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the very first tick hides the time text; startTitleBlink makes the text
	 * visible right after starting the timer.
	 */
	private boolean titleBlinkVisible;

	// Audio broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;

	// File downloader broadcast receiver
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	// Audio cache broadcast receiver
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Local Broadcast Manager
	private LocalBroadcastManager localBroadcastManager;

	// Local audio service
	private boolean serviceBound;
	/**
	 * Set in audioConnection.onServiceConnected and cleared by onServiceDisconnected and by
	 * onStop; serviceBound becomes true only after a non-null reference was obtained.
	 */
	private AudioService audioService;

	// Flag to determine if bindService has been called but the service is not yet bound
	private boolean audioBindPending;

	// Local audio cache service
	private boolean cacheBound;
	/**
	 * Set and cleared by audioCacheConnection and by onStop; cacheBound becomes true on connection
	 * even when the reference obtained is null, so the code tests audioCacheService itself before
	 * using it.
	 */
	private	AudioCacheService audioCacheService;

	// Flag to determine if bindService has been called but the service is not yet bound
	private boolean cacheBindPending;

	// Shared access check helper
	private static AdGate sharedHelper = new AdGate();
	
// Activity Overrides

	@Override
	protected final void setContentLayout()
	{
		// Set the content view
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24711_activity_title);
	}
	
	/**
	 * The same label is used as the category of the play Analytics events logged by the play
	 * listener and the context menu.
	 */
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	/**
	 * Ads are allowed only when the static AdGate approves this activity with the argument "none";
	 * the gate is a single instance shared by every instance of this class.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return sharedHelper.isAllowed(this, "none");
	}

	// Overrides the parent method to set the content ad
	@Override
	public final void loadAds()
	{
		// super.loadAds runs first, then the banner is placed into contentAdLayout; onCreate loads
		// the same banner into the same layout as well.
		super.loadAds();
		
		// Show ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		// The class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		// Returning true reports this activity to the base class as a home activity.
		return true;
	}

// Activity life cycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call parent's onCreate first
		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance for receiving broadcast notifications from the services
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setActivityTitle(R.string.Podcast24711_activity_title);

		// Inflate the audio controls view stub
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// findViewById returns null when the layout has no music_controls stub, in which case no
		// controls are inflated and the later lookups of play, pause and buttons find nothing.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id declared inside episode_controls instead
			// of being given a replacement id by the stub.
			controlsStub.setInflatedId(View.NO_ID);

			// Inflate the requested layout
			View view = controlsStub.inflate();
			// If inflation produces no view the placeholder is hidden so no empty space is left
			// where the controls would be.
			if (view == null)
			{
				// Hide the layout placeholder
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Hook up the play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// The play button both starts playback on tap and opens the menu built in
		// onCreateContextMenu on long press; the listener objects are the shared fields that
		// updatePlayPauseButtons also hands to the buttons container.
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		// Hook up the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// Register for the small play/pause button context menu
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// The container around both buttons only gets the context menu here; its click listener is
		// set later by updatePlayPauseButtons to play or pause depending on the service state.
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Determine the id of this activity
		if (episodeId == -1)
			episodeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711");
		
		// Process saved instance state (this handles orientation changes)
		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState, -1 when no track was shown; the
			// playlist field is still null on a new instance, so the track is normally displayed
			// by onStart, which prefers this index over the one in the intent.
			trackIndex = savedInstanceState.getInt(STATE_CURRENT_TRACK);
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Load the track requested by the intent
		if (playlist != null && trackIndex == -1)
		{
			// Get the intent this activity was started with
			Intent startupIntent = getIntent();
			if (startupIntent != null)
			{
				// Get the intended track
				int aTrackIndex
						= startupIntent.getIntExtra("TRACK_INDEX", -1);

				// Get the playlist
				playlist = Podcast24711_PlaylistManager.getCurrentPlaylist();

				// Show the requested track
				showTrack(aTrackIndex);
			}
		}

		// Show ad
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Switch volume control to media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the text color of the current theme
		applyTextColor(-1);
	}

	/**
	 * An action bar colour of -1 means none was requested, in which case headerColor and the two
	 * backgrounds are left alone and only the text colour is applied.
	 */
	@Override
	protected final void applyThemeColors(final int actionBarColor, final int aRequestedActionBarTextColor) {
		// Store the requested colors
		if (actionBarColor != -1)
		{
			// Store header color
			headerColor = actionBarColor;

			// Apply color to music controls
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(headerColor);
			}

			// Apply color to episode header
			LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(headerColor);
			}
		}

		// Apply text colors
		applyTextColor(aRequestedActionBarTextColor);
	}

	/**
	 * Sets the color of all text views on the activity
	 */
	private void applyTextColor(int aColor)
	{
		// Calculate text color
		if (aColor == -1)
		{
			// Without an explicit colour, the text colour is taken from the theme referenced by
			// the toolbar_theme attribute of the current theme.
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A result of 0 means the attribute did not resolve; textColor then keeps its previous
			// value, initially the field default.
			if (theme != 0) {
				aColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = aColor;
			}
		}
		else {
			// An explicit colour from applyThemeColors is stored even when none of the views below
			// exist yet.
			textColor = aColor;
		}

		// Update play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN paints textColor over the icon's shape, replacing its own colours, so the
			// play and pause icons match the text views.
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Update pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Update current time text
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		// Update status text
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		// Update total time text
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		// Update track text
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		// Update date text
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
	}

	/**
	 * Fallback colour used until applyTextColor resolves one from the theme or receives one from
	 * applyThemeColors.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * trackIndex is -1 when no track has been shown, and onCreate reads it back under the same
	 * key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call the superclass method first
		super.onSaveInstanceState(savedInstanceState);

		// Store the current track index in the instance state
		savedInstanceState.putInt(STATE_CURRENT_TRACK, trackIndex);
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
		// Call superclass method first
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The new intent replaces getIntent so later reads, such as the one in onStart, see its
	 * TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		// Store the new intent as this activity's intent
		if (intent != null)
		{
			// Update this activity's intent
			setIntent(intent);

			// Get current playlist
			Playlist aPlaylist
					= Podcast24711_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the one already held, so the index from the
			// new intent is resolved against it.
			if (aPlaylist != null)
			{
				// Update playlist
				playlist = aPlaylist;
			}

			// Show the requested episode
			int aTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing or -1 index leaves the shown track unchanged; showTrack also ignores an
			// index with no item.
			if (aTrackIndex != -1)
				showTrack(aTrackIndex);
		}
	}
	
	/**
	 * Order matters here: the playlist and track are settled first so showTrack can fill the
	 * views, the play mode is read before the bindings, both services are bound with pending flags
	 * that stop a second bindService before the first connection callback arrives, and receivers
	 * are registered before setupSeekBar syncs with any service that is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the playlist if not yet available
		if (playlist == null)
		{
			playlist = Podcast24711_PlaylistManager.getCurrentPlaylist();
		}

		// Show the current track or the one requested by the intent
		if (playlist != null)
		{
			int aTrackIndex;
			// A track already shown or restored from saved state wins over the TRACK_INDEX of the
			// launching intent, so coming back to the activity keeps the episode the user moved
			// to.
			if (trackIndex != -1) {
				aTrackIndex = trackIndex;
				showTrack(aTrackIndex);
			} else {
				// Show the requested episode
				Intent startupIntent = getIntent();
				if (startupIntent != null) {
					aTrackIndex = startupIntent.getIntExtra("TRACK_INDEX", -1);
					// -1 means the intent named no track, and nothing is shown until a connection
					// or broadcast supplies one.
					if (aTrackIndex != -1) {
						showTrack(aTrackIndex);
					}
				}
			}
		}

		// Determine stream mode
		streamMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to the podcast audio service
		if (!serviceBound && !audioBindPending)
		{
			// Set the bind pending flag
			audioBindPending = true;

			// Create explicit intent for binding to service
			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);

			// Add a flag to identify the player type
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			
			// Bind to service
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Bind to the podcast cache service
		if (!cacheBound && !cacheBindPending)
		{
			// Set the bind pending flag
			cacheBindPending = true;

			// Start the cache service
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds, until it is stopped.
			startService(cacheIntent);
			
			// Bind to service
			bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Tell the cache service which cache files to use
			audioCacheService.selectCache("audio_cache.dat");
			// When the cache connection already exists, the same two files selected in
			// audioCacheConnection are selected again: audio_cache.dat through selectCache, then
			// Podcast24711_cache.dat through loadAndMerge.
			audioCacheService.loadAndMerge("Podcast24711_cache.dat");
		}
		
		// Register the receiver for audio broadcast events if not already registered
		if (audioServiceReceiver == null)
		{
			// Register broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			// Only these five audio service actions reach AudioServiceReceiver; the receiver field
			// stays set until onStop, which keeps this block from registering a second receiver.
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Register the receiver for file download broadcasts
		if (fileDownloaderReceiver == null)
		{
			// Register broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			// The downloader's actions go to FileDownloaderReceiver, which ignores broadcasts
			// whose FROM_URI is not the shown file.
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		
		// Register the receiver for audio cache broadcasts
		if (audioCacheReceiver == null)
		{
			// Register broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			// AudioCacheServiceReceiver receives these cache actions; like the other receivers it
			// is registered once per start and removed again in onStop.
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		
		// Update the seek bar and related controls based on the audio service
		setupSeekBar();
	}

	/**
	 * The cache is saved first because the cache service reference is nulled further down;
	 * requestSaveCache receives whatever reference is held at this point, possibly null.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the cache
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(audioConnection);

			// Clear the bound flags and release the service reference
			serviceBound = false;
			// The pending flag is cleared together with the bound flag because onStart checks both
			// and would otherwise skip binding on the next start.
			audioBindPending = false;
			audioService = null;
		}
		
		// Unbind from the cache service
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			
			// Clear the bound flags and release the service reference
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			// Each receiver field is nulled after unregistering so the null checks in onStart
			// register a fresh receiver.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Clear view references
		statusText = null;
		// Nulling seekBar and statusText makes the next lookup find the views again, and a pending
		// positionUpdater run stops at its seekBar null check without rescheduling.
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		// The blinker is stopped before teardown so no further tick touches currentTimeText.
		titleBlinker.stop();
		// Call super
		super.onDestroy();
	}
	
// Options Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Connect the menu to the inflater
		MenuInflater inflater = getMenuInflater();
		// The four item references are captured here for later visibility changes by
		// updateMenuItems, updateGotoCurrentItem and onPrepareOptionsMenu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Store references to the menu items that need to be enabled and disabled
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu entirely.
		if (shareEnabled) {
			// Set icon for the share item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					// Show as action
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Set icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			// Hide the item
			menu.removeItem(R.id.share);
		}

		// Let the base class perform its actions
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				// getCurrentIndex is the playlist's own position; when audioConnection adopted the
				// service's playlist, this field is that same object, so this jumps to the
				// service's current track.
				if (playlist != null)
				{
					// Get track index
					int aTrackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, reported with a toast instead of
					// moving.
					if (aTrackIndex != -1)
					{
						// Show the track
						showTrack(aTrackIndex);
					}
					else
					{
						// Show error
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Show error
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				// Return true
				return true;
			}
			// Rewind acts only when the service uses this playlist: it seeks the service to 0,
			// records progress 0 in the cache for the playlist's current item, which can differ
			// from the shown track, and resets the seek bar and time text only when the service is
			// on the shown track.
			case R.id.rewind:
			{
				// Determine if rewinding the service player
				if (isServicePlayingEpisode())
				{
					// Rewind the service player
					audioService.seekTo(0);

					// Rewind the cache if possible
					if (audioCacheService != null && playlist != null)
					{
						// Get the currently playing audio file
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							// Get the current cache file
							String fileName = audioItem.uri;
	
							// Seek the cache service to the beginning
							audioCacheService.setProgress(fileName, 0);
						}
					}
	
					// Check if this is the current track
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						// Rewind the seekbar and timer
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				// Return true
				return true;
			}
			// Cancel needs the bound cache service; without it this item does nothing but still
			// reports the selection as handled.
			case R.id.cancel_download:
			{
				// Determine if the cache service is available
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
	
				// Return true
				return true;
			}
			// Deletes the shown file, through the bound service when available and otherwise
			// through a DELETE_FROM_CACHE intent.
			case R.id.delete:
			{
				// Determine if the cache service is available
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					// Send an Intent to remove this file from the cache
					Intent downloadIntent = new Intent(DELETE_FROM_CACHE, null, getApplicationContext(), AudioCacheService.class);
					// FROM_URI carries the shown file's uri; getCurrentFile gives "" when no track
					// is shown.
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					
					// Send Intent
					startService(downloadIntent);
				}
	
				// Return true
				return true;
			}
			// Starts caching the shown file; the unbound path sends the same file with AUTOPLAY
			// false.
			case R.id.download:
			{
				// Determine if the cache service is available
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					// Send an Intent to download this file
					Intent downloadIntent = new Intent(DOWNLOAD_TO_CACHE, null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					
					// Start the download
					startService(downloadIntent);
				}
	
				// Return true
				return true;
			}
			case R.id.preferences:
			{
				// Launch preferences activity
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				// Preferences open in their own activity; the play mode chosen there is read again
				// by onStart when this activity is restarted.
				startActivity(preferencesIntent);
				// Return true
				return true;
			}
			// Stopping sends the STOP action to AudioService instead of calling the bound
			// instance, and only when the service is using this playlist.
			case R.id.stop:
			{
				// Stop playback
				if (isServicePlayingEpisode())
				{
					// Tell the player to stop playback
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(playIntent);
				}

				// Return true
				return true;
			}
			// The shared text is the listening_to string formatted with either the activity title,
			// when there is no playlist, or text built from the shown track: its title, an
			// optional parenthesised part with artist and date, then its uri.
			case R.id.share:
			{
				// Initialize default post text
				String postText = "";

				// Default to the activity title
				String title = getTitle().toString();

				// Get the track description
				if (playlist != null)
				{
					// Get the current track
					AudioItem audioItem = playlist.getItem(trackIndex);
					// With no item at trackIndex, postText stays empty and that empty text
					// replaces the title below.
					if (audioItem != null)
					{
						// Get track values
						String description = audioItem.title;
						String trackLeader = audioItem.artist;
						String trackSoloist = audioItem.artist;
						String datePublished = audioItem.date;

						// Check if the leader is available
						boolean leaderAvailable = false;
						// Names and the date count as present only when non-null and non-empty.
						if (trackLeader != null && trackLeader.length() > 0)
							leaderAvailable = true;

						// Check if the soloist is available
						boolean soloistAvailable = false;
						if (trackSoloist != null && trackSoloist.length() > 0)
							soloistAvailable = true;

						// Check if the date is available
						boolean timeAvailable = false;
						// The parenthesised part below is added only when at least one of these
						// three is present, and it is always closed with ")".
						if (datePublished != null && datePublished.length() > 0)
							timeAvailable = true;

						// Build description
						if (leaderAvailable || soloistAvailable || timeAvailable)
						{
							// Start with the base string
							description += " (";

							// Check whether a leader is available
							if (leaderAvailable)
							{
								// Add leader name
								description += trackLeader;
								
								// Check whether a soloist is available
								if (soloistAvailable)
								{
									// Add soloist
									description += ", " + trackSoloist;
								}

								// Check whether a date is available
								if (timeAvailable)
								{
									// Add date only if can parse
									Date time = DateParser.parse(datePublished);
									// Only a date that DateParser can read is added, formatted as
									// an abbreviated date; unreadable date text is dropped from
									// the shared text.
									if (time != null)
										description += ", " + DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							// Check whether a soloist is available
							else if (soloistAvailable)
							{
								// Add soloist
								description += trackSoloist;
								
								// Check whether a date is available
								if (timeAvailable)
								{
									// Add date only if can parse
									Date time = DateParser.parse(datePublished);
									if (time != null)
										description += ", " + DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							// Check whether a date is available and leader and soloist are not
							if (!leaderAvailable && !soloistAvailable && timeAvailable)
							{
								// Add date only if can parse
								Date time = DateParser.parse(datePublished);
								// With no name present the date follows the opening parenthesis
								// directly, without the ", " separator used in the branches above.
								if (time != null)
									description += DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							// Terminate the section
							description += ")";
						}
						
						// Add the description and a space
						postText = description + " ";
						
						// Append a link to the audio
						postText += audioItem.uri;
					}

					// Share the track text instead of the title
					title = postText;
				}
				
				// Send the track description
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// Any app handling ACTION_SEND for text/plain receives the text; title holds
				// either the built track text or the activity title at this point.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);

				// Return true
				return true;
			}
			// Any other id goes to the superclass handler.
			default:
			{
				// Pass on to the superclass
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Taps use streamMode, which onStart reads from PodcastPreferences, so a changed play mode
	 * takes effect the next time the activity starts.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View clickedView) {
			// Play the episode
			playEpisode(streamMode);


			// Analytics
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24711");
		}
	}

	/**
	 * Pausing acts only when the service is on the shown track of this playlist; the checks are
	 * inside pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View clickedView) {
			// Pause playback
			pausePlayback();
		}
	}
	
	/**
	 * Runs before the options menu is shown and recomputes every item from the current state,
	 * while updateMenuItems handles changes between showings and invalidates the menu only when
	 * something changed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable goto menu item if not on current track
		// Disable it if the service is not playing this playlist or is on the current track
		if (gotoCurrentItem != null)
		{
			// Check if the service is playing this playlist
			if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				// Enable the menu item if the service track index is not the same as the activity track index
				int serviceTrackIndex = playlist.getCurrentIndex();
				// Visible when the playlist has a current track that differs from the shown one,
				// for example current index 4 while showing index 2.
				gotoCurrentItem.setVisible(serviceTrackIndex != -1 && serviceTrackIndex != trackIndex);
			}
			else
			{
				// Disable the menu item
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Enable download menu item if not on a track that is cached or downloaded
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			// Get the selected audio item
			boolean fileWebBased = false;
			String fileName = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// An item counts as web-based only when it is remote and not cached yet; download and
			// cancel depend on that, while delete needs the opposite, a remote item that is
			// cached.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileName))
				fileWebBased = true;
			
			// Check if the download menu item exists
			if (downloadItem != null)
			{
				// Enable/disable the menu item according to whether the selected item is an online file
				downloadItem.setVisible(fileWebBased && canStartDownload(fileName));
			}
			
			// Check if the cancel download menu item exists
			if (cancelDownloadItem != null)
			{
				// Enable/disable the menu item according to whether the selected item is being downloaded
				cancelDownloadItem.setVisible(fileWebBased && isQueuedOrDownloading(fileName));
			}
			
			// Check if the delete menu item exists
			if (deleteItem != null)
			{
				// Enable/disable the menu item according to whether the selected item is available locally
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			// Hide the menu items
			if (downloadItem != null)
				downloadItem.setVisible(false);
			// Without the cache service or a playlist none of the cache actions can run, so all
			// three items are hidden.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		// Return results of parent method
		return super.onPrepareOptionsMenu(menu);
	}

	// Back button handler
	@Override
	public void onBackPressed()
	{
		// Close this activity
		finish();

		// Call the superclass method
		super.onBackPressed();
	}
	
// Context Menu
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Call base implementation first
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		// Set the header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Check if cache service is available
		if (audioCacheService != null && playlist != null)
		{
			// Get the selected audio item
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Items are offered only when both the cache service and the playlist exist; this
			// branch covers remote files not yet cached, and the else branch covers local, asset
			// and cached files.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile()))
			{
				// Download options
				if (downloadEnabled)
				{
					// Download options need the feature flag and a cache status that is none of
					// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; addMenuItem skips any id already
					// on the menu.
					if (canStartDownload(getCurrentFile()))
					{
						// Download and play
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

						// Download like the download button
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				// This is an online file; check if canceling download
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					// Cancel download
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				// Check if file is currently in a state where it can be played
				boolean canStartPlaying = false;
				// Streaming is offered only when the cache status is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example a file whose status is
				// QUEUED or CANCELLED can still be streamed.
				String fileName = getCurrentFile();
				if (audioCacheService != null)
				{
					// Check if in a streaming (caching audio) state or downloading
					CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
					if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED)
						canStartPlaying = true;
				}
				
				// Only allow streaming if not busy processing this address
				if (canStartPlaying)
				{
					// Stream option
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// Check if currently playing this file and not paused
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					// Pause option
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Add Stop option when playing or paused
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop option
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Check the service state if available
				if (audioService == null)
				{
					// There is no audio service to handle state
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						// Play option
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Check the audio service state
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						// Play option
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					
					// Check if currently playing this file and not paused
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						// Pause option
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// Add Stop option when playing or paused
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Stop option
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind option
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Check if this file is available in the cache
			if (audioCacheService.isCached(getCurrentFile()))
			{
				// Remove item from cache
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * MENU_STREAM and MENU_PLAY, and MENU_DOWNLOAD_AND_PLAY once it has launched, leave the switch
	 * with break so the play Analytics event after it is logged; every other handled id returns
	 * true straight away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Intent variable for use by all cases below
		Intent intent;
		
		switch (item.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					// Get the selected track item
					AudioItem audioItem = playlist.getItem(trackIndex);
					// A fresh request code from RequestCodes keeps this PendingIntent from
					// matching one created for another track, since Android treats PendingIntents
					// with equal intents and equal request codes as the same.
					if (audioItem != null)
					{
						// Generate a request code
						int requestCode = RequestCodes.next();
	
						// Generate pending intent to start this activity
						PendingIntent contentIntent = Podcast24711.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						// Determine if download can be launched via the cache service
						if (audioCacheService != null)
						{
							// Download, notify, and play
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, contentIntent);
						}
						else
						{
							// Send an Intent to download this file
							intent = new Intent(DOWNLOAD_TO_CACHE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							// The unbound path sends the same file with AUTOPLAY true and the
							// pending intent as AUTOPLAY_INTENT, the values passed to
							// startDownloadWithAutoplay on the bound path.
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", contentIntent);

							// Start the download
							startService(intent);
						}
						// Leaves the switch so the Analytics event below is logged.
						break;
					}
				}
			}
			// Reached when the playlist or its item is missing, returning without logging.
			return true;
			case MENU_DOWNLOAD:
			{
				// Determine if download can be launched via the cache service
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
					// The bound path returns here; the intent below is sent only when the cache
					// service is not bound.
					return true;
				}

				// Send an Intent to download this file
				intent = new Intent(DOWNLOAD_TO_CACHE, null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

				// Start the download
				startService(intent);
			}
			return true;
			case MENU_CANCEL_DOWNLOAD:
			{
				// Cancel the download
				if (audioCacheService != null)
				{
					// Without a bound cache service the cancel request is dropped.
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;
			case MENU_STREAM:
			{
				// Attempt to start streaming
				playEpisode(PlayMode.STREAM);
			}
			// break instead of return so the play Analytics event below is logged; MENU_PLAY does
			// the same.
			break;
			case MENU_PLAY:
			{
				// Attempt to start playback in the preferred mode
				playEpisode(streamMode);
			}
			break;
			case MENU_PAUSE:
			{
				// Pause the audio service
				if (isPlayingCurrentTrack()) {
					// Pause the service
					pausePlayback();
				}
			}
			return true;
			case MENU_STOP:
			{
				// Stop the audio service
				if (isServicePlayingEpisode())
				{
					// Tell the player to stop playback
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					// Same STOP action and condition as the options menu's stop item.
					startService(intent);
				}
			}
			return true;
			// Same steps as the options menu's rewind item, including seeking the cache progress
			// of the playlist's current item rather than the shown one.
			case MENU_REWIND: {
				// Determine if rewinding the service player
				if (isServicePlayingEpisode()) {
					// Rewind the service player
					audioService.seekTo(0);

					// Rewind the cache if possible
					if (audioCacheService != null && playlist != null) {
						// Get the currently playing audio file
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							// Get the current cache file
							String fileName = audioItem.uri;

							// Seek the cache service to the beginning
							audioCacheService.setProgress(fileName, 0);
						}
					}

					// Check if this is the current track
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						// Rewind the seekbar and timer
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			// Same two delete paths as the options menu: the bound service first, otherwise a
			// DELETE_FROM_CACHE intent.
			case MENU_DELETE:
			{
				// Check if the cache service is available
				if (audioCacheService != null)
				{
					// Delete using the service
					audioCacheService.deleteItem(getCurrentFile());
					return true;
				}

				// Delete by starting the service with an intent
				intent = new Intent(DELETE_FROM_CACHE, null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
			default:
			{
				// If we didn't handle the selected menu item, pass it on to the base class
				return super.onContextItemSelected(item);
			}
		}


		// Analytics
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24711");
		// Reached only by MENU_STREAM, MENU_PLAY and a launched MENU_DOWNLOAD_AND_PLAY.
		return true;
	}

	/**
	 * Adds a menu item to a context menu if that menu item is not already there
	 * @param menu
	 * @param id
	 * @param resId
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		// Check if that menu item is already there
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, resId);
	}

	/**
	 * Pauses playback and stores the paused state in the cache
	 */
	private void pausePlayback()
	{
		// Only pause if the service is on this track
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			// Update the cache state
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			// Pause the audio service
			startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Determines if the playlist's current track is the one shown in this activity
	 */
	private boolean isTrackSelected()
	{
		// Compares the playlist's current index rather than the service's trackIndex, so this can
		// be true even while the service is idle.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Determines if the audio service is using this activity's playlist
	 */
	private boolean isServicePlayingEpisode()
	{
		// True whenever the service holds an equivalent playlist, whatever its track or playback
		// state; rewind and stop rely only on this.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Determines if the audio service is on the currently displayed track
	 */
	private boolean isPlayingCurrentTrack()
	{
		// Narrower than isServicePlayingEpisode: the service's trackIndex must also equal the
		// shown trackIndex, for example 3 and 3.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}
	
	/**
	 * Plays, streams or downloads the current track
	 */
	private void playEpisode(PlayMode autoStreamMode)
	{
		// Make sure there is a selected track
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			// No track selected - don't download or play anything
			return;
		}

		// Assign playlist to service if available
		if (audioService != null) {
			// Assign the playlist
			audioService.setPlaylist(playlist);
			// Type 2 matches the PLAYER_TYPE extra sent with every play intent here and the value
			// the STATE_CHANGED handler and audioConnection compare against, so state from this
			// player is recognised.
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		// Get the selected audio item
		AudioItem audioItem = playlist.getItem(trackIndex);

		// Check state
		if (audioItem != null && (audioItem.isLocalFile() || audioItem.isAsset()))
		{
			// Play a local file
			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			// Let the service know which track to play
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			
			// Let the service know which media player to use
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			
			// Get the seek position from the seekbar
			int seekTo = getSeekPosition();

			// Add the seek position to this request
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
	
			// Notify the cache of the most recent position
			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, seekTo);
			
			// Update status
			updateStatusText(CacheStatus.PLAYING);
			
			// Start the service
			startAudioService(playIntent);
		}
		else if (audioItem != null && !audioItem.isAsset() && audioItem.isRemote())
		{
			// Determine if file is in cache
			if (audioCacheService != null)
			{
				// A cached remote file is played like a local one, starting from the seek bar
				// position, which is also recorded as the file's progress in the cache.
				if (audioCacheService.isCached(audioItem.uri))
				{
					// Play from the cache
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					// Let the service know which track to play
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					
					// Let the service know which media player to use
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					// Get the seek position from the seekbar
					int seekTo = getSeekPosition();

					// Add the seek position to this request
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

					// Notify the cache of the most recent position
					audioCacheService.setProgress(audioItem.uri, seekTo);

					// Update status
					boolean isSelectedService = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
					// The label reads STREAMING only if the service already has this file loaded
					// and reports streaming; otherwise, including when no service is bound yet, it
					// reads PLAYING.
					boolean streaming = false;
					if (isSelectedService)
					{
						streaming = audioService.isStreaming();
					}
					updateStatusText(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
					
					// Start the service as usual
					startAudioService(playIntent);
				}
				else
				{
					// Not in cache so determine what to do with it

					// Check if stream mode is enabled
					if (autoStreamMode == PlayMode.STREAM)
					{
						// Stream the file
						Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						// Let the service know which track to play
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						
						// Let the service know which media player to use
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

						// Get the seek position from the seekbar
						int seekTo = getSeekPosition();

						// Add the seek position to this request
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

						// Notify the cache of the most recent position
						audioCacheService.setProgress(audioItem.uri, seekTo);

						// Update status
						boolean isSelectedService = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
						// Mirror of the cached case: PLAYING only if the service already has this
						// file and plays it as a local file, otherwise STREAMING.
						boolean playing = false;
						if (isSelectedService)
						{
							playing = audioService.isPlayingLocalFile();
						}
						updateStatusText(playing ? CacheStatus.PLAYING : CacheStatus.STREAMING);

						// Start the service as usual
						startAudioService(playIntent);
					}
					else
					{
						// Not in stream mode and not in cache, so download without playing
						
						// Determine if can start download
						if (canStartDownload(audioItem.uri))
						{
							// Begin download if not already done
							String fileName = audioItem.uri;
							// In download mode nothing plays now; the file is only downloaded,
							// after storing the seek position, and only when canStartDownload
							// allows, the uri is non-empty and external storage is available.
							if (fileName != null && fileName.length() > 0)
							{
								// Make sure external storage is available
								if (StorageUtils.isExternalStorageAvailable())
								{
									// Notify the cache of the most recent position
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());

									// Start download
									boolean downloadStarted = audioCacheService.startDownload(fileName, true);
									// A refused download start is reported with a toast; the
									// status text is left as it was.
									if (!downloadStarted)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
								{
									// Show message to user
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
			else
			{
				// Cache not available
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Determines if a download can be started for the given file
	 * @param fileName
	 * @return
	 */
	private boolean canStartDownload(String fileName)
	{
		// Make sure the cache service is available
		if (audioCacheService == null) {
			// Return false
			return false;
		}

		// Get cache status
		CacheStatus cacheStatus = audioCacheService.getStatus(fileName);

		// Return status
		return (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
	}
	
	/**
	 * Returns the file of the track shown in this activity
	 */
	private String getCurrentFile()
	{
		// Get the playlist item
		if (playlist != null)
		{
			// Returns "" when there is no playlist or no item at trackIndex; callers that compare
			// broadcast file names also require a non-empty name, so "" never matches a broadcast.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		
		// Not found
		return "";
	}

	/**
	 * Shows the details of the given track
	 */
	private void showTrack(int aTrackIndex)
	{
		// An index with no item leaves trackIndex and every view as they were.
		if (playlist != null)
		{
			// Get the track
			AudioItem audioItem = playlist.getItem(aTrackIndex);
			if (audioItem != null)
			{
				// Store the track index
				trackIndex = aTrackIndex;

				// Get track values
				String title = audioItem.title;
				String description = audioItem.description;

				// Build the relative date text
				String dateText = "";
				// A parsed date becomes text relative to now at minute resolution with abbreviated
				// month and relative units; a date DateParser cannot read is shown as its raw
				// string.
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						dateText = audioItem.date;
				}

				// Set title
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				// Set track number
				TextView trackView = (TextView)findViewById(R.id.track_text);
				// The counter is 1-based: index 0 in a playlist of 12 passes 1 and 12 to x_of_y.
				if (trackIndex != -1 && playlist != null)
				{
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackView != null)
				{
					trackView.setVisibility(View.GONE);
				}

				// Set date
				TextView dateView = (TextView)findViewById(R.id.date_text);
				// An empty date hides the date view instead of leaving a blank line.
				if (dateText != null && dateText.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateView != null)
				{
					dateView.setVisibility(View.GONE);
				}

				// Set description
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				// A null description shows the no_description string instead.
				if (descriptionView != null)
					descriptionView.setText(description == null ? getString(R.string.no_description) : description);

				// Show the artist section only when an artist is set
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Update the cache status
				updateCacheStatus(audioItem.uri);
				// The download bar is kept only while the cache reports this file as DOWNLOADING,
				// so a bar left from the previously shown track is hidden.
				if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Set the duration
				if (audioItem.duration > 0)
				{
					// Item duration is in seconds and the seek bar works in milliseconds, so 1800
					// seconds gives a max of 1,800,000; a duration of 0 or less leaves the total
					// time text and bar max unchanged, and setupSeekBar replaces the max with
					// audioService.getDuration when the service is on this track.
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				// Restore the saved position
				updateDownloadProgress(audioItem.uri);

				// Update menus and playback controls
				updateGotoCurrentItem();
				// These refreshes run after trackIndex was updated above because each of them
				// reads it.
				updateMenuItems();
				updatePlaybackState();


				// Analytics
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows the goto current track menu item when the service is on another track of this playlist
	 */
	private void updateGotoCurrentItem()
	{
		// The menu is invalidated only when the wanted visibility differs from the current one, so
		// repeated calls from broadcasts do not rebuild it each time.
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isServicePlayingEpisode() && !isTrackSelected();
			if (visible != show)
			{
				gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the controls and the status text from the audio service's state
	 */
	private void updatePlaybackState()
	{
		// Reads the same states the STATE_CHANGED broadcast carries, but from the bound service,
		// so showTrack can sync the controls without waiting for a broadcast; with no service
		// nothing changes.
		if (audioService != null)
		{
			// Sync the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startTitleBlink();
				// For Playing, and for Stopped below, a cache status other than NONE replaces the
				// label, for example DOWNLOADED instead of PLAYING.
				updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopTitleBlink();
				updateStatusText(CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startTitleBlink();
				updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startTitleBlink();
				if (playlist != null)
				{
					// Buffering text is shown only for remote files that are not in the cache, or
					// when the cache service is not bound.
					AudioItem audioItem = playlist.getItem(trackIndex);

					// Report buffering for web files that are not in the cache
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Sets up the seek bar and play/pause button states
	 */
	private void setupSeekBar()
	{
		// Update the Seek Bar and timer
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without both the seek bar view and a bound service nothing is updated and no change
		// listener is attached; each successful call replaces the previous listener with a new
		// one.
		if (seekBar != null && audioService != null)
		{
			// Determine if this activity's playlist is the same as the service's
			boolean samePlaylist = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
			
			// Determine if the service is on this track
			boolean onSameTrack = false;
			// When the service is prepared and on the shown track, its duration and position drive
			// the bar and a one-second positionUpdater is posted if it is playing; otherwise the
			// position saved in the cache is shown.
			if (samePlaylist && audioService.trackIndex == trackIndex)
			{
				onSameTrack = true;
			}
			
			// Check if a known duration is available and this is the current track
			if (audioService.isPrepared() && onSameTrack)
			{
				// Get the duration
				int serviceDuration = audioService.getDuration();
				
				// Set the maximum value for the seek bar
				seekBar.setMax(serviceDuration);
				
				// Get the current seek position from the audio service
				int seekCurrent = audioService.getPosition();
				
				// Check if there is a valid current position ready
				String currentTime = "0:00";
				// A position of 0 or less shows 0:00 with the bar at the start.
				if (seekCurrent > 0)
				{
					// Set the position of the seek bar
					seekBar.setProgress(seekCurrent);
					
					// Set text of current time field
					currentTime = TimeFormatter.format(seekCurrent);
				}
				else
				{
					// Rewind the seekbar
					seekBar.setProgress(0);
				}
				
				// Set current time text
				setCurrentTimeText(currentTime);
				
				// Set total time text
				String totalTime = "0:00";
				// The total time falls back to 0:00 when the service reports no positive duration.
				if (serviceDuration > 0)
				{
					// Set duration time text
					totalTime = TimeFormatter.format(serviceDuration);
				}
				
				// Set total time text
				setTotalTimeText(totalTime);

				// Check if playing
				if (audioService.isPlaying())
				{
					// Start updating the current position every second
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				// Get the current audio file
				AudioItem audioItem = null;
				// Only the saved position is restored here; the bar's max stays as showTrack set
				// it from the item's duration.
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
					
				// Determine if the cache has a position for the file
				if (audioCacheService != null && audioItem != null)
				{
					// Get the position from the cache
					int position = audioCacheService.getProgress(audioItem.uri);
	
					// Reset the seekbar and timer if there is no saved position
					String currentTime = "0:00";
					if (position > 0)
					{
						// Update the seekbar
						seekBar.setProgress(position);
						
						// Get cached current position
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						// Reset the seekbar
						seekBar.setProgress(0);
					}
					
					// Set the current time field text
					setCurrentTimeText(currentTime);
				}
				else
				{
					// Reset the seekbar
					seekBar.setProgress(0);
				}
			}
			
			// Update the seek position if the user changes it
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Programmatic updates, where fromUser is false, are ignored, as is everything
				// without a bound service; a drag seeks the service only when it is on the shown
				// track, but always updates the time text and the cache's saved position, and the
				// bar position it leaves is what playEpisode later reads through getSeekPosition.
				@Override
			    public void onProgressChanged(SeekBar seekBar, int progress,
			            boolean fromUser)
			    {
			    	// Check if allowed to change seek position
			    	if (!fromUser || audioService == null)
			    		return;

			    	// Determine if this activity's playlist is the same as the service's
			    	boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			    	boolean onSameTrack = samePlaylist && audioService.trackIndex == trackIndex;

			    	if (fromUser && onSameTrack)
			        {
			        	// Let the service adjust the seek position
			        	audioService.seekTo(progress);
			        }
			        
			    	if (fromUser)
			    	{
						// Set the current time field text
						setCurrentTimeText(TimeFormatter.format(progress));
						
						// Notify the cache of the user-selected position
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
			    	}
			    }
			
				@Override
		        public void onStartTrackingTouch(SeekBar seekBar)
		        {
		        }
		
				@Override
		        public void onStopTrackingTouch(SeekBar seekBar)
		        {
		        }
			});
			
			// Sync the play button state with the service
			updatePlayPauseButtons(audioService.isPlaying() && onSameTrack);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the container follows the same state:
	 * pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playerPlaying)
	{
		// Look up the play button if needed
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		// Look up the pause button if needed
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		// Get view
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		// Set view click listener
		if (buttonsView != null)
			buttonsView.setOnClickListener(playerPlaying ? pauseListener : playListener);

		// Set visibility of play button
		if (playButton != null)
			playButton.setVisibility(playerPlaying ? View.GONE : View.VISIBLE);

		// Set visibility of pause button
		if (pauseButton != null)
			pauseButton.setVisibility(playerPlaying ? View.VISIBLE : View.GONE);
	}
	
	// Audio player service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connection the controls are synced first, then playlists are reconciled: an
		// equivalent service playlist is adopted, an idle service is given this activity's
		// playlist, and an activity without a playlist takes the service's when it belongs to this
		// class.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Get service reference
			audioService = (AudioService) binder.serviceRef.get();

			// Without a service instance the method returns before marking the connection, so
			// serviceBound stays false.
			if (audioService == null) {
				return;
			}

			// Set flag
			serviceBound = true;

			// Sync the controls with the service
			setupSeekBar();

			// Determine if the activity has a playlist
			if (playlist != null)
			{
				// Update the service playlist if possible before changing tracks
				Playlist aPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is simply replaced; an equivalent non-empty
				// one is adopted, so the activity and the service share one Playlist object and
				// its current index.
				if (aPlaylist != null && aPlaylist.size() != 0)
				{
					// Determine if the service playlist matches this activity's playlist
					if (playlist.isSamePlaylist(aPlaylist))
					{
						// Set the playlist
						playlist = aPlaylist;
					}
					else if (aPlaylist.playbackState != AudioService.PlaybackState.Preparing && aPlaylist.playbackState != AudioService.PlaybackState.Playing && aPlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						// Hand this playlist to the idle service
						audioService.setPlaylist(playlist);
						// A different playlist is handed over only when the service playlist's
						// state is none of Preparing, Playing or Paused, so a playlist that is in
						// use is not replaced.
						audioService.playerType = 2;
					}
				}
				else
				{
					// Update the service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update the menu to match the playlist
				supportInvalidateOptionsMenu();

				// Determine if this track is paused in the service
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					// Get the track item
					AudioItem audioItem = playlist.getCurrentItem();
					// If the service is paused on this very item, the time text stops blinking.
					if (audioItem != null)
					{
						boolean sameItem = audioItem.isSameAs(audioService.getCurrentItem());
						if (sameItem)
						{
							// Turn off the title timer
							stopTitleBlink();
						}
					}
				}
			}
			else	// No playlist in activity
			{
				// Does the service have a podcast playlist?
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0
						&& audioService.getPlayerType() == 2)
				{
					// Check whether the playlist belongs to this activity
					String className = getClass().getName();
					// The service playlist is taken over only when it is non-empty, the player
					// type is 2, and its activityClassName equals this class name or its ownerName
					// occurs in it; its current track is then shown.
					if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName))
					{
						// Assign the service playlist
						playlist = serviceList;

						// Show the track
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	// Audio cache service connection
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
	        // Get service reference
	        audioCacheService = (AudioCacheService)binder.serviceRef.get();

			// Set flag
			cacheBound = true;
			
			// Make sure cache is available
			if (audioCacheService != null)
			{
				// Tell the cache service which cache files to use
				audioCacheService.selectCache("audio_cache.dat");
				// The cache files are selected as soon as the service connects, before any status
				// or progress for the shown file is read from it.
				audioCacheService.loadAndMerge("Podcast24711_cache.dat");

				// Determine if the playlist is available yet
				if (playlist != null)
				{
					// Get the current audio file
					AudioItem audioItem = playlist.getItem(trackIndex);
					// When the shown item cannot be found, status and position are skipped but the
					// menu items are still refreshed.
					if (audioItem != null)
					{
						// Update the cache status text for this file
						updateCacheStatus(audioItem.uri);
						
						// Determine if current file is loaded in the service
						boolean updateAnyway = true;
						// When the service is on the shown track its position is left to
						// setupSeekBar and the position broadcasts; otherwise the saved cache
						// position is restored on the bar.
						if (audioService != null)
						{
							// Determine if the service is on this track
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
								// Leave the position to the service
								updateAnyway = false;
							}
						}
						
						// Check if flag is set
						if (updateAnyway) {
							// Restore the saved position
							updateDownloadProgress(audioItem.uri);
						}
					}
					
					// Update the menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Determines if the given track is downloading
	 */
	private boolean isDownloading(String fileName)
	{
		// Make sure the cache service is available
		if (audioCacheService == null) {
			// Return false
			return false;
		}

		// Get the current cache state
		CacheStatus cacheStatus = audioCacheService.getStatus(fileName);

		// Return the state
		return (cacheStatus == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Determines if the given track is queued or actually downloading
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		// Make sure the cache service is available
		if (audioCacheService == null) {
			// Return false
			return false;
		}

		// Get the current cache state
		CacheStatus cacheStatus = audioCacheService.getStatus(fileName);

		// Return the state
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Determines if the given filename is the one currently handled by the activity
	 */
	private boolean isCurrentFile(String fileName)
	{
		// Null and empty names never match, even though getCurrentFile returns "" when no track is
		// shown.
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
	}

	// Timer fires once a second to update the current position indicator
	private Runnable positionUpdater = new Runnable() {

		// Reschedules itself every 1000 ms only while the service is playing; a pause, a stop, a
		// lost service or a null seekBar ends the chain until setupSeekBar posts it again, and
		// while the service is on another track the bar is left alone but the chain continues.
		@Override
		public void run() {
			// Only update while the service is playing or paused
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Determine if this activity's playlist is the same as the service's
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean onSameTrack = samePlaylist && audioService.trackIndex == trackIndex;

				if (onSameTrack) {
					// Get the service position when on the same track
					int position = audioService.getPosition();

					// Check if there is a valid current position ready
					String currentTime = "0:00";
					if (position > 0) {
						// Set the position of the seek bar
						seekBar.setProgress(position);

						// Set text of current time field
						currentTime = TimeFormatter.format(position);
					} else {
						// Rewind the seekbar
						seekBar.setProgress(0);
					}

					// Set current time text
					setCurrentTimeText(currentTime);
				}

				// Check if playing
				if (audioService.isPlaying())
				{
					// Start next position update call
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};


	// Broadcast receiver for receiving status updates from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * STATE_CHANGED is applied only when it comes from player type 2, the playlist's current
		 * index is the shown track, and the broadcast item matches the playlist's current item;
		 * any other state change resets the bar, shows the play button and starts blinking.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			final String action = intent.getAction();

			// Check the type of notification
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the playback state values
				String playbackStateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				// A missing PLAYER_TYPE reads as 0 and so never matches.
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Update play button state if playlists match
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Determine if the player is playing or paused
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
					// valueOf needs the STATE extra to be an exact PlaybackState name; a missing
					// or unknown name throws.
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
	
					// Update status elements
					if (playbackState == AudioService.PlaybackState.Playing) {
						// Set up the seekbar
						setupSeekBar();

						// Turn on the title timer
						startTitleBlink();
						
						// Get the currently playing audio file
						String fileName = getCurrentFile();
						
						// Get the current cache status for this specific file
						CacheStatus cacheStatus = CacheStatus.PLAYING;
						// As in updatePlaybackState, a cache status other than NONE replaces the
						// PLAYING label, and the same applies to STOPPED below.
						CacheStatus updatedStatus = resolveCacheState(fileName, cacheStatus);
						
						// Update the status text
						updateStatusText(updatedStatus);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// Turn off the title timer
						stopTitleBlink();

						// Update the status text
						updateStatusText(CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Reset the progress display
						resetProgress();

						// Turn on the title timer
						startTitleBlink();
						
						// Get the currently playing audio file
						String fileName = getCurrentFile();
						
						// Get the current cache status for this specific file
						CacheStatus cacheStatus = CacheStatus.STOPPED;
						final CacheStatus updatedStatus = resolveCacheState(fileName, cacheStatus);
						
						// Update the status text
						updateStatusText(updatedStatus);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// Turn on the title timer
						startTitleBlink();

						// Get the current audio file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// Update the status display if it is a web file and not in the cache
								if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
								{
									// Update status text to report the buffering process
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// The goto-current item is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(playbackStateText) == AudioService.PlaybackState.Playing)
						updateGotoCurrentItem();
				}
				else
				{
					// Reset seekbar and timer after status change on different playlist
					resetProgress();
					
					// Set the View state to paused
					updatePlayPauseButtons(false);

					// Turn on the title timer
					startTitleBlink();
				}
			
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the file the position belongs to
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Position updates for other files are ignored; for the shown file the bar, time
				// text and cache progress all take the service's position.
				if (isCurrentFile(fileName))
				{
					// Get playback position
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
				
					// Get seekBar reference
					if (getSeekBar() != null)
					{
						// Set progress to match service
						seekBar.setProgress(seekPosition);
					
						// Set current time text
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					
					// Notify the cache of the position
					if (audioCacheService != null)
						audioCacheService.setProgress(fileName, seekPosition);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
				
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Get track index
				int aTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// Check if the new index value is different than this activity's value
				if (aTrackIndex != trackIndex && isServicePlayingEpisode())
				{
					// Show the new track
					showTrack(aTrackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Report the error in the status text
				if (audioService != null)
				{
					// An error is reported only while a service is bound.
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Used when the service stops or moves away: the bar goes to 0 and the time reads 0:00, while
	 * the position saved in the cache is not touched.
	 */
	private void resetProgress()
	{
		// Reset the seek bar
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		// Rewind the timer
		setCurrentTimeText("0:00");
	}


	// Broadcast receiver for receiving status updates from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts whose FROM_URI is missing, empty or not the shown file are ignored in every
		 * branch.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			final String action = intent.getAction();

			// Update UI based on the notification type
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Make sure this is the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Get progress and total
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					// A total of 0 means the size is unknown, so the status shows only the
					// downloaded bytes and the bar is left unchanged.
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					
					// Check for known total
					if (total > 0)
					{
						// Set status text
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Convert byte counts for the progress bar
						int barProgress = TimeFormatter.toProgressUnits(progress);
						// Byte counts are longs while ProgressBar takes ints, so both go through
						// TimeFormatter.toProgressUnits before setMax and setProgress.
						int barMax = TimeFormatter.toProgressUnits(total);
						
						// Get progress bar
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				
						// Update the progress bar
						if (downloadProgress != null)
						{
							downloadProgress.setMax(barMax);
							downloadProgress.setProgress(barProgress);
							// The bar hides itself once progress reaches max, for example progress
							// 500 of max 500.
							downloadProgress.setVisibility(barProgress < barMax ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Set status text
						setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Update the menu items
					updateMenuItems();
				}
			}
			// Check if the download was cancelled
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Make sure this is the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A cancellation for the shown file shows the CANCELLED label and hides the bar.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Update the status bar text
					updateStatusText(CacheStatus.CANCELLED);
					
					// Hide the progress indicators
					hideDownloadProgress();
					
					// Update the menu items
					updateMenuItems();
				}
			}
			// Check if the download failed
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Make sure this is the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Determine if an error message is available
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A message from the downloader is shown inside error_message; without one the
					// generic ERROR label is used.
					if (message != null && message.length() > 0)
					{
						// Set status text
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						// Update the status bar text
						updateStatusText(CacheStatus.ERROR);
					}
					
					// Hide the progress indicators
					hideDownloadProgress();
					
					// Update the menu items
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Hides the download progress bar
	 */
	private void hideDownloadProgress()
	{
		// Get progress bar
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		// Hide the progress bar
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Updates the file's status text with the contents of the statusText parameter
	 * @param statusText
	 */
	private void setStatusText(String statusText)
	{
		// Obtain a reference to the status text view if needed
		if (this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		
		// Set the file's status text view if not null
		if (this.statusText != null)
			this.statusText.setText(statusText);
	}
	
	/**
	 * Broadcast receiver for receiving status updates from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * DOWNLOADED and ALREADY_IN_CACHE share one path; every branch first checks that the
		 * broadcast names the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			final String action = intent.getAction();

			// Update UI based on the notification type
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Only the shown file's broadcasts are acted on, so the status line and menu
				// always describe that file.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Hide the progress indicators
					hideDownloadProgress();
					
					// Update the menu items
					updateMenuItems();
					
					// Update the status text
					updateStatusText(CacheStatus.DOWNLOADED);

					// Store the downloaded state in the cache
					if (fileName != null && audioCacheService != null && playlist != null)
					{
						// Get the service position if available
						int position = -1;
						// If the service is on the shown track its position is saved together with
						// DOWNLOADED; otherwise setStatus is used without a position.
						if (isPlayingCurrentTrack())
							position = audioService.getPosition();

						if (position != -1) {
							audioCacheService.setProgressWithStatus(fileName, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			// Update UI based on the notification type
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// The deleted message stays for 4500 ms, then the label is recomputed: PLAYING or
				// PAUSED from a bound, active service, otherwise the cache status of whichever
				// file is shown at that moment.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Update the status bar text to show the file was deleted
					setStatusText(context.getString(R.string.status_deleted));

					// Wait 4500ms before restoring the status text
					if (uiHandler != null)
						uiHandler.postDelayed(new Runnable() { public void run()
						{
							// Determine if the audio service is running
							if (audioService != null)
							{
								// Determine if the service is playing or paused
								if (audioService.isPlaying())
								{
									// Update the status text to read PLAYING
									updateStatusText(CacheStatus.PLAYING);
								}
								else if (audioService.isPaused())
								{
									// Update the status text to read PAUSED
									updateStatusText(CacheStatus.PAUSED);
								}
								else if (audioCacheService != null)
								{
									// Update the status text based on the current file's cache state
									updateStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
							}
							else if (audioCacheService != null)
							{
								// Update the status text based on the current file's cache state
								updateStatusText(audioCacheService.getStatus(getCurrentFile()));
							}

							// Update menu items
							updateMenuItems();
						} }, 4500);
					
					// Show a toast informing the user the file was deleted
					Toast.makeText(Podcast24711_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			// Update UI based on the notification type
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Update the status bar text
					updateStatusText(CacheStatus.CANCELLED);

					// Update menu items
					updateMenuItems();
				}
			}
			// Determine if the audio cache loaded
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// Determine if one of this activity's cache files was loaded
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only loads of this activity's two cache files refresh the menu.
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast24711_cache.dat")))
				{
					// Update the menu items
					updateMenuItems();
				}
			}
			// Determine if the audio cache is downloading a file
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Update the menu items
					updateMenuItems();
				}
			}
			// Update UI based on the notification type
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Determine if an error message is available
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						// Set status text
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						// Update the status bar text
						updateStatusText(CacheStatus.ERROR);
					}

					// Update menu items
					updateMenuItems();
				}
			}
			// Update UI based on the notification type
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Determine if this broadcast is for the current track
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// STATUS_CHANGE names its file in FILE rather than FROM_URI.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					// Update the cache status text
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					// valueOf requires the STATUS extra to be an exact CacheStatus name.
					if (status != null)
					{
						// Get the cache status enum
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						
						// Update the status text
						updateStatusText(cacheStatus);
						
						// Update the menu items
						updateMenuItems();
					}
				}
			}
		}
	}
	
// Cache-related helpers

	/**
	 * Returns the cache status of the given file, or NONE without a cache service
	 */
	private CacheStatus getCacheStatus(String fileName)
	{
		// NONE is also the value resolveCacheState treats as no cache information.
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileName);
		return CacheStatus.NONE;
	}

	/**
	 * Updates the status text from the cache status of a specific fileName
	 * @param fileName
	 */
	private void updateCacheStatus(String fileName)
	{
		// Check if the status text can be updated
		if (audioCacheService != null)
		{
			// Get the cache status enum for the given file
			CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
			
			// Update the status text
			updateStatusText(cacheStatus);
		}
	}
	
	/**
	 * Sets the status text
	 * @param cacheStatus - the cache status
	 */
	private void updateStatusText(CacheStatus cacheStatus)
	{
		// Text used to clear the status
		String status = "";
		
		// Obtain a reference to the status text view if needed
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
			
		// Make sure the status text view is available
		if (statusText != null)
		{
			// Determine if the status text needs to be cleared
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
			{
				// Reset the status text
				statusText.setText(status);
			}
			else
			{
				// Update the status text
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Returns the cache status of the file, or the given status if the cache has none
	 * @param fileName
	 * @param restoredStatus
	 * @return
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus restoredStatus)
	{
		// Get the cache status enum for the given file
		CacheStatus updatedStatus = restoredStatus;
		// Example: resolving STOPPED for a file the cache marks DOWNLOADED yields DOWNLOADED; with
		// no cache service or a NONE status it yields STOPPED, which updateStatusText shows as
		// empty text, as it does READY.
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(fileName);

		// Prefer the cached status when there is one
		if (cacheStatus != CacheStatus.NONE)
		{
			// Use the cached status
			updatedStatus = cacheStatus;
		}

		// Return the updated status
		return updatedStatus;
	}
	
	/**
	 * Restores the saved playback position of a specific fileName from the cache
	 * @param fileName
	 */
	private void updateDownloadProgress(String fileName)
	{
		// Check if the cache is available
		if (audioCacheService != null)
		{
			// Get the saved position for the given file
			int progress = audioCacheService.getProgress(fileName);
			
			// Determine if the seekBar should be updated
			if (progress > 0 && getSeekBar() != null)
			{
				// Set the current seek bar value
				seekBar.setProgress(progress);
				
				// Set time text
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				// A saved position of 0 or no seek bar view resets the display to the start.
				resetProgress();
			}
		}
	}
	
// Menu item states

	private void updateMenuItems()
	{
		// Update the state of the menu items
		boolean updateMenu = false;
		// Follows the visibility rules of onPrepareOptionsMenu, except that cancel is shown here
		// only while DOWNLOADING rather than also while QUEUED.
		if (audioCacheService != null && playlist != null)
		{
			// Get the current fileName
			String fileName = getCurrentFile();
			
			// Get the selected audio item
			boolean fileWebBased = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileName))
				fileWebBased = true;

			// Enable the download buttons
			if (downloadItem != null)
			{
				// Enable menu item when a download can be started
				boolean canDownload = fileWebBased && canStartDownload(fileName);
				// Each item changes only when its visibility differs, and updateMenu records any
				// change so the menu is invalidated once at the end.
				if (downloadItem.isVisible() != canDownload)
				{
					// Update the menu item
					downloadItem.setVisible(canDownload);
					updateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				// Enable menu item while downloading
				boolean inProgress = fileWebBased && isDownloading(fileName);
				if (cancelDownloadItem.isVisible() != inProgress)
				{
					// Update the menu item
					cancelDownloadItem.setVisible(inProgress);
					updateMenu = true;
				}
			}
			
			// Enable delete menu item if the current file is cached
			if (deleteItem != null)
			{
				boolean cached = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != cached)
				{
					// Update menu item
					deleteItem.setVisible(cached);
					updateMenu = true;
				}
			}
		}
		else
		{
			// Hide unavailable menu items
			if (downloadItem != null && downloadItem.isVisible())
			{
				// Hide the menu item
				downloadItem.setVisible(false);
				// Without the cache service or a playlist, any visible cache item is hidden.
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				// Hide the menu item
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				// Hide the menu item
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}
		
		// Update the options menu when required by changes in menu item visibility
		if (updateMenu)
		{
			// Invalidating rebuilds the options menu, running onCreateOptionsMenu and
			// onPrepareOptionsMenu again.
			supportInvalidateOptionsMenu();
		}
	}
	
// Service State and Audio Touch Controls Update Helpers

	private ImageButton.OnClickListener playListener = new PlayClickListener();
	/**
	 * One listener of each kind is shared by the play button, the pause button and the buttons
	 * container; keeping them in fields lets updatePlayPauseButtons swap the container's listener.
	 */
	private ImageButton.OnClickListener pauseListener = new PauseClickListener();

	/**
	 * startService delivers the play action and keeps the service running on its own; binding
	 * follows only when not yet bound, otherwise the controls are resynced with the bound service.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		// Start the audio service in case it is not running
		startService(serviceIntent);
		
		// Bind to the podcast audio service if not already done
		if (!serviceBound)
		{
			// Set the bind pending flag
			audioBindPending = true;
			
			// Bind to service
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// Updates the seek bar and related views
			setupSeekBar();
		}
	}
	
	/**
	 * Returns the seek bar's position
	 */
	private int getSeekPosition()
	{
		// Get the seek position from the seekbar
		int seekTo = 0;
		// Returns 0 when there is no seek bar, so SEEK_TO is then 0.
		if (getSeekBar() != null)
			seekTo = seekBar.getProgress();
		
		// Return the value
		return seekTo;
	}
	
	/**
	 * Updates the total time text view for the current track
	 * Views used: time_total
	 */
	private void setTotalTimeText(String timeText)
	{
		// Obtain a reference to the total time view if needed
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
			
		// Check if the time text is available
		if (totalTimeText != null)
		{
			// Set the time text
			totalTimeText.setText(timeText);
		}
	}
	
	/**
	 * Updates the current time text view for the current track
	 * Views used: time_current
	 */
	private void setCurrentTimeText(String timeText)
	{
		// Obtain a reference to the current time view if needed
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
			
		// Check if time text is available
		if (currentTimeText != null)
		{
			// Set the time text
			currentTimeText.setText(timeText);
		}
	}
	
	/**
	 * Returns the seek bar, looking it up if needed
	 * Views used: seekbar
	 */
	private SeekBar getSeekBar()
	{
		// Update a reference to the seek bar if needed
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			
		// Return reference
		return seekBar;
	}
	
// Misc. Title Update Helpers

	private void stopTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.stop();
	}
	
	private void startTitleBlink()
	{
		// Nothing starts until setCurrentTimeText has looked up currentTimeText; once started, the
		// text is made visible so blinking begins from a shown state.
		if (titleBlinker != null && currentTimeText != null)
		{
			titleBlinker.start();

			// Set the text to visible
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
}
