/*
 * Activity that shows one episode of a podcast playlist and drives its playback and download.
 * onStart takes the shared playlist from Podcast39669_PlaylistManager and picks the track from its
 * own field or the TRACK_INDEX intent extra. It then binds AudioService for playback and
 * AudioCacheService for downloads and cache status, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. trackIndex is the
 * state every handler checks: broadcasts and service callbacks refresh the status text, seek bar,
 * play/pause buttons and menu visibility only when they concern the shown track's URI or the
 * service is on this playlist at this index. User actions become direct calls on a bound service,
 * or start-service intents with the same extras when that service is not bound.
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

public class Podcast39669_Episode extends AndromoActivity
{
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
	 * after recreation.
	 */
	private static final String stateKey = "Track";

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These context menu ids, with MENU_DOWNLOAD_AND_PLAY, are checked by addMenuItem to avoid
	 * duplicates and dispatched in onContextItemSelected, so each value must stay distinct.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static, so one value is shared by every instance; when false, the download items are left
	 * out of the context menu and hidden in the options menu.
	 */
	private static boolean downloadActionsEnabled = true;
	/**
	 * Static ad gate shared by all instances and consulted by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
	/**
	 * -1 until onCreate resolves it through AppUtils.getActivityIndex; it is only used to build
	 * the activity name in the Show Track analytics event.
	 */
	int podcastIndex = -1;
	/**
	 * Index of the shown episode within playlist, -1 while none is shown. showTrack sets it only
	 * after getItem returns an item; getCurrentFileUri, the menus and every "is this track in the
	 * player" test compare against it.
	 */
	private int trackIndex = -1;
	/**
	 * Playlist being browsed; it comes from the playlist manager, or is replaced by the service's
	 * own instance when onServiceConnected finds the same playlist there.
	 */
	private Playlist playlist;
	private int backgroundColor;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced in each onStart by the user's preference; the play button
	 * and MENU_PLAY pass it to startPlayback.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Options menu items kept by onCreateOptionsMenu so updateGotoTrackItem and updateMenuItems
	 * can toggle them later; they stay null until the menu has been created, hence the null checks
	 * everywhere.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views below are looked up lazily and cached; onStop clears statusText and seekBar so they
	 * are looked up again after the next start.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * True only between a non-null onServiceConnected and onStop or onServiceDisconnected;
	 * playerBindRequested keeps onStart from issuing a second bindService while one is pending.
	 */
	private boolean serviceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set in onCreate, before onStart registers the receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private boolean playerBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Same pair of flags as serviceBound and playerBindRequested, for the cache service
	 * connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Posts the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Text and icon tint colour; applyColorTheme replaces it unless the toolbar theme cannot be
	 * resolved.
	 */
	private int textColor = -536870913;

	/**
	 * Prefers the cache service's status for uri and falls back to the caller's value when the
	 * service is unbound or reports NONE. Example: while playing, a DOWNLOADED entry is returned
	 * as DOWNLOADED, but an unknown URI yields the fallback PLAYING.
	 */
	private CacheStatus resolveCacheStatus(final String uri, final CacheStatus fallback)
	{
		CacheStatus status;
		if (cacheService != null)
		{
			status = cacheService.getStatus(uri);
		}
		else
		{
			status = CacheStatus.NONE;
		}
		if (status != CacheStatus.NONE)
		{
			return status;
		}
		return fallback;
	}

	/**
	 * Supplies the layout the base class sets as content view.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * After the base class's ads, loads a banner into the contentAdLayout container; onCreate
	 * loads the same banner directly as well.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		LinearLayout contentContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentContainer);
	}

	/**
	 * Always reports this activity as a home activity.
	 */
	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * Activity class list comes from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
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
		return getString(R.string.Podcast39669_activity_title);
	}

	/**
	 * Delegates to the shared static gate with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none"); //$NON-NLS-1$
	}

	/**
	 * A color of -1 leaves both header backgrounds untouched; colorInverse is passed on unchanged,
	 * where -1 means derive the text color from the toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(final int color, final int colorInverse)
	{
		if (color != -1)
		{
			backgroundColor = color;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(backgroundColor);
			}

			LinearLayout episodeHeading = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeading != null)
			{
				episodeHeading.setBackgroundColor(backgroundColor);
			}
		}
		applyColorTheme(colorInverse);
	}

	/**
	 * Chooses textColor first and then applies it: the play and pause icons are tinted with SRC_IN
	 * so only the icon shape takes the colour, and each text view gets it as text colour. Views
	 * missing from the layout are skipped.
	 */
	private void applyColorTheme(final int colorInverse)
	{
		if (colorInverse == -1)
		{
			// Take the text color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute did not resolve; textColor then keeps its
			// previous value.
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			textColor = colorInverse;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(textColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(textColor);
		}

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
		{
			timeTotalText.setTextColor(textColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(textColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * Inflates the controls, wires the buttons and their context menus, resolves podcastIndex and
	 * reads the saved track index. The saved index is shown by onStart, which loads the playlist
	 * before calling showTrack.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast39669_activity_title);

		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout
			// instead of being renamed.
			controlsStub.setInflatedId(-1);
			final View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not cached yet; play, pause and the controls area all
		// get the long-press context menu built by onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		// Resolved only once per instance, since the field starts at -1.
		if (podcastIndex == -1)
		{
			podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669");
		}

		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt(stateKey);

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39669_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		LinearLayout contentContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentContainer);

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyColorTheme derive the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// May store -1 when no track was shown; onCreate then leaves trackIndex at -1 and onStart
		// falls back to the intent extra.
		outState.putInt(stateKey, trackIndex);
	}

	/**
	 * Runs in this order: load playlist, show a track, read the play mode, bind both services,
	 * register receivers, refresh the seek bar. The bindings complete later, so the final
	 * updateSeekBar only finds the bar; onServiceConnected calls it again once the player service
	 * exists.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast39669_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int trackIndex = -1;
			// The field wins over the intent extra, so a track reached inside the activity (goto
			// current track or a TRACK_CHANGED broadcast) survives a stop and restart instead of
			// reverting to the launch extra.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getPlayMode(this);

		final Context appContext = getApplicationContext();

		// Binds at most once per start; onStop clears both flags so the next start binds again.
		if (!serviceBound && !playerBindRequested)
		{
			playerBindRequested = true;

			final Intent playerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, appContext,
					AudioService.class);
			// Player type 2 is the same value written into audioService.playerType and checked in
			// STATE_CHANGED and onServiceConnected.
			playerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, appContext,
					AudioCacheService.class);
			// The cache service is started as well as bound, so under standard Android service
			// rules it keeps running after onStop unbinds, letting downloads continue.
			startService(cacheIntent);

			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			cacheService.loadCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39669_cache.dat");
		}

		// Each receiver is registered only if null; onStop unregisters and nulls all three, so
		// every start registers a fresh set for local broadcasts only.
		if (audioReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		updateSeekBar();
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

	/**
	 * The cache is saved before unbinding, while cacheService is still set. Clearing the bound and
	 * requested flags lets onStart rebind; unregistering the receivers stops UI updates while
	 * stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache(this, cacheService);

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these cached views forces fresh lookups and ends the progressUpdater loop,
		// which returns when seekBar is null.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Stops the blink timer so it no longer toggles the time text once the activity is gone.
	 */
	@Override
	public void onDestroy()
	{
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * setIntent makes a later onStart read the new TRACK_INDEX; the current playlist is kept when
	 * the manager has none, and an extra of -1 leaves the shown track as it is.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast39669_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Built per long-press from current state. Without a bound cache service or a playlist only
	 * the header is shown; otherwise the items depend on whether the track is remote and not yet
	 * stored locally.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService == null) || (playlist == null))
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// Remote, downloadable track with no local copy: offer download, cancel, stream, and
		// pause/stop when the player holds this track.
		if ((item != null) && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFileUri()))
		{
			if ((downloadActionsEnabled) && isDownloadable(getCurrentFileUri()))
			{
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			boolean canStream = false;
			final CacheStatus status = getCacheStatus(getCurrentFileUri());
			// Streaming is offered only when the cache status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED or CANCELLED.
			if ((cacheService != null) && (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING)
					&& (status != CacheStatus.DOWNLOADED) && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
			{
				canStream = true;
			}
			if (canStream)
			{
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}

			// isThisTrackPlaying is checked first, and && short-circuits, so audioService is
			// non-null before isPlaying is called.
			if (isThisTrackPlaying() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			if (!(isThisTrackPlaying() && audioService.isPlaying()))
			{
				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if (!(isThisTrackPlaying() && audioService.isPlaying()))
			{
				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			if (isThisTrackPlaying() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind appears only when the seek bar is past 0 ms.
		if (seekBar != null)
		{
			int progress = seekBar.getProgress();
			if (progress > 0)
			{
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
		}

		// Delete appears whenever a local file exists, whichever branch built the rest of the
		// menu.
		if (cacheService.hasLocalFile(getCurrentFileUri()))
		{
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds the item only if no item with that id exists yet, so repeated calls in one build cannot
	 * duplicate entries; all items use group 0 and order 0.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleId)
	{
		final MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Download, cancel, pause, stop, rewind and delete return at once. Stream, play and a handled
	 * download-and-play break out of the switch and log a Play event; download-and-play without a
	 * playlist or item returns without logging.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						// A fresh request code per call keeps PendingIntents for different tracks
						// from being treated as the same intent.
						final int requestCode = RequestCodes.next();
						final String title = selectedItem.title;
						final PendingIntent pendingIntent = Podcast39669.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

						// A bound service is called directly; otherwise the same request goes out
						// as a DOWNLOAD intent carrying the URI, the autoplay flag and the pending
						// intent.
						if (cacheService != null)
						{
							cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
						}
						else
						{
							final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;

			case MENU_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Cancelling needs the bound service; with none the selection is consumed and nothing
			// happens.
			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				break;

			case MENU_PLAY:
				startPlayback(playbackMode);
				break;

			case MENU_PAUSE:
				if (isThisTrackPlaying())
				{
					pausePlayback();
				}
				return true;

			// STOP is sent only when the player holds this playlist, so another podcast's playback
			// is not stopped from here.
			case MENU_STOP:
				if (isPlaylistActive())
				{
					final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			// Seeks the player to 0 and stores progress 0 for the playlist's current item; the
			// seek bar and time text reset only when the shown track is the one in the player.
			case MENU_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							final String uri = currentItem.uri;
							cacheService.setProgress(uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isThisTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00"); //$NON-NLS-1$
							return true;
						}
					}
				}
				return true;

			case MENU_DELETE:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast39669"); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items for later visibility
	 * updates; the share item is forced into the action bar when sharing is enabled and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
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
		// Returns whatever the base class's createOptionsMenu decides for this inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Goto-current-track shows when the
	 * player holds this playlist and its current index is valid and differs from the shown one,
	 * for example player on index 3 while index 5 is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean currentTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(currentTrackSelected && (currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Download shows for a downloadable track with no local file whose status allows a new
		// download; cancel shows for the same track while it is queued or downloading.
		if (downloadActionsEnabled && (cacheService != null) && (playlist != null))
		{
			String uri = getCurrentFileUri();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null)
			{
				isDownloadable = (item.isDownloadable()) && !(cacheService.hasLocalFile(uri));
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				// Delete needs a downloadable item that already has a local file.
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that return handle everything themselves; share and preferences break out of the
	 * switch so the single startActivity at the end launches their intent.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.rewind:
				// Same rewind sequence as the context menu: player to 0, cache progress for the
				// playlist's current item to 0, and the bar reset only for the shown track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							final String uri = currentItem.uri;
							cacheService.setProgress(uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isThisTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00"); //$NON-NLS-1$
						}
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.download:
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.share:
				// Built as title, optional bracket of artist, album and date, then a space and the
				// URI. Example: title Grace, artist A, no album and a parseable date give "Grace
				// (A, <date>) <uri>". With a playlist but no item the shared text is empty;
				// without a playlist it is the activity title.
				String itemText = ""; //$NON-NLS-1$
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem showItem = playlist.getItem(trackIndex);
					if (showItem != null)
					{
						String title = showItem.title;

						String artistStr = showItem.artist;
						String albumStr = showItem.album;
						String dateStr = showItem.date;
						boolean haveArtist = artistStr != null && artistStr.length() > 0;
						boolean haveAlbum = albumStr != null && albumStr.length() > 0;
						boolean haveDate = dateStr != null && dateStr.length() > 0;
						if (haveArtist || haveAlbum || haveDate)
						{
							title += " ("; //$NON-NLS-1$
							if (haveArtist)
							{
								title += artistStr;
								if (haveAlbum)
									title += ", " + albumStr; //$NON-NLS-1$
								if (haveDate)
								{
									Date pubDate = DateParser.parse(dateStr);
									if (pubDate != null)
									{
										// Abbreviated date only, without time of day.
										int timeFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), timeFlags); //$NON-NLS-1$
									}
								}
							}
							else if (haveAlbum)
							{
								title += albumStr;
								if (haveDate)
								{
									Date pubDate = DateParser.parse(dateStr);
									if (pubDate != null)
									{
										int timeFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), timeFlags); //$NON-NLS-1$
									}
								}
							}
							else if (haveDate)
							{
								Date pubDate = DateParser.parse(dateStr);
								if (pubDate != null)
								{
									int timeFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
									// With only a date there is no leading comma, so the bracket
									// holds just the formatted date.
									title += DateUtils.formatDateTime(this, pubDate.getTime(), timeFlags);
								}
							}
							title += ")"; //$NON-NLS-1$
						}
						title += " "; //$NON-NLS-1$
						title += showItem.uri;
						itemText = title;
					}
					shareText = itemText;
				}
				// Plain-text ACTION_SEND; the text is inserted into the listening_to string
				// resource.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index; -1 means no current track and shows a
					// toast instead.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the base handler, so the activity always closes on back.
		finish();
		super.onBackPressed();
	}

	/**
	 * An index with no item is ignored and leaves the previous track shown; otherwise trackIndex
	 * is set first, because every helper called below reads it through getCurrentFileUri. The
	 * cache status is shown before syncPlayerState so a live player state can replace it.
	 */
	private void showTrack(final int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String dateStr = ""; //$NON-NLS-1$
		if (item.date != null && item.date.length() > 0)
		{
			final Date pubDate = DateParser.parse(item.date);
			final Date today = new Date();
			if (pubDate != null)
			{
				// Relative time with minute resolution, such as a few minutes or days ago; an
				// unparseable date string is shown raw instead.
				dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateStr = item.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
		{
			titleView.setText(title);
		}

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if ((this.trackIndex != -1) && (playlist != null))
		{
			// The one-based position is passed, so index 0 in a 12-item playlist gives arguments 1
			// and 12.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
			{
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if ((dateStr != null) && (!dateStr.isEmpty()))
		{
			if (dateView != null)
			{
				dateView.setText(dateStr);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
			{
				dateView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			if (description == null)
			{
				// Only null gets the placeholder; an empty description is shown as empty.
				description = getString(R.string.no_description);
			}
			descriptionView.setText(description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artistStr = "";
		if (artistStr.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(artistStr);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(item.uri);

		// The download progress bar stays visible only while this track is DOWNLOADING.
		CacheStatus status = getCacheStatus(item.uri);
		if (status != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		final int duration = item.duration;
		// Item duration is in seconds while the seek bar works in milliseconds: 90 gives a total
		// time of formatSeconds(90) and a max of 90000. With 0 or less the previous total and max
		// remain.
		if (duration > 0)
		{
			final String timeString = TimeFormatter.formatSeconds(duration);
			setTotalTimeText(timeString);

			if (getSeekBar() != null)
			{
				seekBar.setMax(duration * 1000);
			}
		}

		// Saved cache position is restored after the max is set, so it is not clipped by an older,
		// shorter max.
		restoreCacheProgress(item.uri);

		updateGotoTrackItem();
		updateMenuItems();
		syncPlayerState();

		Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * True for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; false whenever the
	 * cache service is unbound.
	 */
	private boolean isDownloadable(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED)
				&& (status != CacheStatus.PLAYING);
	}

	/**
	 * Only DOWNLOADING counts here; updateMenuItems uses this for the cancel item, while the menus
	 * built on demand use isQueuedOrDownloading.
	 */
	private boolean isDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		if (cacheService.getStatus(uri) == CacheStatus.DOWNLOADING)
		{
			return true;
		}
		return false;
	}

	private boolean isQueuedOrDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
		{
			return true;
		}
		return false;
	}

	/**
	 * Null or empty never matches; otherwise true only when uri equals the shown track's URI
	 * exactly.
	 */
	private boolean isCurrentFile(final String uri)
	{
		if ((uri != null) && (uri.length() > 0))
		{
			if (uri.equals(getCurrentFileUri()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * NONE stands for both an unbound cache service and a URI the cache does not know.
	 */
	private CacheStatus getCacheStatus(final String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(uri);
		}
		return CacheStatus.NONE;
	}

	private void setStatusText(final String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	/**
	 * Looks the seek bar up only when not cached; updateSeekBar instead looks it up on every call.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the player holds the same playlist as this activity, whatever track or state it is
	 * in.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Compares against the playlist's own current index, not the player's track index.
	 */
	private boolean isCurrentTrackIndex()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * True when the player holds this playlist at the shown index, whether playing, paused or
	 * stopped.
	 */
	private boolean isThisTrackPlaying()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
	}

	/**
	 * Marks the cache entry PAUSED before sending PAUSE, so the stored status changes even before
	 * the player's state broadcast arrives; nothing happens unless the player holds this track.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}

			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Position in milliseconds, or 0 without a seek bar; startPlayback sends it as the SEEK_TO
	 * extra.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, so callers
	 * comparing URIs need no null checks.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return ""; //$NON-NLS-1$
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Visible when the player holds this playlist and the shown index differs from the playlist's
	 * current one; the menu is invalidated only on a real change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && (!isCurrentTrackIndex()));

			if (visible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu but applied to the kept items, collecting changes so the
	 * menu is invalidated at most once. Without a cache service or playlist all three items are
	 * hidden.
	 */
	private void updateMenuItems()
	{
		boolean invalidateMenu = false;

		if ((cacheService != null) && (playlist != null))
		{
			final String uri = getCurrentFileUri();
			boolean downloadable = false;
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				downloadable = item.isDownloadable() && !cacheService.hasLocalFile(uri);
			}
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = downloadable && isDownloadable(uri);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable && isDownloading(uri);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidateMenu = true;
				}
			}
		}

		if (invalidateMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors the player's state into the buttons, seek bar, blink timer and status text; does
	 * nothing before the player service is bound. The buttons follow isPlaying for whatever track
	 * the player holds.
	 */
	private void syncPlayerState()
	{
		if (audioService == null)
		{
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());

		final AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			stopTimeBlink();
			String uri = getCurrentFileUri();
			// While playing, a cache status such as DOWNLOADED or STREAMING is shown in preference
			// to a plain PLAYING label.
			CacheStatus status = resolveCacheStatus(uri, CacheStatus.PLAYING);
			showCacheStatus(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();
			showCacheStatus(CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopTimeBlink();
			String uri = getCurrentFileUri();
			CacheStatus status = resolveCacheStatus(uri, CacheStatus.STOPPED);
			showCacheStatus(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTimeBlink();
			if (playlist != null)
			{
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isDownloadable())
					{
						// Buffering is shown only for a remote downloadable track with no local
						// copy to read from.
						if (cacheService == null || !cacheService.hasLocalFile(item.uri))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the service from the binder's reference; a null result returns early and leaves
	 * serviceBound false.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			updateSeekBar();

			// With a playlist: an empty player receives ours; the same playlist is adopted from
			// the service so both share one current index; a different one replaces the player's
			// only when it is not preparing, playing or paused.
			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else
				{
					AudioService.PlaybackState state = servicePlaylist.playbackState;
					if ((state == AudioService.PlaybackState.Preparing) || (state == AudioService.PlaybackState.Playing)
							|| (state == AudioService.PlaybackState.Paused))
					{
						// Don't change the playlist while it's playing.
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// Resumes the blink when the player is paused on the track shown here.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isSameAs(audioService.getCurrentItem()))
						{
							startTimeBlink();
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the activity adopts the player's non-empty
				// playlist when it has player type 2 and belongs to this class, then shows its
				// current track.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					if (servicePlaylist.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							final String ownClassName = Podcast39669_Episode.this.getClass().getName();
							// Ownership holds when the activity class name matches exactly or
							// contains the playlist's owner name.
							if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName))
							{
								playlist = servicePlaylist;
								final int servicePlaylistTrackIndex = playlist.getCurrentIndex();
								showTrack(servicePlaylistTrackIndex);
							}
						}
					}
				}
			}
		}

		// Only the bound state and service reference are cleared; playerBindRequested stays as it
		// was.
		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Starts the service so playback outlives this activity, and binds if not bound yet; when
	 * bound already, only the seek bar is refreshed.
	 */
	private void startAudioService(final Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			playerBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * On connect, loads the shared cache file and merges the podcast's own file, then refreshes
	 * status, progress and menus for the shown track.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			if (cacheService != null)
			{
				cacheService.loadCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39669_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);

						boolean isCurrentTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (audioService.trackIndex == trackIndex);
						// Saved progress is restored only when the player does not hold this
						// track, since a live position is applied by updateSeekBar.
						if (!isCurrentTrack)
						{
							restoreCacheProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * STOPPED and READY blank the status line; any other status shows its label.
	 */
	private void showCacheStatus(final CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY))
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText(""); //$NON-NLS-1$
			}
		}
	}

	private void refreshCacheStatus(final String uri)
	{
		// Does nothing while the cache service is unbound, leaving the previous text.
		if (cacheService != null)
		{
			showCacheStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Restores the saved position only when it is above 0; a fresh file resets the bar to the
	 * start.
	 */
	private void restoreCacheProgress(final String uri)
	{
		// Without a bound cache service the bar and time are left unchanged. Example: a saved
		// 125000 ms sets the bar to 125000 and the text to TimeFormatter.format(125000); 0 resets
		// both to the start.
		if (cacheService != null)
		{
			final int progress = cacheService.getProgress(uri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					final String progressString = TimeFormatter.format(progress);
					setCurrentTimeText(progressString);
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * Handles player broadcasts. STATE_CHANGED is applied only for player type 2 when the
	 * playlist's current index is the shown track and the broadcast item matches; any other state
	 * change resets progress and shows the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
						&& (currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// The STATE extra must hold a PlaybackState constant name for valueOf to
					// resolve it.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopTimeBlink();
						String uri = getCurrentFileUri();
						CacheStatus cacheStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);
						// Only the Playing branch updates the goto-current-track item.
						updateGotoTrackItem();
						return;
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopTimeBlink();
						String uri = getCurrentFileUri();
						CacheStatus cacheStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopTimeBlink();
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isDownloadable())
								{
									if (cacheService == null || !cacheService.hasLocalFile(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions are milliseconds; besides moving the bar they are written to the cache
				// so a later visit restores the listening point.
				if (isCurrentFile(filename))
				{
					int positionMsec = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(positionMsec);

						final String progressString = TimeFormatter.format(positionMsec);
						setCurrentTimeText(progressString);
					}
					if (cacheService != null)
					{
						cacheService.setProgress(filename, positionMsec);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player when it moves to another track of this playlist; an index
				// without an item is ignored by showTrack.
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the player service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the file downloader's broadcasts; each one is applied only when its FROM_URI equals
	 * the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						String progressMessage;
						// With a known total, the text shows bytes of total and the bar is sized
						// in progress units, hiding itself once progress reaches total; an unknown
						// total of 0 gives only a byte count text.
						if (totalBytes > 0)
						{
							progressMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(progressMessage);

							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							progressMessage = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusText(progressMessage);
						}
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// A non-empty ERROR_MESSAGE is shown inside the error_message string;
					// otherwise the generic ERROR label appears.
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
						{
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; every branch acts only when the broadcast's URI or file
	 * name refers to the shown track or to this podcast's cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if ((filename != null))
				{
					if ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast39669_cache.dat")))
					{
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action))
					|| ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// Both a completed download and an item already in the cache end the same way:
					// progress bar hidden, menus refreshed, status DOWNLOADED.
					if (uri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();

						updateMenuItems();
						showCacheStatus(CacheStatus.DOWNLOADED);
						if ((cacheService != null) && (playlist != null))
						{
							// The player position is stored together with the DOWNLOADED status,
							// so switching to the local file keeps the listening point. -1 means
							// no player on this track, and then only the status is written.
							int positionMsec = -1;
							if (isThisTrackPlaying())
							{
								positionMsec = audioService.getPosition();
							}
							if (positionMsec != -1)
							{
								cacheService.setProgressWithStatus(uri, positionMsec, CacheStatus.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// The deleted message stays for 4500 ms, after which the runnable shows
						// the player's state or, failing that, the cache status, and refreshes the
						// menus.
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// Show the real status again after the "deleted" message has been visible for a while
							handler.postDelayed(new Runnable()
							{
								@Override
								public final void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheStatus.PAUSED);
										}
										else if (cacheService != null)
										{
											showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
										}
									}
									else if (cacheService != null)
									{
										showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast39669_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
						{
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
						{
							showCacheStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the URI in the FILE extra rather than FROM_URI; the STATUS
				// extra must be a CacheStatus constant name.
				final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((file != null) && (file.length() > 0))
				{
					if (file.equals(getCurrentFileUri()))
					{
						String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusString != null)
						{
							CacheStatus status = CacheStatus.valueOf(statusString);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Resets bar and time text to the start; the text is set even when the bar is missing.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00"); //$NON-NLS-1$
	}

	/**
	 * Always looks up the seek bar again, since onStop clears it. With the player on this track
	 * and prepared it shows the live position; otherwise the cache's saved position. The change
	 * listener is attached, and buttons updated, only while the player service is bound.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService != null)
		{
			boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = samePlaylist && (audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && currentTrack)
			{
				int duration = audioService.getDuration();
				// The max comes from the player's duration, in the same units as getPosition,
				// replacing the seconds-based max from showTrack.
				seekBar.setMax(duration);

				final int positionMsec = audioService.getPosition();
				if (positionMsec > 0)
				{
					seekBar.setProgress(positionMsec);

					String progressString = TimeFormatter.format(positionMsec);
					setCurrentTimeText(progressString);
				}
				else
				{
					seekBar.setProgress(0);

					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}
				int durationSec = audioService.getDuration();
				String durationString = "0:00"; //$NON-NLS-1$
				if (durationSec > 0)
				{
					durationString = TimeFormatter.format(durationSec);
				}
				setTotalTimeText(durationString);

				if (audioService.isPlaying())
				{
					// Starts the once-per-second progress loop while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if ((cacheService != null) && (item != null))
				{
					int positionMsec = cacheService.getProgress(item.uri);
					if (positionMsec > 0)
					{
						seekBar.setProgress(positionMsec);

						final String progressString = TimeFormatter.format(positionMsec);
						setCurrentTimeText(progressString);
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar)
				{
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				// Only user drags act: the player seeks only when it holds this track, but the
				// time text and cached progress change in every case, so the next play starts from
				// the dragged point through SEEK_TO.
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && (audioService.trackIndex == trackIndex);
							if (isCurrentTrack)
							{
								audioService.seekTo(progress);
							}

							final String progressString = TimeFormatter.format(progress);
							setCurrentTimeText(progressString);

							if (cacheService != null)
							{
								cacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying() && (currentTrack));
		}
	}

	/**
	 * Returns at once for an invalid index. A bound player is given this playlist and set to
	 * foreground first. Local, asset and live items play directly; downloadable remote items play
	 * their local copy, stream, or start a download, depending on cache state and playMode; any
	 * other item falls through without action.
	 */
	private void startPlayback(final PlayMode playMode)
	{
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setForeground(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		// Sends PLAY with the index, player type and the seek bar position, and stores that
		// position in the cache before playback starts.
		if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
		{
			Context appContext = getApplicationContext();

			final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, appContext,
					AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			final int seekTo = getSeekProgress();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

			if (cacheService != null)
			{
				cacheService.setProgress(item.uri, seekTo);
			}

			showCacheStatus(CacheStatus.PLAYING);
			startAudioService(playIntent);
		}
		else if (!item.isLiveStream() && item.isDownloadable())
		{
			if (cacheService != null)
			{
				if (cacheService.hasLocalFile(item.uri))
				{
					final Context appContext = getApplicationContext();
					final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, appContext,
							AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					final int seekTo = getSeekProgress();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

					cacheService.setProgress(item.uri, seekTo);

					CacheStatus status = CacheStatus.PLAYING;
					// If the player already holds this file and is streaming it, STREAMING is
					// shown instead of PLAYING.
					if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)))
					{
						if (audioService.isStreaming())
						{
							status = CacheStatus.STREAMING;
						}
					}
					showCacheStatus(status);

					startAudioService(playIntent);
					return;
				}

				if (playMode == PlayMode.STREAM)
				{
					final Context appContext = getApplicationContext();
					final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, appContext,
							AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					final int seekTo = getSeekProgress();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

					cacheService.setProgress(item.uri, seekTo);

					CacheStatus status;
					// Streaming shows STREAMING unless the player already plays this file from a
					// local copy.
					if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)))
					{
						if (audioService.isPlayingLocalFile())
						{
							status = CacheStatus.PLAYING;
						}
						else
						{
							status = CacheStatus.STREAMING;
						}
					}
					else
					{
						status = CacheStatus.STREAMING;
					}
					showCacheStatus(status);
					startAudioService(playIntent);
				}
				else
				{
					// Download mode saves the current position, then queues the download with true
					// as second argument; no PLAY intent is sent from here.
					if (isDownloadable(item.uri))
					{
						final String url = item.uri;
						if ((url != null) && (url.length() > 0))
						{
							// Without external storage the download is not attempted and a toast
							// explains why.
							if (StorageUtils.isExternalStorageAvailable())
							{
								cacheService.setProgress(item.uri, getSeekProgress());

								final boolean queued = cacheService.startDownload(url, true);
								if (!queued)
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}
			}
			else
			{
				// A downloadable remote item cannot be played or downloaded without the bound
				// cache service.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the whole controls area triggers the
	 * action that button would.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Kept as fields so onCreate and updatePlayPauseButtons attach the same listener instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View view)
		{
			startPlayback(playbackMode);
			// Logged on every tap, including when startPlayback returns without starting anything.
			Analytics.logEvent("Podcast Episode", "Play", "Podcast39669"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View view)
		{
			pausePlayback();
		}
	}

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the time text and flips blinkVisible, so successive ticks
			// alternate; nothing happens before the time text has been looked up.
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Next visibility the blink runnable applies; it starts false, so the first tick hides the
	 * text.
	 */
	private boolean blinkVisible;

	private void startTimeBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops only when the time text exists, and then leaves it visible so a stopped blink never
	 * leaves it hidden.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null)
		{
			if (currentTimeText != null)
			{
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes bar and time once per second for the shown track, rescheduling itself only while
	 * playing; a pause, a stop, a cleared seek bar or an unbound player ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar == null || audioService == null)
			{
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
				if (currentTrack)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);

						String progressString = TimeFormatter.format(position);
						setCurrentTimeText(progressString);
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
