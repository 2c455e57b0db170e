/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stop,
 * stream, download or delete it, keeping the controls, seek bar, status text and menus in step
 * with a bound audio playback service and a bound audio cache service. onStart fetches the
 * playlist, shows the track from saved state or the launching intent, binds both services and
 * registers three local broadcast receivers. onStop saves the cache list, unbinds the services and
 * unregisters the receivers, clearing the service fields. Download and delete commands call the
 * cache service directly when bound, or otherwise send it a start intent carrying the same action.
 * Incoming broadcasts about playback state, position, track changes, cache status and download
 * progress are matched against the shown track's URI or index before they touch the UI.
 * trackIndex, playlist and the two service references are the state every helper reads, so the
 * helpers check each of them for null or -1.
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

public class Podcast24853_Episode
	extends AndromoActivity
{
	/**
	 * Resolved in onCreate through AppUtils.getActivityIndex while still -1, and used only to
	 * build the analytics category when a track is shown.
	 */
	int playlistId = -1;
	/**
	 * Index of the shown episode within playlist, or -1 when none is shown yet; getCurrentUri and
	 * every check against the service's track read it, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the action bar with a share icon;
	 * when false it removes the share item from the menu.
	 */
	private boolean showShareItem = true;

	// Ad data
	private static boolean downloadsEnabled = true;
	/**
	 * Consulted only by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate(); // Shared for all instances
	
	// Audio data
	private Playlist playlist;
	/**
	 * Only a default: onStart overwrites it from PodcastPreferences on every start, and
	 * playWithMode uses it to decide whether an uncached downloadable item is streamed or
	 * downloaded before playing.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * Created while the activity is constructed, so the delayed status restore posted after a
	 * cache deletion runs on that same thread, which is where the views are updated.
	 */
	private final Handler uiHandler = new Handler(); // Used for delayed message
	/**
	 * Set only in audioConnection.onServiceConnected, and cleared on disconnect and in onStop, so
	 * any use has to tolerate null.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop; when
	 * null, download and delete requests go out as start intents instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Together with cacheBindPending, keeps onStart from issuing a second bindService while a
	 * connection is already made or still on its way; onStop resets both.
	 */
	private boolean cacheBound = false;	
	/**
	 * Raised just before bindService and cleared only in onStop, so a connection still in progress
	 * blocks another bind attempt.
	 */
	private boolean cacheBindPending = false;	
	/**
	 * Set only once a non-null service has been obtained in onServiceConnected;
	 * startServiceAndBind reads it to decide between binding and refreshing the UI right away.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Raised before each bindService on the audio service and cleared in onStop.
	 */
	private boolean audioBindPending = false;

	// Menu items
	private MenuItem downloadItem;
	/**
	 * The four menu item references are captured in onCreateOptionsMenu and stay null until the
	 * menu exists, which is why every visibility update checks them first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem goToTrackItem;
	
	// Buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container of the play and pause buttons; setControlsPlaying swaps its click listener so that
	 * tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private View buttonsView;
	// Text views
	private TextView statusTextView;
	/**
	 * The text views, progress bar and seek bar are looked up lazily on first use; onStop clears
	 * statusTextView and seekBar so that they are looked up again after a restart.
	 */
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	
	/**
	 * Last header color passed to applyThemeColors; a header color of -1 leaves it unchanged.
	 */
	private int accentColor;
	/**
	 * Tint for the play and pause icons and the header texts; it keeps this starting value when
	 * the theme defines no toolbar theme to take a text color from.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	// For time blinking
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the current-time view between visible and invisible, so repeated runs
			// make the paused position blink.
			if(timeCurrentView != null)
			{
				// titleVisible starts false, so the first run hides the time and the second shows
				// it again.
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * stopTimeBlink makes the time visible again without resetting this flag, so the next blink
	 * run may start by showing instead of hiding.
	 */
	private boolean titleVisible;
	
	// Updates the seek bar and current time once per second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs only while the service is playing or paused, so once playback stops the loop
			// ends without touching the bar.
			if(seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused()))
			{
				// The bar is updated only when the shown episode is the service's track, so
				// playing another track never moves this episode's bar.
				if(isCurrentTrackPlaying())
				{
					int position = audioService.getPosition();
					// A position of 0 or less is shown as the start, 0 and "0:00", rather than
					// being formatted.
					if(position > 0)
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
				// The runnable re-posts itself one second later only while playing, so a pause
				// ends the loop; refreshPlaybackUi starts it again.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	// Receiver for the audio service
	private AudioServiceReceiver audioServiceReceiver;
	
	// Receiver for the audio cache service
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	// Receiver for the file downloader
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	
	// Listener for buttons
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Uses the preferred play mode read in onStart, so a tap plays either by streaming or
			// by downloading first, as the user chose.
			playWithMode(playerMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24853");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// pausePlayback ignores the tap unless the shown episode is the service's current
			// track.
			pausePlayback();
		}
	}
	
	/**
	 * Created once and reused by setControlsPlaying, which swaps them on the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Sets the download, cancel and delete items from the cache state of the shown item and asks
	 * for a menu rebuild only if any visibility really changed. Download needs a downloadable,
	 * uncached item whose cache status is idle; cancel needs it to be DOWNLOADING; delete needs it
	 * cached. The rebuild lets the framework call onPrepareOptionsMenu, which recomputes these
	 * items itself, also counting QUEUED for cancel and checking downloadsEnabled.
	 */
	private void updateCacheMenuItems()
	{
		// Enable/disable menu items based on cache status
		boolean menuChanged = false;
		if(audioCacheService != null && playlist != null)
		{
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Example: a downloadable item not yet cached gives true, so download or cancel can
			// show; once cached it gives false and only delete can show.
			boolean canBeInCache = (item != null && item.isDownloadable() && !audioCacheService.isCached(file));
			
			if(downloadItem != null)
			{
				boolean setVisible = canBeInCache && isIdleInCache(file);
				if(downloadItem.isVisible() != setVisible)
				{
					downloadItem.setVisible(setVisible);
					menuChanged = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean setVisible = canBeInCache && isDownloading(file);
				if(cancelDownloadItem.isVisible() != setVisible)
				{
					cancelDownloadItem.setVisible(setVisible);
					menuChanged = true;
				}
			}
			if(deleteItem != null)
			{
				boolean setVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
				if(deleteItem.isVisible() != setVisible)
				{
					deleteItem.setVisible(setVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			// With either the cache service or the playlist missing, all three cache actions are
			// hidden, since none of them could be answered.
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		// Rebuilding the menu only on a real change avoids a rebuild each time a progress
		// broadcast calls this method.
		if(menuChanged)
			supportInvalidateOptionsMenu();
	}
	
	private void updateGoToTrackItem()
	{
		if(goToTrackItem != null)
		{
			boolean visible = goToTrackItem.isVisible();
			// Visible when a track is shown, this playlist is the one loaded in the service and
			// the playlist's current index differs from the shown track, e.g. showing 3 while the
			// service plays 5.
			boolean setVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
			if(visible != setVisible)
			{
				goToTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private boolean isPlaylistActive()
	{
		// Compares with isSamePlaylist rather than by reference, so a separate instance of the
		// same list still counts as active.
		return audioService != null && playlist != null  && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds the same playlist and its trackIndex equals the shown
		// one, whether the audio is playing, paused or stopped; callers check isPlaying or
		// isPaused separately.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	private boolean isOnCurrentTrack()
	{
		// Uses the playlist's own current index rather than the service's trackIndex.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Starts the service before binding so that playback can outlive the binding; if already bound
	 * no connection callback will come, so the UI is refreshed here instead.
	 */
	private void startServiceAndBind(Intent playIntent)
	{
		startService(playIntent);
		if(!audioServiceBound)
		{
			audioBindPending = true;
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}
	
	/**
	 * A textColor of -1 means take the text color of the toolbar theme; if no such theme attribute
	 * resolves (0), tintColor keeps its previous value. The icons are tinted with SRC_IN, which
	 * keeps each icon's shape and alpha but replaces its color.
	 */
	private void applyTextColor(int textColor)
	{
		if(textColor == -1) // Auto
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// The theme's text color is read through a context themed with the toolbar theme,
				// so it matches the toolbar rather than the activity theme.
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				tintColor = textColor;
			}
		}
		else
			tintColor = textColor;
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if(img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if(img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView txt;
		txt = (TextView) findViewById(R.id.time_current);
		if(txt != null)
			txt.setTextColor(tintColor);
		txt = (TextView) findViewById(R.id.status_text);
		if(txt != null)
			txt.setTextColor(tintColor);
		txt = (TextView) findViewById(R.id.time_total);
		if(txt != null)
			txt.setTextColor(tintColor);
		txt = (TextView) findViewById(R.id.track_text);
		if(txt != null)
			txt.setTextColor(tintColor);
		txt = (TextView) findViewById(R.id.date_text);
		if(txt != null)
			txt.setTextColor(tintColor);
	}

	@Override
    protected final void applyThemeColors(int headerColor, int textColor)
    {
    	// A header color of -1 leaves accentColor and both backgrounds untouched, while the text
    	// color is applied either way.
    	if(headerColor != -1) // Not undefined
    	{
    		accentColor = headerColor;
    		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	    	if(layout != null)
	    		layout.setBackgroundColor(accentColor);
	    	layout = (LinearLayout) findViewById(R.id.episode_header);
	    	if(layout != null)
	    		layout.setBackgroundColor(accentColor);
    	}
		applyTextColor(textColor);
    }

	@Override
    public final String[] getActivityClasses()
	{
        // Reads the class list from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Podcast24853_activity_title);
	} 

	@Override
	protected final  boolean shouldShowAds()
	{
		// Delegates to the shared adHelper, so every instance gets the same answer for the same
		// state.
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
   	    setContentView(R.layout.audio_episode_main);
	} 
	
	@Override
	public final void loadAds()
	{
		// Adds a banner to contentAdLayout after the base class has loaded its own ads.
		super.loadAds();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Item references are kept in fields so that later cache and track updates can change
        // their visibility without a menu argument.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is either forced to show as an action with its own icon or removed entirely,
		// depending on showShareItem.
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
        // Delegates to the base class's createOptionsMenu helper with the same inflater and menu,
        // and returns its result.
        return super.createOptionsMenu(inflater, menu);
    }	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	Intent intent;
    	// Cases that return true do their work in place; share and preferences break out of the
    	// switch with an intent ready for the startActivity call at the end.
    	switch (item.getItemId())
    	{
    		case R.id.download:
    		{
                // When the cache service is bound the download starts directly; otherwise a
                // DOWNLOAD intent with the URI and autoplay off starts the service, which then
                // runs the command itself.
                if(audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false); // Start download
                else
                {
					// Let the audio cache service handle the command once it is started
					intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
		        return true;
    		}
    		case R.id.cancel_download:
    		{
                // Cancelling needs the bound service; with none bound the item is consumed and
                // nothing happens.
                if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri()); // Cancel download
		        return true;
    		}
    		case R.id.delete:
    		{
                // Same split as download: a direct call when bound, otherwise a DELETE intent that
                // starts the cache service.
                if(audioCacheService != null)
					audioCacheService.deleteItem(getCurrentUri()); // Delete from cache
                else
                {
					// Let the audio cache service handle the command once it is started
					intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
		        return true;
    		}
    		case R.id.share:
    		{
    			// Builds "title (artist, album, date) uri", leaving out the empty parts; e.g.
    			// title "Ep 1", artist "A", album "B", no date gives "Ep 1 (A, B) " followed by
    			// the item URI.
    			String songTitle = "";
    			// Get current item text and format string
    			String title = this.getTitle().toString();
    			// The activity title is used only when there is no playlist; with a playlist but
    			// no item at trackIndex, songTitle stays empty.
    			if(playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(trackIndex);
    				if(audioItem != null)
    				{
    					songTitle = audioItem.title;
    					String artist = audioItem.artist;
    					String album = audioItem.album;
    					String date = audioItem.date;
    					boolean showArtist = (artist != null && artist.length() > 0);
    					boolean showAlbum = (album != null && album.length() > 0);
    					boolean showDate = (date != null && date.length() > 0);
    					if(showArtist || showAlbum || showDate)
    					{
    						songTitle += " (";
    						if(showArtist)
    						{
    							songTitle += artist;
    							if(showAlbum)
    							{
    								songTitle += ", " + album;
    							}
        						if(showDate)
        						{
        							// The date is shown only if DateParser can read it, formatted
        							// as an abbreviated date for the device locale.
        							Date d = DateParser.parse(date);
        							if(d != null)
        								songTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
    						}
    						else if(showAlbum)
    						{
    							songTitle += album;
        						if(showDate)
        						{
        							Date d = DateParser.parse(date);
        							if(d != null)
        								songTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
    						}
    						else if(showDate) // Date without artist or album
    						{
    							Date d = DateParser.parse(date);
    							if(d != null)
    								songTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    						}
    						songTitle += ") " + audioItem.uri;
    					}
    					else
    						songTitle += " " + audioItem.uri; // Add link to item
    				}
    			}
    			else
    				songTitle = title; // Activity title
    			intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			// The text is wrapped in the listening_to string resource with songTitle as its
    			// argument and sent as a plain-text ACTION_SEND by the startActivity call after
    			// the switch.
    			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, songTitle));
    			break;
    		}
    		case R.id.goto_current_track:
    		{
                // Jumps to the playlist's current index; -1 means nothing is current and a toast
                // says so instead.
                if(playlist != null)
                {
                	int current = playlist.getCurrentIndex();
                	if(current != -1)
                		showTrack(current);
                	else
        		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        return true;
    		}
    		case R.id.rewind:
    		{
    			// Rewinding only acts when this playlist is loaded in the service; it seeks to 0
    			// and saves 0 as progress for the playlist's current item, which need not be the
    			// shown one.
    			if(isPlaylistActive())
    			{
    				audioService.seekTo(0);
    				if(audioCacheService != null && playlist != null)
    				{
    					AudioItem audioItem = playlist.getCurrentItem();
    					if(audioItem != null)
    						audioCacheService.setProgress(audioItem.uri, 0);
    				}
	                if(getSeekBar() != null)
	                {
	                	// The bar and time are reset only when the shown track is the service's
	                	// track, so rewinding another track leaves this bar alone.
	                	if(isCurrentTrackPlaying())
	                	{
	                		seekBar.setProgress(0);
	                		setCurrentTimeText("0:00");
	                	}
	                }
    			}
		        return true;
    		}
    		case R.id.stop:
    		{
    			// Stop is sent to the service as a STOP intent rather than called directly, and
    			// only when this playlist is active.
    			if(isPlaylistActive())
    			{
    				startService(new Intent(
    					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
    					this.getApplicationContext(), AudioService.class));
    			}
    			return true;
    		}
    		case R.id.preferences:
    		{
				intent = new Intent(this, PodcastPreferences.class);
    			break;
    		}
    		default:
		       	return super.onOptionsItemSelected(item);
    	}
        startActivity(intent);
        return true;
    }
	
    /**
     * Adds the item only if its id is not already in the menu, so building the menu again never
     * duplicates an entry; all items go into group 0 with order 0.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textResourceId)
    {
    	if(menu.findItem(id) == null)
    		menu.add(0, id, 0, textResourceId);
    }
    
    /**
     * False when the cache service is unbound, so callers then treat the file as neither queued
     * nor downloading.
     */
    private boolean isQueuedOrDownloading(String path)
    {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(path);
        return (status == CacheItem.CacheStatus.QUEUED
        		|| status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED item gives false here.
     */
    private boolean isDownloading(String path)
    {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(path);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }
    
    /**
     * getCurrentUri returns an empty string when no item is shown, so rejecting empty and null
     * input keeps a broadcast without a file from matching a missing track.
     */
    private boolean isCurrentFile(String from)
    {
        if(from == null || from.length() == 0)
        	return false;
    	return (from.equals(getCurrentUri()));
    }

    /**
     * NONE stands in for an unbound cache service, so callers can compare statuses without a null
     * check.
     */
    private CacheItem.CacheStatus getCacheStatus(String path)
    {
        if(audioCacheService != null)
            return audioCacheService.getStatus(path);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * The cache status wins whenever it is not NONE; e.g. for a Playing state with cache status
     * STREAMING the result is STREAMING, and with NONE it is the given PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus actualStatus)
    {
    	// If no status is found in cache, use the actual status instead
        CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        if(status != CacheItem.CacheStatus.NONE)
        	return status;
        return actualStatus;
    }
    
    /**
     * Idle means any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, e.g. NONE,
     * CANCELLED or ERROR; false when the cache service is unbound, so no download is offered then.
     */
    private boolean isIdleInCache(String path)
    {
		if(audioCacheService == null)
		    return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(path);
		return (status != CacheItem.CacheStatus.QUEUED
        		&& status != CacheItem.CacheStatus.DOWNLOADING
        		&& status != CacheItem.CacheStatus.DOWNLOADED
        		&& status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Every URI comparison in the receivers and every cache call goes through this; the empty
     * fallback covers a missing playlist, an index of -1 or an out-of-range index that getItem
     * answers with null.
     */
    private String getCurrentUri()
    {
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
    }
    
	/**
	 * Looked up lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
        	if(seekBar == null)
        		seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
	}
    
	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break out of the switch (11
	 * once a request is made, 14 and 15) reach the play analytics event after it; the others
	 * return true without logging.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 11: // Download and play
                if(playlist != null)
                {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
	                	// Each pending intent gets a fresh request code from RequestCodes, so
	                	// pending intents made for different tracks stay distinct.
	                	int code = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast24853.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
		                if(audioCacheService != null)
		                {
							// startDownloadWithAutoplay receives the same URI and pending intent
							// that the start-intent path below puts into its extras.
							audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
							break;
		                }
						// Let the audio cache service handle the command once it is started
						Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						// Intent to start playback once the download is done
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
						break;
					}
                }
                // Reached when there is no playlist or no item at trackIndex; the item is consumed
                // without any request.
                return true;
            case 12: // Download - No autoplay
                if(audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false); // Start download
                else
                {
					// Let the audio cache service handle the command once it is started
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
                return true;
            case 13: // Cancel download
                if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case 14: // Play streaming
                // Streams whatever the play-mode preference says.
                playWithMode(PlayMode.STREAM);
                break;
            case 15: // Play
           		playWithMode(playerMode);
            	break;
            case 16: // Pause
            	// Pausing acts only when the shown episode is the service's track, matching when
            	// the Pause item is offered.
            	if(isCurrentTrackPlaying())
            		pausePlayback();
    			return true;
            case 17: // Stop
            	if(isPlaylistActive())
            		startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            	return true;
            case 18: // Rewind
            	if(isPlaylistActive())
            	{
    				// Same steps as the Rewind action in onOptionsItemSelected: seek to 0, store 0
    				// for the playlist's current item, and reset the bar only for the service's
    				// track.
    				audioService.seekTo(0);
    				if(audioCacheService != null && playlist != null)
    				{
    					AudioItem audioItem = playlist.getCurrentItem();
    					if(audioItem != null)
    						audioCacheService.setProgress(audioItem.uri, 0);
    				}
	                if(getSeekBar() != null)
	                {
	                	if(isCurrentTrackPlaying())
	                	{
	                		seekBar.setProgress(0);
	                		setCurrentTimeText("0:00");
	                	}
	                }
            	}
            	return true;
            case 19: // Delete from cache
            	// Delete takes the same two paths as download: a direct call when bound, otherwise
            	// a DELETE start intent.
            	if(audioCacheService != null)
            		audioCacheService.deleteItem(getCurrentUri());
            	else
            	{
					// Let the audio cache service handle the command once it is started
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(intent);
            	}
            	return true;
            default:
            	return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24853");
        return true;
    }

	@Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null)
            return;
        // The header is always set, but items are only added when both the cache service and the
        // playlist are available; otherwise the menu shows just the header plus whatever the base
        // class added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null)
        {
            String file = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Splits the menu into an uncached branch offering download, cancel and stream, and a
            // cached branch offering plain play.
            boolean canBeInCache = (item != null && item.isDownloadable() && !audioCacheService.isCached(file));
            if(canBeInCache) // Can be in cache?
            {
                // Download items need downloadsEnabled and an idle cache status, so an item that
                // is queued, downloading, downloaded or playing gets none.
                if(downloadsEnabled && isIdleInCache(getCurrentUri()))
                {
                	addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                	addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                // Unlike the options menu item set by updateCacheMenuItems, a queued download can
                // be cancelled from here too.
                if(isQueuedOrDownloading(getCurrentUri())) // Check if downloading or queued
                	addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                
                // Offer streaming only when the file is not already streaming, downloading, downloaded or playing
                boolean canStream = false;
                if(audioCacheService != null)
                {
                	CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                	// Streaming is offered unless the file is already streaming, downloading,
                	// downloaded, playing or paused in the cache.
                	canStream = status != CacheItem.CacheStatus.STREAMING
                			&& status != CacheItem.CacheStatus.DOWNLOADING
                			&& status != CacheItem.CacheStatus.DOWNLOADED
                			&& status != CacheItem.CacheStatus.PLAYING
                			&& status != CacheItem.CacheStatus.PAUSED;
                }
                if(canStream)
                	addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                // isCurrentTrackPlaying returns false when audioService is null, so the
                // audioService calls after it only run while the service is bound.
                if(isCurrentTrackPlaying() && audioService.isPlaying()) // Pause only if current is playing
                	addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) // Stop only if current is playing or paused
                	addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else // Current is on cache
            {
                // Play is offered when no service is bound or this track is not actively playing,
                // which includes a paused track.
                if(audioService == null || !(isCurrentTrackPlaying() && audioService.isPlaying())) // Show "Play" option only if not already playing
                	addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if(isCurrentTrackPlaying() && audioService.isPlaying()) // Pause only if current is playing
                	addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) // Stop only if current is playing or paused
                	addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind only makes sense once the bar has moved past the start.
            if(seekBar != null && seekBar.getProgress() > 0)
            	addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            // The cache service is non-null here because of the check that opens this block.
            if(audioCacheService.isCached(getCurrentUri()))
            	addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputes the go-to-track item from the service's playlist: visible only when it is
		// this playlist, something is current (not -1) and that index differs from the shown
		// track.
		if(goToTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				goToTrackItem.setVisible(active && current != -1 && current != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}
		// The cache actions need downloads enabled as well as a bound cache service and a
		// playlist; with any of them missing all three are hidden.
		if(downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canBeInCache = (item != null && item.isDownloadable() && !audioCacheService.isCached(file));
			if(downloadItem != null)
				downloadItem.setVisible(canBeInCache && isIdleInCache(file));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canBeInCache && isQueuedOrDownloading(file));
			if(deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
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
	
	/**
	 * The parameter shadows the playerMode field, so the context menu's stream command can force
	 * STREAM without changing the preference. Local files and assets play straight away; a
	 * downloadable item that is not a live stream plays from the cache if cached, otherwise it
	 * streams or is downloaded first depending on the mode.
	 */
	private void playWithMode(PlayMode playerMode)
	{
		// Leaves quietly when there is no playlist or trackIndex is out of range for it.
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if(audioService != null)
		{
			// Hands this playlist to the service before the PLAY intent, so the TRACK_INDEX in the
			// intent refers to this list; player type 2 matches the value the intents carry and
			// the state receiver filters on.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
			return;
		if(item.isLocalFile() || item.isAsset()) // Play directly
		{
	    	Intent playIntent = new Intent(
	    		"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
				this.getApplicationContext(), AudioService.class);
	    	playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	        
	        // Save seek position
            int seekTo = getSeekPosition();
	        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
	        if(audioCacheService != null)
	        	audioCacheService.setProgress(item.uri, seekTo); // Set last seek position
	        
            // The status text is set right away, before the service reports anything; later state
            // broadcasts replace it.
            updateStatusText(CacheItem.CacheStatus.PLAYING);

        	startServiceAndBind(playIntent);
		}
		else if(!item.isLiveStream() && item.isDownloadable())
		{
			 if(audioCacheService != null)
		        {
				 	if(audioCacheService.isCached(item.uri)) // Exist in cache already?
					{
					    Intent playIntent = new Intent(
					    		"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
								this.getApplicationContext(), AudioService.class);
					    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					    
					    // Save seek position
		                int seekTo = getSeekPosition();
					    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
		                audioCacheService.setProgress(item.uri, seekTo); // Set last seek position
		                
		                // Update status depending on stream status of audio service
		                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
		                		&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					    startServiceAndBind(playIntent);
					    return;
					}
					else // Does not exist in cache
					{
						if(playerMode == PlayMode.STREAM) // Stream mode - Play from URL
						{
						    Intent playIntent = new Intent(
						    		"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
									this.getApplicationContext(), AudioService.class);
						    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						    
						    // Save seek position
			                int seekTo = getSeekPosition();
						    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
			                audioCacheService.setProgress(item.uri, seekTo); // Set last seek position
			                
			                // Update status depending on stream status of audio service
			                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
			                		&& audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						    startServiceAndBind(playIntent);
						    return;
						}
						// Download mode - Download first before playing
						if(isIdleInCache(item.uri))
		                {
							String url = item.uri;
							if(url != null && url.length() > 0)
		                    {
		           			 	// Downloading needs external storage; without it a toast explains,
		           			 	// and nothing is queued.
		           			 	if(StorageUtils.isExternalStorageAvailable())
		           			 	{
					                // The bar position is saved before the download starts, so the
					                // playback started by autoplay can begin there.
					                audioCacheService.setProgress(item.uri, getSeekPosition()); // Set last seek position
		           			 		// startDownload returns false when the download cannot be
		           			 		// started, which is reported by a toast.
		           			 		if(!audioCacheService.startDownload(url, true)) // Download with autoplay enabled
		                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		           			 		return;
		           			 	}
		           			 	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		                    }
		                    return;
		                }
					}
		        }
		        else
		        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends the PAUSE request only when the shown episode is the service's track, and marks the
	 * cached item PAUSED first.
	 */
	private void pausePlayback()
	{
    	// Check player service and track current state
		if(audioService != null && playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist())
        		&& audioService.trackIndex == trackIndex)
        {
			// Change status to paused before actually pausing
	        if(audioCacheService != null)
	            audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

        	// Pausing goes through a PAUSE intent to the service rather than a direct call on the
        	// bound instance.
        	Intent intent = new Intent(
        		"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
        		this.getApplicationContext(), AudioService.class);
        		startService(intent);
        }
	}
	
	/**
	 * With play true the pause button shows, the play button is removed from the layout (GONE) and
	 * the buttons container acts as a pause button; with false the reverse.
	 */
	private void setControlsPlaying(boolean play)
	{
		// Update button views (play and pause)
        	if(playButton == null)
        		playButton = (ImageButton)findViewById(R.id.play);
        	if(pauseButton == null)
        		pauseButton = (ImageButton)findViewById(R.id.pause);
        	if(buttonsView == null)
        		buttonsView = findViewById(R.id.buttons);
        // The container's listener is swapped so that a tap on it always does the opposite of the
        // current state.
        if(buttonsView != null)
        	buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
		if(playButton != null)
	        playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
        	pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
	}
	
	private void setCurrentTimeText(String timeText)
	{
        	if(timeCurrentView == null)
        		timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
        	timeCurrentView.setText(timeText);
	}
	
	private void setTotalTimeText(String timeText)
	{
			if(timeTotalView == null)
        		timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null)
        	timeTotalView.setText(timeText);
	}
	
	private void setStatusText(String statusText)
	{
        	// Update status text
        	if(statusTextView == null)
        		statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        	statusTextView.setText(statusText);
	}
	
	/**
	 * STOPPED and READY clear the status text; every other status shows its own label from
	 * getLabel.
	 */
	private void updateStatusText(CacheItem.CacheStatus status)
	{
        	if(statusTextView == null)
        		statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
        	// Stopped and ready states show no status text
        	if(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
        		statusTextView.setText(status.getLabel(this));
        	else
        		statusTextView.setText("");
        }
	}
	
	/**
	 * Does nothing when the cache service is unbound, leaving the previous status text.
	 */
	private void refreshCacheStatus(String uri)
	{
        if(audioCacheService != null)
        	updateStatusText(audioCacheService.getStatus(uri));
	}
	
	/**
	 * A saved progress of 0 or less resets the bar and time to the start.
	 */
	private void restoreCacheProgress(String uri)
	{
		// Restore the position saved in the cache
        if(audioCacheService != null)
        {
        	// Example: a saved progress of 90000 sets the bar to 90000 and shows
        	// TimeFormatter.format(90000); when the seek bar cannot be found nothing changes.
        	int cacheProgress = audioCacheService.getProgress(uri);
        	if(cacheProgress > 0)
        	{
	        	if(getSeekBar() != null)
	        	{
	        		seekBar.setProgress(cacheProgress);
	        		setCurrentTimeText(TimeFormatter.format(cacheProgress));
	        	}
        	}
        	else
        	{
	        	resetProgress();
        	}
        }
	}
	
    /**
     * The time text is reset even when the seek bar cannot be found.
     */
    private void resetProgress()
    {
        	if(seekBar == null)
        		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
    	    seekBar.setProgress(0);
	    setCurrentTimeText("0:00");
    }
	
	/**
	 * Shows the item at index and makes it the current track; an index for which getItem returns
	 * null, or a missing playlist, returns before trackIndex changes. After filling in the texts
	 * it refreshes cache status, progress, menus and playback controls for the new track.
	 */
	private void showTrack(int index)
	{
		if(playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if(item == null)
			return;
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable date becomes a relative span such as minutes, hours or days ago, at minute
		// resolution and abbreviated; an unparsable date is shown as the raw string.
		if(item.date != null && item.date.length() > 0)
		{
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if(date != null)
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = item.date;
		}
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(titleView != null)
			titleView.setText(title);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null)
		{
			// The position is one-based, e.g. trackIndex 4 in a 10-item playlist is passed to
			// x_of_y as 5 and 10.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if(trackView != null)
			trackView.setVisibility(View.GONE);
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if(dateText != null && dateText.length() > 0)
		{
			if(dateView != null)
			{
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if(dateView != null)
			dateView.setVisibility(View.GONE);
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description string; an empty one is shown as is.
		if(descriptionView != null)
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		if("".length() > 0)
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if(artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if(artistView != null)
			{
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if(artistLine != null)
				artistLine.setVisibility(View.GONE);
			if(artistView != null)
				artistView.setVisibility(View.GONE);
		}
		// The download progress bar stays visible only while this item is DOWNLOADING, so
		// switching tracks hides a bar left by another download.
		refreshCacheStatus(item.uri);
		if(getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		// Item durations are in seconds while the bar works in milliseconds, e.g. 125 gives a
		// maximum of 125000; a duration of 0 or less leaves both the total text and the maximum as
		// they were.
		if(item.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if(getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// The cached position is applied only if it is positive, and a track with no saved position
		// resets the bar to the start.
		restoreCacheProgress(item.uri);
		// These run after trackIndex has been updated, since each of them reads it.
		updateGoToTrackItem();
		updateCacheMenuItems();
		updatePlaybackStatus();
		// The analytics category includes the activity name found for playlistId, and the label is
		// the track title.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, playlistId) + ")", "Show Track", title);
	}
	
	/**
	 * Reads the service's state directly and applies it the same way AudioServiceReceiver applies
	 * a STATE_CHANGED broadcast; it returns at once when the service is not bound.
	 */
	private void updatePlaybackStatus()
	{
		if(audioService == null)
			return;
		setControlsPlaying(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status;
		if(state == AudioService.PlaybackState.Playing)
		{
			// Playing also refreshes the bar and restarts the one-second progress loop through
			// refreshPlaybackUi.
			refreshPlaybackUi();
			stopTimeBlink();
			status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
		}
		else if(state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();
			status = CacheItem.CacheStatus.PAUSED;
		}
		else if(state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopTimeBlink();
			status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
		}
		else
		{
			// Preparing shows buffering only for a downloadable item that is not cached; Preparing
			// and any other state return without setting a cache status.
			if(state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					// Show buffering only for items that are not in the cache
					if(item != null && item.isDownloadable()
							&& (audioCacheService == null || !audioCacheService.isCached(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
			return;
		}
		updateStatusText(status);
	}
	
	/**
	 * Finds the seek bar anew on every call and gives up if it is missing or no service is bound.
	 * For the service's own prepared track it shows the service's duration and position; otherwise
	 * it shows the progress saved in the cache. A new seek listener is installed each time, and
	 * the buttons show as playing only when the service is playing this track.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null)
			return;
		boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if(audioService.isPrepared() && isCurrent)
		{
			// The service's duration replaces the maximum of duration seconds times 1000 that
			// showTrack set.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			String positionText;
			if(position > 0)
			{
				seekBar.setProgress(position);
				positionText = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				positionText = "0:00";
			}
			setCurrentTimeText(positionText);
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
			// Starts the one-second progress loop only while playing.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			AudioItem item;
			if(playlist != null)
				item = playlist.getItem(trackIndex);
			else
				item = null;
			// Without the cache service or an item the bar goes to 0 and the time text is left as
			// it was.
			if(audioCacheService != null && item != null)
			{
				int progress = audioCacheService.getProgress(item.uri);
				String positionText;
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					positionText = TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
			}
			else
				seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only drags by the user are handled, so progress set by code does not feed back
				// into a seek.
				if(fromUser && audioService != null)
				{
					// Seeks the service only when this is its track; for any other track the new
					// position is just saved as cache progress, and getSeekPosition later passes
					// it on when playback starts.
					if(isCurrentTrackPlaying())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
					if(audioCacheService != null)
						audioCacheService.setProgress(getCurrentUri(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		setControlsPlaying(audioService.isPlaying() && isCurrent);
	}

	@Override
	public void onStart()
	{
		// Order: playlist and track first, then the play mode, the two service binds, the
		// receivers, and finally a UI refresh that does nothing until the audio service is
		// connected.
		super.onStart();
		
		// A playlist kept from an earlier start is kept; only a missing one is fetched from
		// Podcast24853_PlaylistManager.
		if(playlist == null)
			playlist = Podcast24853_PlaylistManager.getCurrentPlaylist();
		
		if(playlist != null)
		{
			// An index kept from before the stop or restored from saved state takes priority over
			// the launching intent's TRACK_INDEX.
			if(this.trackIndex != -1)
				showTrack(trackIndex);
			else
			{
		        Intent intent = getIntent();
		        int trackIndex;
		        if(intent != null)
		       	{
		        	trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		if(trackIndex != -1)
		    			showTrack(trackIndex);
		       	}            
			}
		}
		// Re-read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playerMode = PodcastPreferences.getPlayMode(this);

       	if(!audioServiceBound && !audioBindPending) // Bind to the audio service if not already bound
        {
        	audioBindPending = true;
            // Bound with a START action and the player type but not started here; the service is
            // started only when playback is requested through startServiceAndBind.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
       	if(!cacheBound && !cacheBindPending) // Bind to the audio cache service if not already bound
        {
        	cacheBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
        	// The cache service is bound with BIND_IMPORTANT, which raises its priority while this
        	// activity is bound.
        	startService(intent); // Keep the service running after unbinding
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if(cacheBound)
        {
        	// When the cache service is still bound from before, both cache files are reloaded
        	// here, since its connection callback, where they are normally loaded, will not run
        	// again.
        	if(audioCacheService != null)
        	{
            	audioCacheService.loadAndMerge("audio_cache.dat");
            	audioCacheService.loadCache("Podcast24853_cache.dat");
        	}
        }
        // Register audio service receiver
        if(audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null, and onStop
            // clears the fields, so each is registered once per start.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
        	    broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register file download receiver
        if(fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
        	    broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        // Register audio cache receiver
        if(audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
        	    broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // If the audio service is not yet connected this returns at once; onServiceConnected calls
        // it again.
        refreshPlaybackUi();
	}
	
	
    // Connect to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's serviceRef; if that gives null the connection
            // is ignored and the audio service is not marked bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if(audioService == null)
            	return;
            audioServiceBound = true;
       		refreshPlaybackUi();
	        // Activity created with a playlist
            if(playlist != null)
            {
    	        Playlist oldPlaylist = audioService.getPlaylist(); // Get old playlist from audio service
    	        // An empty or missing playlist in the service is replaced by this one, tagged with
    	        // player type 2.
    	        if(oldPlaylist == null || oldPlaylist.size() == 0) // Playlist not set before?
    		    {
    	        	audioService.setPlaylist(playlist);
    	        	audioService.playerType = 2;
    		    }
    	        else
				{
    	        	// For the same playlist the service's instance is adopted, so that this
    	        	// activity and the service read the same current index and state.
    	        	if(playlist.isSamePlaylist(oldPlaylist)) // Same playlist as in the audio service
			        	playlist = oldPlaylist;
    	        	else
    	        	{
    	        		// Replace the playlist only if the service is not busy with the old one
    	        		AudioService.PlaybackState oldState = oldPlaylist.playbackState;
						// A different playlist is only replaced when the service's old one is not
						// preparing, playing or paused, so opening another podcast does not
						// interrupt audio in progress.
						if(!(oldState == AudioService.PlaybackState.Preparing || oldState == AudioService.PlaybackState.Playing || oldState == AudioService.PlaybackState.Paused))
						{
		    	        	audioService.setPlaylist(playlist);
		    	        	audioService.playerType = 2;
						}
    	        	}
				}
    	        // The menu is rebuilt so onPrepareOptionsMenu can recompute the go-to-track item
    	        // against the service's playlist.
    	        supportInvalidateOptionsMenu();
    	        
    	    	// Blink the time when the current track is paused
    			if(audioService != null)
    			{
	    			// The time blinks only when the shown track is the playlist's current one and
	    			// the service is paused on that same item.
	    			if(playlist.getCurrentIndex() == trackIndex)
	    			{
	    				if(audioService.state == AudioService.PlaybackState.Paused)
	    				{
	      					AudioItem currentItem = playlist.getCurrentItem();
	      					if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
	        			       startTimeBlink();
	    				}
	    			}
    			}
            }
            else // No playlist (e.g. activity recreated by the system)
            {
                // Take over the playlist from the audio service if it belongs to this activity
                Playlist serviceList = audioService.getPlaylist();
                // Without a playlist the service's list is taken over only if it is non-empty,
                // uses player type 2 and names this activity, either by exact class name or by
                // containing its ownerName; the service's current track is then shown.
                if(serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
                {
                	String currentClass = Podcast24853_Episode.this.getClass().getName();
                	if(currentClass.equals(serviceList.activityClassName) || currentClass.contains(serviceList.ownerName))
        			{
    					playlist = serviceList;
    			        showTrack(playlist.getCurrentIndex());
        			}
                }
            }
        }

    	@Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every helper treat the service as unavailable until the
            // next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };
	
    // Connect to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheBound is set even if serviceRef gives null, so onStart will not bind again
            // until onStop resets it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if(audioCacheService != null)
            {
            	// The shared audio_cache.dat is merged in before the Podcast24853_cache.dat file
            	// is loaded.
            	audioCacheService.loadAndMerge("audio_cache.dat");
            	audioCacheService.loadCache("Podcast24853_cache.dat");
		    	if(playlist != null)
		    	{
					AudioItem item = playlist.getItem(trackIndex);
			        if(item != null)
			        {
			        	refreshCacheStatus(item.uri);
			        	// Restore the cached position unless this track is the one being played
			        	boolean isPlayingTrack = audioService != null
			        			&& playlist.isSamePlaylist(audioService.getPlaylist())
			        			&& audioService.trackIndex == trackIndex;
	            	    // The saved cache position is restored only when this track is not the
	            	    // service's; for the service's track refreshPlaybackUi shows the live
	            	    // position instead.
	            	    if(!isPlayingTrack)
					       	restoreCacheProgress(item.uri);
			        }
			        // Called only when a playlist exists; otherwise the cache menu items are left
			        // as they are.
			        updateCacheMenuItems();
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

    
    //
    // Receiver for broadcasts from the audio service
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // States from another player type, or for an item other than the shown current track,
            // reset this screen to stopped, so the episode never shows another track as playing.
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
    	        String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
    	        int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Only handle states of this player and the current item
                if(playerType != 2 || !(playlist != null && item != null
                		&& playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())))
                {
                	resetProgress(); // Reset seekbar and progress
               		setControlsPlaying(false); // Set buttons to stopped state
                	stopTimeBlink();
                	return;
                }
                // stateText must be the exact name of a PlaybackState constant; valueOf throws for
                // anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				setControlsPlaying(state == AudioService.PlaybackState.Playing);

                CacheItem.CacheStatus status;
                // The handling matches updatePlaybackStatus: Playing refreshes the bar and stops
                // blinking, Paused blinks the time, Stopped resets the bar, and Preparing only
                // shows buffering for uncached items.
                if(state == AudioService.PlaybackState.Playing)
                {
                	refreshPlaybackUi();
	                stopTimeBlink();
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                }
                else if(state == AudioService.PlaybackState.Paused)
                {
	                startTimeBlink(); // Blink current track time
    				status = CacheItem.CacheStatus.PAUSED;
                }
                else if(state == AudioService.PlaybackState.Stopped)
                {
	            	resetProgress(); // Reset seekbar and progress
		        	stopTimeBlink();
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                }
                else
                {
    				if(state == AudioService.PlaybackState.Preparing)
    				{
    	                stopTimeBlink();
    					
    					if(playlist != null)
    					{
    						AudioItem trackItem = playlist.getItem(trackIndex);
    						// Show buffering only for items that are not in the cache
    						if(trackItem != null && trackItem.isDownloadable()
    								&& (audioCacheService == null || !audioCacheService.isCached(trackItem.uri)))
        						setStatusText(getString(R.string.buffering));
    					}
    				}
                	return;
                }
				updateStatusText(status);
                // A track that starts playing may change the playlist's current index, so the
                // go-to-track item is re-evaluated.
                if(state == AudioService.PlaybackState.Playing)
                        Podcast24853_Episode.this.updateGoToTrackItem();
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
    	        String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
    	        // Positions for other files are ignored; for the shown file the bar, the time and
    	        // the cache's saved progress all take the new position.
    	        if(isCurrentFile(file))
    	        {
	                int seekPosition =  intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	                if(getSeekBar() != null)
	                {
	                	seekBar.setProgress(seekPosition);
	                	setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
	                if(audioCacheService != null)
	                	audioCacheService.setProgress(file, seekPosition); // Save latest seek position
    	        }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Not handled
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
            	// The service has moved to another track; the screen follows only when this
            	// playlist is the active one and the index differs from the one shown.
            	int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
            	if(isPlaylistActive() && trackIndex != Podcast24853_Episode.this.trackIndex) // Current track changed?
            		showTrack(trackIndex);
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the audio service is bound, and the message
                // covers whichever track the service had.
                if(audioService == null)
                    return;
    			updateStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }
    
    //
    // Receiver for broadcasts from the audio cache service
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The filter registered in onStart does not list LOADED, so this branch runs only if
            // the receiver is registered elsewhere with that action.
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
            	// Check if the loaded cache file is one used by this activity
            	String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
            	// A cache load refreshes the menu only for one of the two files this activity
            	// loads.
            	if(filename != null
            			&& (filename.equals("audio_cache.dat")
            					|| filename.equals("Podcast24853_cache.dat")))
                {
    		       	updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
            	{
                    updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            	// Finished downloads and items already in the cache are handled alike, and only
            	// for the shown URI.
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
            		hideDownloadProgress();
            		
            		// Update menu items here
        	        updateCacheMenuItems();
 
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

        	        // Save the downloaded status together with the current play position
        	        if(audioCacheService != null)
						if (playlist != null)
						{
							// When there is no audio service on this track, only the DOWNLOADED status is
							// stored, and the saved position is left as it was.
							int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							// With the service on this track the live position is stored together
							// with DOWNLOADED, so after switching to the local file playback can
							// resume from there.
							if(position != -1)
								audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
    		        // The deletion notice is temporary: after 4500 ms the status goes back to
    		        // playing, paused or the cache status, in that order of priority.
    		        setStatusText(context.getString(R.string.status_deleted));
                	if(uiHandler != null)
                	{
               			uiHandler.postDelayed(new Runnable() // Restore status message after 4.5 seconds
          				{
          					@Override
          					public void run()
          					{
          						// If something is playing, set status message to playing
          						if(audioService != null)
          						{
              						// Uses the service's whole playback state, not only this
              						// track's, when choosing playing or paused.
              						if(audioService.isPlaying())
		        		            	updateStatusText(CacheItem.CacheStatus.PLAYING);
              						else if(audioService.isPaused())
		        		            	updateStatusText(CacheItem.CacheStatus.PAUSED);
	        		            	else if(audioCacheService != null)
	        		            		updateStatusText(audioCacheService.getStatus(getCurrentUri()));
          						}
          						else if(audioCacheService != null)
	        		        	    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
		        		        
		        		        // Update cache menu options in case there is change to the status
		        		        updateCacheMenuItems();
          					}
          				}, 4500L);
                	}
                	// A toast confirms the deletion as well as the temporary status text.
                	Toast.makeText(Podcast24853_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
        	        
        	        // Update cache menu options in case there is change to the status
		       		updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
            		String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
		       		// An error message from the service is shown with the error_message format;
		       		// without one the generic ERROR label is shown.
		       		if(error != null && error.length() > 0)
			        	setStatusText(context.getString(R.string.error_message, error));
            		else	
    					updateStatusText(CacheItem.CacheStatus.ERROR);
        	        
        	        // Update cache menu options in case there is change to the status
		       		updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
            	String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
            	if(file != null && file.length() > 0 && file.equals(getCurrentUri()))
            	{
            		// Change UI according to the new status of the current file
            		String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
            		if(statusString != null)
            		{
	            		// statusString must name a CacheStatus constant; valueOf throws for
	            		// anything else.
	            		CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
	    				updateStatusText(status);
	    				
	        	        // Update cache menu options in case there is change to the status
			       		updateCacheMenuItems();
            		}
            	}
            }
        }
    }
    

    //
    // Receiver for broadcasts from the file downloader
    //
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
		            // PROGRESS_BYTES and TOTAL_BYTES both default to 0 when absent.
		            long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
		            long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
	    	        
	    	        // A known total shows "x of y" text and a progress bar; a total of 0 means the
	    	        // size is unknown, so only the byte count is shown and the bar is left as it
	    	        // was.
	    	        if(total > 0L)
	    	        {
	    	            setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
	    	            
	    	    		// Show progress bar while the download is not complete
	    	            int progressUnits = TimeFormatter.toProgressUnits(progress);
	    	            int totalUnits = TimeFormatter.toProgressUnits(total);
	    	            if(downloadProgressBar == null)
	    	            	downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
	    	            if(downloadProgressBar != null)
	    	            {
		    	            downloadProgressBar.setMax(totalUnits);
	    	            	downloadProgressBar.setProgress(progressUnits);
	    	            	// The bar hides itself once the progress reaches the total.
	    	            	downloadProgressBar.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
	    	            }
	    	        }
	    	        else
	    	            setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));

	    	        // Update download status on Action Bar
		       		updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
					// A cancelled download shows CANCELLED and hides the bar, and the menu offers
					// download again.
					updateStatusText(CacheItem.CacheStatus.CANCELLED);

		        	hideDownloadProgress();
	    	        
	    	        // Update download status on Action Bar
		       		updateCacheMenuItems();
            	}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
            	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
            	if(fromUri != null && fromUri.length() > 0
            			&& fromUri.equals(getCurrentUri()))
            	{
		            // Download errors follow the cache receiver's error format, and the progress
		            // bar is hidden.
		            String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
		       		if(error != null && error.length() > 0)
			        	setStatusText(context.getString(R.string.error_message, error));
		       		else
		       			updateStatusText(CacheItem.CacheStatus.ERROR);
		        	hideDownloadProgress();
	    	        
	    	        // Update download status on Action Bar
		       		updateCacheMenuItems();
            	}
            }
        }
    }
    
    /**
     * Looks the bar up lazily, and does nothing if the layout has no download_progress view.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgressBar == null)
        	downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgressBar != null)
        	downloadProgressBar.setVisibility(View.GONE);
    }

	@Override
	public void onPause() { super.onPause(); }

	@Override
	public void onResume() { super.onResume(); }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
		
	/**
	 * Reuses this activity for a new episode: the manager's current playlist replaces the old one
	 * if there is one, and a TRACK_INDEX of -1 keeps the shown track.
	 */
	@Override
    public void onNewIntent (Intent intent)
    {
        if(intent != null)
        {
        	// Stored so that a later onStart reading getIntent sees the new intent.
        	setIntent(intent);
        	Playlist intentList = Podcast24853_PlaylistManager.getCurrentPlaylist();
        	if(intentList != null) // Global list
        		playlist = intentList;
	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if(trackIndex != -1)
				showTrack(trackIndex);
        }
    }
    
	@Override
    public void onDestroy()
    {
        // Stops the blink timer before the base class tears the activity down.
        titleBlinker.stop();
        super.onDestroy();
    }
    
	@Override
    public void onStop()
    {    	
    	// The cache list is saved with the current service reference before unbinding clears it.
    	super.onStop();
    	// Save the cache list before releasing the cache service
    	AudioCacheService.requestSaveCache(this, audioCacheService);
    	
    	if(audioServiceBound)
        {
   			// Each service is unbound only if its connection completed; the flags and references
   			// are reset so onStart binds again.
   			unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
    	if(cacheBound)
        {
   			unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
    	// Unregister receivers
        if(audioServiceReceiver != null)
        {
            // Unregistered and nulled so onStart will create and register fresh receivers.
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }            
        // Reset items
        statusTextView = null;
        // Cleared so getSeekBar and updateStatusText look the views up again after the next start.
        seekBar = null;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
		// Must be set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	    setActivityTitle(R.string.Podcast24853_activity_title);
    	
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
 	       	// The ViewStub is replaced by the episode_controls layout; if inflation gives nothing
 	       	// the stub is hidden instead.
 	       	stub.setLayoutResource(R.layout.episode_controls);
 	       	stub.setInflatedId(View.NO_ID);
 	       	if(stub.inflate() == null)
 	       		stub.setVisibility(View.GONE);
        }
    	// Register buttons to the controller
    	if(playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if(playButton != null)
    	{
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
    	}
    	if(pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if(pauseButton != null)
    	{
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
    	}
    	if(buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	if(buttonsView != null)
    		registerForContextMenu(buttonsView);
    	    	
        // Kept if already set; otherwise looked up for the Podcast24853 activity name.
        if(playlistId == -1)
	        playlistId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24853");    	

        if(savedInstanceState != null) // Retrieve last saved track index
        {
            // Bundle.getInt returns 0 for a missing key; the restored index stays in trackIndex so
            // that onStart can show it once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
	       	if(playlist != null && trackIndex != -1)
	       		showTrack(trackIndex);
        }
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
            	int index = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast24853_PlaylistManager.getCurrentPlaylist();
       			showTrack(index);
             }
        }
			
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the text color from the toolbar theme, as applyTextColor resolves it.
        applyTextColor(-1); // Use the theme's text color
	} 

    /**
     * Falls back to 0, the start, when there is no seek bar.
     */
    private int getSeekPosition()
    {
        if(getSeekBar() != null)
        	return seekBar.getProgress();
        return 0;
    }
    
    private void startTimeBlink()
    {
    	// Starting is safe to repeat; the run method only flips visibility.
    	if(titleBlinker != null)
    		titleBlinker.start();
    }
    
    private void stopTimeBlink()
    {
    	// Does nothing until the time view has been looked up; afterwards it forces the time
    	// visible so a pause does not leave it hidden.
    	if(titleBlinker != null && timeCurrentView != null)
    	{
    		titleBlinker.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }
    
	@Override
	public void onBackPressed()
	{
		// Ends this activity explicitly and then lets the base class handle the back press.
		finish();
		super.onBackPressed();
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    	// Saved under "Track", the key onCreate reads back.
    	savedInstanceState.putInt("Track", trackIndex);
    }
}
