/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download, delete and share actions. onStart binds an audio playback service and an audio
 * cache service and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. trackIndex selects the shown item in playlist, and
 * most helpers compare it with the audio service's playlist and track to decide whether live
 * playback state or saved cache progress drives the controls. Service broadcasts about state,
 * position, track, downloads and deletions keep the status text, seek bar and menus in step.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast39501_Episode extends AndromoActivity
{
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when it is false the
	 * download entries are never offered in either menu.
	 */
	private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate resolves it, and it is then used only to build the analytics event
     * name in showTrack.
     */
    int podcastIndex = -1;

	/**
	 * Index of the shown item in playlist, -1 when none is shown. showTrack sets it only after the
	 * item is found, and onSaveInstanceState stores it under "Track" for onCreate to read back.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;

    /**
     * Static, so every instance of this screen shares the same ad policy.
     */
    private static AdGate adPolicy = new AdGate();

	/**
	 * After the audio service connects, this can be the very instance the service holds, so index
	 * changes the service makes are visible here without copying.
	 */
	private Playlist playlist;
	/**
	 * Default until onStart replaces it with the user's preference; the play button and context
	 * item 15 both pass it to playCurrentTrack.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore after a downloaded file is deleted.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Overwritten by applyTheme; stays at this value if the toolbar theme attribute cannot be
	 * resolved.
	 */
	private int themeColor = 0xdfffffff;
	private int headerColor;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	
// Async service bindings
	private boolean audioConnected;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected even when the service reference comes back null, unlike
	 * audioConnected.
	 */
	private boolean cacheBound;
	/**
	 * Same role as audioBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

// Click listeners
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

// UI components that can change
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Menu item references stay null until onCreateOptionsMenu runs, so every use checks them
	 * first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
// Blink timer for the current time text
	private boolean blinkVisible;
	/**
	 * Each tick toggles the current time text; it does nothing until setCurrentTimeText or
	 * startBlinking has looked that view up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the asynchronous result of bindService for the audio service and merges its playlist
	 * with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; if get() returns null, audioConnected
			// stays false and none of the setup below runs.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) (binder.serviceRef.get());
			if (audioService == null)
				return;
			
			audioConnected = true;
			// Fills the seek bar right away; before this point updateProgressUi returned early
			// because audioService was null.
			updateProgressUi();

// If we have a playlist, try to replace the current service playlist with this one
			if (playlist != null)
			{
				// Three cases: an empty service playlist is replaced with ours; the same playlist
				// is adopted from the service; a different one is replaced only when the service
				// is not preparing, playing or paused, so playback of another list is never cut
				// off.
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist == null || tempPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Tags the service with the same player type value that this screen sends in
					// PLAYER_TYPE extras and checks in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(tempPlaylist))
				{
	// Same playlist: use the instance held by the service
					playlist = tempPlaylist;
				}
				else if (tempPlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& tempPlaylist.playbackState != AudioService.PlaybackState.Playing
						&& tempPlaylist.playbackState != AudioService.PlaybackState.Paused)
				{
	// Otherwise hand our playlist to the audio service, unless its own playlist is in use
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can recompute the
				// go-to-current item against the service playlist.
				supportInvalidateOptionsMenu();
				// When the service is paused on the track shown here, blinking stops so the paused
				// time stays readable.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
					&& audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem track = playlist.getCurrentItem();
					if (track != null && track.isSameAs(audioService.getCurrentItem()))
						stopBlinking();
				}
			}
			else
			{
				
				// Otherwise put the playlist from the audio service in our playlist, so we can play it
				
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String ownClassName = Podcast39501_Episode.this.getClass().getName();
						if (ownClassName.equals(tempPlaylist.activityClassName) || ownClassName.contains(tempPlaylist.ownerName))
						{
							playlist = tempPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// audioBindRequested is left set, so onStart does not bind again until onStop has
			// reset both flags.
			audioConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Handles the cache service binding: it selects the shared cache, merges this podcast's cache
	 * file into it, then refreshes the shown track's status and menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheBound = true;
			
			if (cacheService != null)
			{
				// onStart repeats these two calls in the same order when the service is still
				// bound from before.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39501_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);
						// Saved progress is restored only when the audio service is not on this
						// track; otherwise the live position from updateProgressUi and the
						// periodic updater wins.
						boolean playing = (audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex);
						if (!playing)
							restoreSavedProgress(item.uri);
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Prefers the cache's status and falls back to defaultStatus when it is NONE or the cache is
	 * not bound. Example: playing a downloaded file with status DOWNLOADED shows DOWNLOADED; with
	 * status NONE it shows the given PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String filename, CacheStatus defaultStatus) {
		CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(filename) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : defaultStatus;
	}

	/**
	 * Repeats every 1000 ms while the service is playing. When paused it updates once more and
	 * stops rescheduling, and it moves the bar only when the service is on this playlist and this
	 * track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying()
					|| audioService.isPaused()))
				{
				boolean updatePosition = (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex);
				if (updatePosition)
				{
					int currentProgress = audioService.getPosition();
					// A position of 0 or below shows the start of the track as "0:00".
					if (currentProgress > 0)
					{
						seekBar.setProgress(currentProgress);
						setCurrentTimeText(TimeFormatter.format(currentProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Color.WHITE means take the text color of the toolbar theme; any other value is used as is.
	 * The color tints the play and pause icons with SRC_IN and colors five text views, and each
	 * view lookup is null-checked because the controls layout may be missing.
	 */
	private void applyTheme(int iconColor)
	{
	// Color.WHITE (-1) means: take the text color of the toolbar theme
		if (iconColor == Color.WHITE)
		{
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// An unresolved attribute returns 0, and then themeColor keeps its previous value.
			if (themeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			themeColor = iconColor;
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(themeColor);
		
		text = (TextView) findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(themeColor);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(themeColor);
		
		text = (TextView) findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(themeColor);

		text = (TextView) findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(themeColor);
	}
	
	/**
	 * Always starts the service with this intent, which delivers its PLAY action and keeps the
	 * service running after unbind; it binds only when not yet connected, otherwise it refreshes
	 * the progress UI at once.
	 */
	private void bindAudioService(Intent intent)
	{
		
		startService(intent);

		if (!audioConnected)
		{

			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateProgressUi();
	}

	/**
	 * A WHITE background color leaves the header and controls backgrounds unchanged, while the
	 * icon color is always passed on to applyTheme.
	 */
	@Override
	protected void applyThemeColors(int color, int iconColor) {
		if (color != Color.WHITE) {
			headerColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(headerColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(headerColor);

		}
		applyTheme(iconColor);
	}

	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast39501_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return Podcast39501_Episode.adPolicy.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds the item only when no item with that id exists, so repeated calls and items the
	 * superclass added are not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
			menu.add(0, itemId, 0, titleResId);
	}
	
	/**
	 * Writes the status label as text, not an icon; STOPPED and READY show an empty string. The
	 * view is looked up lazily because onStop clears the cached reference.
	 */
	private void setStatusIcon(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			String statusStr = (status != CacheStatus.STOPPED && status != CacheStatus.READY) ? status.getLabel(this) : "";
			statusText.setText(statusStr);
		}
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu ids 11 to 19 that onCreateContextMenu adds; any other id goes to
	 * the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId())
		{
			// Download and play: a fresh request code from RequestCodes.next() keeps this
			// PendingIntent from being matched with an earlier one. When the cache is not bound
			// yet, the same request is sent to the cache service as a DOWNLOAD intent with
			// AUTOPLAY set.
			case (11):
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						int requestId = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast39501.buildPendingPlayIntent(this, playlist, trackIndex,
								track.title, requestId);
						if (cacheService != null)
						{
							cacheService.startDownloadWithAutoplay(
									getCurrentUri(), false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						Analytics.logEvent("Podcast Episode", "Play", "Podcast39501");
					}
				}
				handled = true;
				break;
			}
			// Download without autoplay, by direct call or by a DOWNLOAD intent when the cache is
			// not bound.
			case (12):
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
			}

			// Cancel works only through a bound cache service; with no binding the item is still
			// reported as handled.
			case (13):
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			}
			
			// Streams regardless of the user's play mode preference.
			case (14):
			{
				this.playCurrentTrack(PlayMode.STREAM);

				Analytics.logEvent("Podcast Episode", "Play", "Podcast39501");

				handled = true;
				break;
			}
			
			// Plays using the play mode read from preferences in onStart.
			case (15):
			{

				this.playCurrentTrack(this.playMode);

				Analytics.logEvent("Podcast Episode", "Play", "Podcast39501");

				handled = true;
				break;
			}
			
			// Pause acts only when the service is on this playlist and this exact track.
			case (16):
			{
				if (isThisTrackPlaying())
					pausePlayback();

				handled = true;
				break;
			}
			
			// Stop is sent whenever the service holds this playlist, whichever of its tracks is
			// current.
			case (17):
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				handled = true;
				break;
			}
			
			// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
			// current item, which may differ from the shown one. The bar is reset here only when
			// the service is on the shown track.
			case (18):
			{

				if (isPlaylistPlaying())
				{
// Clear progress and update the current item position display
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isThisTrackPlaying())
						{
	// If we are playing this item, update the UI here
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
				}

				handled = true;
				break;
			}
			
			// Delete by direct call, or through a DELETE intent to the cache service when it is
			// not bound.
			case (19):
			{

				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
				}
				
				handled = true;
				break;
			}
		}
		
		if (!handled)
			return super.onContextItemSelected(item);
		
		return true;
	}

	/**
	 * Sets up the view stub, buttons and context menu registration, resolves the podcast index and
	 * restores the track index; binding and receivers wait for onStart.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast39501_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// Long-pressing the play button, the pause button or the buttons area opens the episode
		// context menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
	    if (this.podcastIndex == -1)
	    {
		    this.podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501");
	    }

		// A restored index is shown only if a playlist is already present; otherwise onStart shows
		// it after loading the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// Here the index comes from the launching intent's TRACK_INDEX extra and the playlist from
		// the playlist manager; showTrack ignores an index of -1.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = this.getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39501_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

	    AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Color.WHITE makes applyTheme take the toolbar theme's text color.
		applyTheme(Color.WHITE);
	}

	/**
	 * Rebuilt on every open from the current cache, download and playback state; without a bound
	 * cache service or a playlist only the header title is set.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Remote items with no local file get download, cancel, stream, pause and stop
			// entries; local files, assets and already downloaded items get play, pause and stop
			// entries instead.
			if (currentItem != null && currentItem.isRemote() && !cacheService.hasLocalFile(getCurrentUri()))
			{

				if (Podcast39501_Episode.downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isDownloadPending(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String uri = getCurrentUri();
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused. Example: QUEUED offers Stream; DOWNLOADING does
				// not.
				boolean canStream = (cacheService != null
						&& ((cacheService.getStatus(uri) != CacheStatus.STREAMING
						&& cacheService.getStatus(uri) != CacheStatus.DOWNLOADING
						&& cacheService.getStatus(uri) != CacheStatus.DOWNLOADED
						&& cacheService.getStatus(uri) != CacheStatus.PLAYING
						&& cacheService.getStatus(uri) != CacheStatus.PAUSED)));
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
		        // Pause needs the service actively playing this track; stop also accepts paused.
		        if (isThisTrackPlaying() && audioService.isPlaying())
		        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			if (isThisTrackPlaying() && (audioService.isPlaying()
    					|| audioService.isPaused()))
		        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
        		{
        			// With no service, isThisTrackPlaying is false, so the first operand is true
        			// and Play is added without touching audioService.
        			if (!isThisTrackPlaying() || !audioService.isPlaying())
	        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
        		else
        		{
        			// Play is offered unless this exact track is playing right now, so a paused or
        			// stopped track shows Play.
        			if (!isThisTrackPlaying() || !audioService.isPlaying())
	        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
			        if (isThisTrackPlaying() && audioService.isPlaying())
			        	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			if (isThisTrackPlaying() && (audioService.isPlaying()
        					|| audioService.isPaused()))
			        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        		}
			}
			
			// Rewind appears only when the bar is past its start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete appears whenever a local copy exists, in both branches above.
			boolean hasFile = cacheService.hasLocalFile(getCurrentUri());
			if (hasFile)
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Keeps references to four items so onPrepareOptionsMenu, updateMenuItems and updateGotoItem
	 * can change their visibility later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When the share action is enabled it is forced onto the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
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
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so its runnable no longer toggles the time text once the activity
		// is gone.
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * A new launch of an existing instance replaces the stored intent, so later getIntent calls in
	 * onStart see its extras, and it takes the manager's current playlist before showing the
	 * requested track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast39501_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				this.playlist = currentPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	/**
	 * Returns true for every id handled here and defers others to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				break;
			}
			
			// Builds "title (artist, album, date) uri" and leaves out the parts that are missing.
			// Example: title "Episode 5", artist "Host", no album and a parseable date give
			// "Episode 5 (Host, <short date>) <uri>". With a playlist but no item at trackIndex
			// the title becomes empty; with no playlist the activity title is used.
			case R.id.share: {
				String shareTitle = "";
				String title = this.getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						shareTitle = currentItem.title; 
						String artistName = currentItem.artist;
						String album = currentItem.album;
						String dateString = currentItem.date;
						boolean haveArtist = (artistName != null && artistName.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean haveDate = (dateString != null && dateString.length() > 0);
						if (haveArtist || haveAlbum || haveDate) {
							shareTitle += " (";
							if (haveArtist) {
								shareTitle += artistName;
								if (haveAlbum)
									shareTitle += ", " + album;
								if (haveDate) {
									// An unparseable date is dropped; with no artist or album this
									// still leaves " ()" after the title.
									Date pubDate = DateParser.parse(dateString);
									if (pubDate != null)
										shareTitle += ", " +  DateUtils.formatDateTime(this,
												pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (haveAlbum) {
								shareTitle += album;
								if (haveDate) {
									Date pubDate = DateParser.parse(dateString);
									if (pubDate != null)
										shareTitle += ", " +  DateUtils.formatDateTime(this,
												pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (haveDate) {
								Date pubDate = DateParser.parse(dateString);
								if (pubDate != null)
									shareTitle += DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							shareTitle += ")";
						}
						shareTitle += " ";
						shareTitle += currentItem.uri;
					}
					title = shareTitle;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The assembled title fills the listening_to string resource, sent as plain text
				// through the system share chooser.
				String msg = getString(R.string.listening_to, title);
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			}
			
			case R.id.download: {
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			case R.id.cancel_download: {
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			
			case R.id.delete: {
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
				}
				break;
			}
			
			// The break inside the if leaves the switch before the toast; an index of -1 shows
			// no_current_track, and a missing playlist shows error_no_playlist.
			case R.id.goto_current_track: {
				int index = -1;
				int errorMsgId = R.string.no_current_track;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						break;
					}
				} else {
					errorMsgId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
				break;
			}
			
			// Same steps as context item 18.
			case R.id.rewind: {
				if (isPlaylistPlaying())
				{
					// clear progress and update the current item position display
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isThisTrackPlaying())
						{
							// If we are playing this item, update the UI here
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
				}
				break;
			}
			
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		
		return true;
	}
	
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility of the go-to, download, cancel and delete items each time the menu is
	 * prepared.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				{
					// Go-to-current is shown only while the service holds this playlist, its
					// current index is valid and differs from the shown track.
					boolean showMenu = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					showMenu = (showMenu && currentIndex != -1 && currentIndex != trackIndex);
					gotoCurrentItem.setVisible(showMenu);
				}
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Downloads apply only to remote items with no local copy; cancel shows for QUEUED or
		// DOWNLOADING here, and delete only when a local file exists.
		if (Podcast39501_Episode.downloadEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote()
				&& !cacheService.hasLocalFile(uri));

			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Always call the superclass so it can restore the view hierarchy
    }

	public void onResume()
	{
		super.onResume();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Order matters: load the playlist, show a track, read the play mode, bind both services,
	 * register receivers, then refresh progress, which does nothing until the audio service has
	 * connected.
	 */
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast39501_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A track index kept from before stop wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = this.getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		this.playMode = PodcastPreferences.getPlayMode(this);
		
		// Binds without starting; the START intent carries PLAYER_TYPE 2 and the connection
		// callback handles the result later.
		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Starting as well as binding keeps the cache service running after onStop unbinds it;
			// BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39501_cache.dat");
			}
		}

		// Receivers are local broadcast receivers, so only broadcasts sent within this app through
		// LocalBroadcastManager reach them; onStop unregisters and nulls each so the next onStart
		// registers again.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		updateProgressUi();
	}

	public void onStop()
	{
		super.onStop();
		
		// Saves the cache before unbinding, while cacheService may still be set.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Flags are reset with the unbind so the next onStart binds again.
		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the lazy lookups find the views again; the seek bar is reassigned in
		// updateProgressUi anyway.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Fills every view for the item at index and syncs status, progress, menus and controls. A
	 * missing playlist or an index with no item returns early and leaves trackIndex unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;
		
		AudioItem track = playlist.getItem(index);
		if (track == null)
			return;
		
		trackIndex = index;
		String trackTitle = track.title;
		String trackDescription = track.description;
		String trackDate = "";
		if (track.date != null && track.date.length() > 0)
		{
			// A parseable date becomes a relative span with minute resolution, such as an
			// abbreviated "3 days ago"; an unparseable one is shown raw.
			Date pubDate = DateParser.parse(track.date);
			Date todayDate = new Date();
			if (pubDate != null)
				trackDate = DateUtils.getRelativeTimeSpanString(
						pubDate.getTime(), todayDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
						.toString();
			else
				trackDate = track.date;
		}
		
		TextView text = (TextView) findViewById(R.id.title_text);
		if (text != null)
			text.setText(trackTitle);

		text = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Positions are shown 1-based: trackIndex 0 in a 12-item playlist gives the arguments
			// 1 and 12 for x_of_y.
			String trackNumText = getString(R.string.x_of_y,
					(Integer)(trackIndex + 1), playlist.size());
			if (text != null)
			{
				text.setText(trackNumText);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if (text != null)
		{
			text.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.date_text);
		if (trackDate != null && trackDate.length() > 0)
		{
			if (text != null)
			{
				text.setText(trackDate);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if (text != null)
		{
			text.setVisibility(View.GONE);
		}
		
		text = (TextView) findViewById(R.id.description_text);
		if (text != null)
			text.setText(
					trackDescription != null
						? trackDescription
						: getString(R.string.no_description));

		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0)
		{
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
// Set UI based on cache status (for this filename)
		refreshCacheStatus(track.uri);
		// The download bar stays only while this file is downloading; the downloader receiver
		// shows it again on progress.
		if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
// Configure progress bar here too, regardless of audio service state
		if (track.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null)
				seekBar.setMax(track.duration * 1000);
		}
		
		// Runs after setMax because a SeekBar clamps progress to its max, so an older smaller max
		// would cut off the restored position.
		restoreSavedProgress(track.uri);
		
// These two are specific to the current track, so update them when we change tracks
		updateGotoItem();
		updateMenuItems();

// Sync the controls with the current player state
		syncPlaybackState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast39501_Episode.this, this.podcastIndex) + ")",
				"Show Track", trackTitle);
	}

	/**
	 * False when not bound or when the file is queued, downloading, downloaded or playing; every
	 * other status, including NONE, PAUSED, ERROR and CANCELLED, allows a download.
	 */
	private boolean canDownload(String currentUri) {
		if (cacheService == null)
			return false;
		CacheStatus cacheStatus = cacheService.getStatus(currentUri);
		return (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
	}

	/**
	 * Matches DOWNLOADING only; updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String filename) {
		if (cacheService == null)
			return false;
		CacheStatus cacheStatus = cacheService.getStatus(filename);
		return (cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * Counts QUEUED as pending too, for the cancel entries in both menus.
	 */
	private boolean isDownloadPending(String filename)
	{
		if (cacheService == null)
			return false;
		CacheStatus cacheStatus = cacheService.getStatus(filename);
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * Hands this playlist to the service first so the PLAY intent's TRACK_INDEX refers to it.
	 * Local files and assets play directly; remote non-live items play their local copy, stream,
	 * or start a download, depending on cache state and mode.
	 */
	private void playCurrentTrack(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		Intent intent;
		if (item.isLocalFile() || item.isAsset())
		{
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Playback starts at the bar's position, which is also saved as this file's progress
			// so both stay equal.
			int seekToAmount = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToAmount);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekToAmount);
			setStatusIcon(CacheStatus.PLAYING);
			bindAudioService(intent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			if (cacheService != null)
			{
				if (cacheService.hasLocalFile(item.uri))
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekToAmount = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToAmount);
					cacheService.setProgress(item.uri, seekToAmount);
					// Shows STREAMING only if the service is already streaming this same file;
					// otherwise the local copy gives PLAYING.
					CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming())
							? CacheStatus.STREAMING : CacheStatus.PLAYING;
					setStatusIcon(status);
					bindAudioService(intent);
				}
				else if (playMode == PlayMode.STREAM)
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekToAmount = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToAmount);
					cacheService.setProgress(item.uri, seekToAmount);
					CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingLocalFile())
							? CacheStatus.PLAYING : CacheStatus.STREAMING;
					setStatusIcon(status);
					bindAudioService(intent);
				}
				else if (canDownload(item.uri))
				{
					String fromUri = item.uri;
					if (fromUri != null && fromUri.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							cacheService.setProgress(item.uri, this.getSeekPosition()); // set pending progress for download
							boolean result = cacheService.startDownload(fromUri, true);
							if (!result)
							{
								Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				// A remote item needs the cache service bound to decide between local copy, stream
				// and download.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area calls the listener
	 * matching the visible button.
	 */
	private void showPlayControls(boolean shouldPause)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(shouldPause ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(shouldPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(shouldPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * A stored progress of 0 or less resets the bar to the start.
	 */
	private void restoreSavedProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void refreshCacheStatus(String file) {
		if (cacheService != null)
			setStatusIcon(cacheService.getStatus(file));
	}

	private CacheStatus getCacheStatus(String filename)
	{
		CacheStatus result = CacheStatus.NONE;
		if (cacheService != null)
			result = cacheService.getStatus(filename);
		return result;
	}

	/**
	 * Changes only the items whose visibility differs and invalidates the menu once if any
	 * changed, so frequent callers such as the download progress receiver rebuild the menu only on
	 * real changes.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote()
					&& !cacheService.hasLocalFile(currentUri));

			if (downloadItem != null)
			{
				boolean currentState = downloadItem.isVisible();
				boolean newState = downloadable && canDownload(currentUri);
				if (currentState != newState)
				{
					downloadItem.setVisible(newState);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentState = cancelDownloadItem.isVisible();
				boolean newState = downloadable && isDownloading(currentUri);
				if (currentState != newState)
				{
					cancelDownloadItem.setVisible(newState);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentState = deleteItem.isVisible();
				// Delete follows the local copy only, regardless of download state.
				boolean newState = item != null && item.isRemote()
						&& cacheService.hasLocalFile(getCurrentUri());
				if (currentState != newState)
				{
					deleteItem.setVisible(newState);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the item while the service holds this playlist and its current index is not the shown
	 * track, invalidating the menu only on a change.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean currentState = gotoCurrentItem.isVisible();
			boolean showMenu = (audioService != null && trackIndex != -1
					&& isPlaylistPlaying() && !isPlaylistAtTrack());
			if (currentState != showMenu)
			{
				gotoCurrentItem.setVisible(showMenu);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or item; callers compare it with non-empty URIs, so it
	 * then matches nothing.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if (playlist != null)
		{
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null)
				uri = currentTrack.uri;
		}
		return uri;
	}

	/**
	 * 0 when no seek bar exists, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Marks the file PAUSED in the cache before sending the PAUSE intent, and only when the
	 * service is on this track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			if (isThisTrackPlaying())
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(timeStr);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service is on this playlist and on the shown index, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isThisTrackPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private boolean isPlaylistAtTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Empty or null names never match, even when no track is shown.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
	}

	/**
	 * True for any track of this playlist in any playback state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Applies the service's current state to the controls the same way the STATE_CHANGED handler
	 * does, without checking that the service is on this track; it returns early when no service
	 * is bound.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
			return;
		
		showPlayControls(audioService.isPlaying());

		AudioService.PlaybackState playerState = audioService.getState();
		if (playerState == AudioService.PlaybackState.Playing) {
			updateProgressUi();
			startBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
			setStatusIcon(status);
		} else if (playerState == AudioService.PlaybackState.Paused) {
			stopBlinking();
			CacheStatus status = CacheStatus.PAUSED;
			setStatusIcon(status);
		} else if (playerState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
			setStatusIcon(status);
		} else if (playerState == AudioService.PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()
						&& (cacheService == null ||!cacheService.hasLocalFile(item.uri))) {
					String buffering = getString(R.string.buffering);
					setStatusText(buffering);
				}
			}
		}
	}

	/**
	 * Plays with the preference-based play mode and logs the play event.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playCurrentTrack(playMode);
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39501");
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	
	private void resetProgress()
	{
	// Reset the seek bar and the current time display
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar every time, then shows either the service's live position and
	 * duration, when the service is prepared on this track, or the cache's saved progress for the
	 * shown item.
	 */
	private void updateProgressUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
			return;
		
		boolean updatePosition = (playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
		if (audioService.isPrepared() && updatePosition)
		{
			int duration = audioService.getDuration();
			// Here the max comes from the service's duration, replacing the track.duration * 1000
			// value showTrack set.
			seekBar.setMax(duration);
			
			int currentProgress = audioService.getPosition();
			if (currentProgress > 0)
			{
				seekBar.setProgress(currentProgress);
				String progString = TimeFormatter.format(currentProgress);
				setCurrentTimeText(progString);
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			if (duration > 0)
			{
				String durationStr = TimeFormatter.format(duration);
				setTotalTimeText(durationStr);
			}
			else
				setTotalTimeText("0:00");

			// Starts the one-second updater; it stops rescheduling itself once playback is no
			// longer playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = (playlist != null)
					? playlist.getItem(trackIndex)
					: null;
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.uri);
				if (progress > 0)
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
				// Without a cache or an item only the bar is reset; the time text keeps its last
				// value.
				seekBar.setProgress(0);
			}
		}

		// A new listener replaces the previous one on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act, so the updater's own setProgress calls do not seek.
				// Example: dragging to 60000 on a track the service is not playing saves 60000 for
				// this URI without seeking the service.
				if (fromUser && audioService != null)
				{
					boolean updatePosition = (playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex);
					if (updatePosition)
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));

					// Remember the position for this file
					if (cacheService != null)
						cacheService.setProgress(getCurrentUri(), progress);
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

// Hide the pause button if playback is paused, or the playlist isn't playing.
		boolean shouldPause = (audioService.isPlaying() && updatePosition);
		showPlayControls(shouldPause);
	}


	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}
	
	/**
	 * Needs currentTimeText already looked up; before that no blinking starts.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			// Starts from visible so the text does not stay hidden from an earlier tick.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts to playback service broadcasts, each filtered to this playlist, track or file.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// State applies only for this player type, when the playlist's current index is
				// the shown track and the broadcast item matches the playlist's current item.
				if (playerType == 2
					&& playlist != null && currentItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws on a null or unknown state name.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					showPlayControls(playerState == AudioService.PlaybackState.Playing);
					if (playerState == AudioService.PlaybackState.Playing) {
						updateProgressUi();
	
						startBlinking();
						CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
						setStatusIcon(status);
					} else if (playerState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						CacheStatus status = CacheStatus.PAUSED;
						setStatusIcon(status);
					} else if (playerState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
						setStatusIcon(status);
					} else if (playerState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (cacheService == null ||!cacheService.hasLocalFile(item.uri))) {
								String buffering = getString(R.string.buffering);
								setStatusText(buffering);
							}
						}
					}
	
					// Only the Playing state refreshes the go-to item.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();	
				} 
				else {
					// Any other player, playlist or track resets the shown track to an idle look:
					// bar at 0, play button and blinking time.
					resetProgress();
					showPlayControls(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Updates the bar and saves the position only for the shown file's URI.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(filename))
				{
					int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					// Remember the position for this file
					if (cacheService != null)
						cacheService.setProgress(filename, progress);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track while it holds this playlist.
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && index != trackIndex)
					showTrack(index);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusIcon(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts; every branch acts only when the URI or file name matches
	 * the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// The two accepted names are the caches selected and merged in onServiceConnected and
			// onStart.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{	
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null
					&& (filename.equals("audio_cache.dat")
					|| filename.equals("Podcast39501_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri()))
					updateMenuItems();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri()))
				{	
					// Mark the item DOWNLOADED. If the audio service is on this track, its current
					// position is stored with the status. Without the service on this track, -1 stays and only
					// the status is set.
					hideDownloadProgress();
					updateMenuItems();
					// The status text changes at once, before the cache record is updated below.
					setStatusIcon(CacheStatus.DOWNLOADED);
					
	// Mark the file as downloaded, keeping the current playback position if known
					if (fromUri != null && cacheService != null && playlist != null) {
						int progress = -1;
						if (isThisTrackPlaying())
							progress = audioService.getPosition();

						if (progress != -1)
							cacheService.setProgressWithStatus(fromUri, progress, CacheStatus.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri()))
				{
					// Shows "deleted" for 4500 ms, then restores the status from the player when
					// playing or paused, otherwise from the cache, and refreshes the menus.
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null)
					{
						handler.postDelayed(new Runnable() {
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusIcon(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusIcon(CacheStatus.PAUSED);
									else if (cacheService != null)
										setStatusIcon(cacheService.getStatus(getCurrentUri()));
								}
								else if (cacheService != null)
								{
									setStatusIcon(cacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast39501_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri()))
				{
					// Cancel clears the queued or downloading state, so the menus may offer
					// download again.
					setStatusIcon(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri()))
				{
					String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A message from the service is shown in error_message; without one the
					// generic ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMsg));
					}
					else
					{
						setStatusIcon(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusStr != null) {
						// Enum.valueOf throws if the status name is not a CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						setStatusIcon(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to file downloader broadcasts for the shown URI: byte progress, cancel and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0
						&& downloadUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar show progress; the bar hides itself once
					// progress reaches the total. An unknown total of 0 updates only the text.
					if (totalLength > 0) {
						String progressStr = TimeFormatter.formatProgress(context, progress, totalLength, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressStr);
						
						// The byte counts are longs; they are converted to int units for
						// ProgressBar, using the same conversion for max and progress.
						int finalInt = TimeFormatter.toProgressUnits(totalLength);
						int progressInt = TimeFormatter.toProgressUnits(progress);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(finalInt);
							downloadProgress.setProgress(progressInt);
							downloadProgress.setVisibility(progressInt < finalInt ? View.VISIBLE
									: View.GONE);
						}
					} else {
						String progressStr = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressStr);
					}
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatusIcon(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMsg));
					else
						setStatusIcon(CacheStatus.ERROR);
					// Errors also hide the bar, as cancels do, since no more progress will arrive.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
