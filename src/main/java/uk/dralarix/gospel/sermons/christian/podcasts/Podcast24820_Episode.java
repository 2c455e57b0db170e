/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. In onStart the activity binds to the audio playback service and the
 * audio cache service, and registers three local broadcast receivers; onStop undoes all of that.
 * Both service connections arrive asynchronously and in either order, so each connect callback and
 * each receiver re-syncs the views from whatever state is present at that moment. The shared state
 * is the playlist and the shown track index. loadTrack fills the views for that track. The cache
 * service stores a saved position and a status for each URI. The seek bar is driven by a
 * one-second polling runnable while audio plays, by position broadcasts, and by the user's drags.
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
 * Episode screen built on the app's base activity. View references are looked up lazily and kept
 * in fields; statusView and seekBar are dropped in onStop and found again on the next use.
 */
public class Podcast24820_Episode extends AndromoActivity
{

	/**
	 * Holds -1 until onCreate resolves it by the podcast activity's class name. loadTrack uses it
	 * to build the analytics label.
	 */
	int podcastId = -1;																// ID for the podcast represented by this activity
	/**
	 * Holds -1 while no track is shown. Only loadTrack sets it, and only when the playlist has an
	 * item at the index. onSaveInstanceState saves it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;															// Index of the current track
	/**
	 * Nothing in this class changes this flag, so onCreateOptionsMenu keeps the share item and
	 * shows it as an action.
	 */
	private boolean showShareItem = true;
	/**
	 * Starts as STREAM and is replaced in onStart by the user's preference. The play button and
	 * context item 15 pass it to startPlayback.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Set when a bind to the audio service has been requested. It stops onStart from binding a
	 * second time before the connect callback runs.
	 */
	private boolean audioBindPending;
	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Each receiver field is null while that receiver is unregistered. onStart creates and
	 * registers any that are null, and onStop unregisters them and nulls the field again.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Cache-service counterpart of audioBindPending. onStop resets it only when the connection had
	 * completed.
	 */
	private boolean cacheBindPending;
	private boolean cacheServiceConnected;
	private AudioCacheService audioCacheService; // Service for managing the audio cache
	private AudioCacheServiceReceiver audioCacheReceiver; // Receiver for audio cache broadcasts
	private Playlist playlist; // Current playlist
	private boolean titleVisible; // Flag indicating whether the current time text is visible
	private int backgroundColor; // Stored background color
	private ImageButton playButton; // Play and pause buttons
	private ImageButton pauseButton;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Obtained in onCreate, which runs before onStart registers receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private TextView statusView; // Widgets
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View buttonsView;
	/**
	 * Static, so it applies to every instance. It gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Runs the delayed status restore after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	private int textColor = -536870913;
	/**
	 * Shared by every instance. shouldShowAds asks it about the "none" placement.
	 */
	private static AndromoActivity.AdGate adConfig = new AndromoActivity.AdGate();
	/**
	 * setPlayingControls attaches one of these two listeners to the buttons area, depending on
	 * whether audio is playing.
	 */
	private Podcast24820_Episode.PlayClickListener playClickListener = new Podcast24820_Episode.PlayClickListener();
	private Podcast24820_Episode.PauseClickListener pauseClickListener = new Podcast24820_Episode.PauseClickListener();
	/**
	 * Receives the playback service and reconciles the activity's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's serviceRef. When it yields null, the method
			// returns before the connected flag is set.
			Podcast24820_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			if(Podcast24820_Episode.this.audioService == null)
				return;

			Podcast24820_Episode.this.audioServiceConnected = true;
			// Done before reconciling playlists, so the bar shows the service's live position if
			// the service is already on this track.
			Podcast24820_Episode.this.setupSeekBar();
			if(Podcast24820_Episode.this.playlist != null)
			{
				Playlist servicePlaylist = Podcast24820_Episode.this.audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service already holds this playlist, so the activity adopts the
					// service's instance and shares its current index and playback state. Example:
					// playlist A is shown and the service holds A, so playlist becomes the
					// service's A.
					if(Podcast24820_Episode.this.playlist.isSamePlaylist(servicePlaylist))
					{
						Podcast24820_Episode.this.playlist = servicePlaylist;
					}
					else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						Podcast24820_Episode.this.audioService.setPlaylist(Podcast24820_Episode.this.playlist);
						// Player type 2 is the value this activity always sends to the service and
						// checks in the broadcasts it receives.
						Podcast24820_Episode.this.audioService.playerType = 2;
					}
				}
				else
				{
					Podcast24820_Episode.this.audioService.setPlaylist(Podcast24820_Episode.this.playlist);
					Podcast24820_Episode.this.audioService.playerType = 2;
				}

				// The goto-track menu item depends on the service's playlist, so the options menu
				// is rebuilt now that the service is known.
				Podcast24820_Episode.this.supportInvalidateOptionsMenu();
				// If the service is paused on the shown track, the time label starts blinking, the
				// same cue applyPlaybackState gives for a pause.
				if(Podcast24820_Episode.this.audioService != null && Podcast24820_Episode.this.playlist.getCurrentIndex() == Podcast24820_Episode.this.trackIndex && Podcast24820_Episode.this.audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentItem = Podcast24820_Episode.this.playlist.getCurrentItem();
					if(currentItem != null && currentItem.isSameAs(Podcast24820_Episode.this.audioService.getCurrentItem()))
						Podcast24820_Episode.this.startBlinking();
				}
				// Returning here skips the adopt path below, which is meant only for the case with
				// no playlist.
				return;
			}

			// No playlist yet: adopt the service's playlist if it belongs to this podcast
			Playlist servicePlaylist = Podcast24820_Episode.this.audioService.getPlaylist();
			// With no playlist of its own, the activity adopts the service's playlist only when
			// that playlist is non-empty, was started with player type 2, and belongs to this
			// screen. It belongs when activityClassName equals this class's name or this class's
			// name contains ownerName.
			if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast24820_Episode.this.audioService.getPlayerType() == 2)
			{
				String className = Podcast24820_Episode.this.getClass().getName();
				if(className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName))
				{
					Podcast24820_Episode.this.playlist = servicePlaylist;
					// Shows whichever track the service playlist marks as current.
					Podcast24820_Episode.this.loadTrack(Podcast24820_Episode.this.playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes every audioService != null check fail until the next
			// bind.
			Podcast24820_Episode.this.audioServiceConnected = false;
			Podcast24820_Episode.this.audioService = null;
		}
	};
	/**
	 * Receives the cache service, loads the cache files, then refreshes the status, the saved
	 * position and the menus for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			Podcast24820_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			// The connected flag is set before the null check, so onStop will still unbind even
			// when the reference is null.
			Podcast24820_Episode.this.cacheServiceConnected = true;
			if(Podcast24820_Episode.this.audioCacheService != null)
			{
				// The shared cache file is selected first, then this podcast's file is merged into
				// it. onStart repeats the same pair when the service is already bound.
				Podcast24820_Episode.this.audioCacheService.selectCache("audio_cache.dat");
				Podcast24820_Episode.this.audioCacheService.loadAndMerge("Podcast24820_cache.dat");
				if(Podcast24820_Episode.this.playlist != null)
				{
					AudioItem item = Podcast24820_Episode.this.playlist.getItem(Podcast24820_Episode.this.trackIndex);
					if(item != null)
					{
						Podcast24820_Episode.this.refreshCacheStatus(item.uri);
						// If the service is already on this track, its live position is more
						// current than the stored one. Restoring the stored position would move
						// the bar backwards.
						boolean trackLoadedInService = Podcast24820_Episode.this.audioService != null
								&& Podcast24820_Episode.this.playlist.isSamePlaylist(Podcast24820_Episode.this.audioService.getPlaylist())
								&& Podcast24820_Episode.this.audioService.trackIndex == Podcast24820_Episode.this.trackIndex;
						if(!trackLoadedInService)
							Podcast24820_Episode.this.restoreProgress(item.uri);
					}

					Podcast24820_Episode.this.updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast24820_Episode.this.cacheServiceConnected = false;
			Podcast24820_Episode.this.audioCacheService = null;
		}
	};
	/**
	 * Each tick applies the current titleVisible value and then flips it. Example: with
	 * titleVisible false, a tick hides the label and sets true, and the next tick shows it and
	 * sets false. stopBlinking forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(Podcast24820_Episode.this.currentTimeView != null)
			{
				if(Podcast24820_Episode.this.titleVisible)
					Podcast24820_Episode.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Podcast24820_Episode.this.currentTimeView.setVisibility(View.INVISIBLE);

				Podcast24820_Episode.this.titleVisible = !Podcast24820_Episode.this.titleVisible;
			}
		}
	});
	/**
	 * Copies the service position into the bar and time label. It reposts itself every 1000 ms
	 * only while the service is playing. After a pause it updates once and the chain ends, until
	 * setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(Podcast24820_Episode.this.seekBar != null && Podcast24820_Episode.this.audioService != null
					&& (Podcast24820_Episode.this.audioService.isPlaying() || Podcast24820_Episode.this.audioService.isPaused()))
			{
				// The bar is updated only when the service is on this playlist and this track, so
				// another episode's position never shows here. The repost below still happens
				// while anything plays.
				if(Podcast24820_Episode.this.playlist != null
						&& Podcast24820_Episode.this.playlist.isSamePlaylist(Podcast24820_Episode.this.audioService.getPlaylist())
						&& Podcast24820_Episode.this.audioService.trackIndex == Podcast24820_Episode.this.trackIndex)
				{
					int position = Podcast24820_Episode.this.audioService.getPosition();
					// A position of 0 or less resets the bar and shows "0:00" instead of
					// formatting the value.
					if(position > 0)
					{
						Podcast24820_Episode.this.seekBar.setProgress(position);
						Podcast24820_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Podcast24820_Episode.this.seekBar.setProgress(0);
						Podcast24820_Episode.this.setCurrentTimeText("0:00");
					}
				}

				if(Podcast24820_Episode.this.audioService.isPlaying())
					Podcast24820_Episode.this.seekBar.postDelayed(Podcast24820_Episode.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Prefers the cache's own status and uses the fallback only when that status is NONE or the
	 * cache service is missing. Example: a downloaded file that starts playing keeps DOWNLOADED,
	 * while an uncached one becomes PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status;
		if(audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		else
			status = CacheItem.CacheStatus.NONE;

		if(status != CacheItem.CacheStatus.NONE)
			return status;
		return fallback;
	}

	/**
	 * A color of -1 asks for the text color of the toolbar theme. If that theme attribute resolves
	 * to 0, the previous textColor is kept. The result tints both buttons and colors the five text
	 * labels.
	 */
	private void applyColors(int color)
	{
		if(color == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null)
			textView.setTextColor(textColor);
	}

	/**
	 * The service is started first so that it keeps running after this activity unbinds. If
	 * already connected there will be no new connect callback, so the seek bar is set up here
	 * instead.
	 */
	private void startAndBindAudio(Intent intent)
	{
		startService(intent);
		if(!audioServiceConnected)
		{
			audioBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	/**
	 * Prevents a second entry with the same id when the super call or an earlier step already
	 * added it.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes)
	{
		if(menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleRes);
	}

	/**
	 * STOPPED and READY clear the status text; any other status shows its label.
	 */
	private void setStatusForCache(CacheItem.CacheStatus status)
	{
		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if(statusView != null)
		{
			if(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
				statusView.setText(status.getLabel(this));
			else
				statusView.setText("");
		}
	}

	/**
	 * The bar hides itself once progress reaches max. Example: 40 of 100 stays visible, 100 of 100
	 * becomes GONE.
	 */
	private void showDownloadProgress(int progress, int max)
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if(downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Without the audio service on this track the position is -1, and only the status is stored, so
	 * an earlier saved position is not overwritten.
	 */
	private void saveCacheStatus(String uri, CacheItem.CacheStatus status)
	{
		// The call does nothing unless there is a URI, a cache service and a playlist.
		if(uri != null && audioCacheService != null && playlist != null)
		{
			int position;
			if(isCurrentTrackPlaying())
				position = audioService.getPosition();
			else
				position = -1;

			if(position != -1)
			{
				audioCacheService.setProgressWithStatus(uri, position, status);
				return;
			}
			audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * Maps a state from a broadcast onto the controls, the blinking and the status text.
	 * syncPlaybackState applies the same mapping to the service's own state. Preparing and any
	 * state outside the four handled ones return early, so the status text set earlier stays as it
	 * was.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state)
	{
		setPlayingControls(state == AudioService.PlaybackState.Playing);
		CacheItem.CacheStatus status;
		if(state == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			stopBlinking();
			// The cache status wins over PLAYING, so a downloaded file keeps showing its cache
			// label while it plays.
			status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
		}
		else if(state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			status = CacheItem.CacheStatus.PAUSED;
		}
		else if(state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();
			status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
		}
		else
		{
			if(state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					// "Buffering" is shown only for downloadable items not yet cached; local,
					// asset and cached items prepare without that message.
					if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		}
		setStatusForCache(status);
	}

	/**
	 * Starts the shown track, or downloads it first, depending on where it lives and the mode.
	 * Local files and assets play directly. Cached downloadable items play. Uncached ones stream
	 * in STREAM mode and are otherwise downloaded. A remote item that is a live stream or not
	 * downloadable matches no branch, and nothing starts.
	 */
	private void startPlayback(PlayMode playMode)
	{
		// An index the playlist rejects, including -1, makes the call a no-op.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			if(audioService != null)
			{
				// The playlist is handed to the service before the PLAY intent is sent, so the
				// intent's track index refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				if(!item.isLocalFile() && !item.isAsset())
				{
					if(!item.isLiveStream() && item.isDownloadable())
					{
						if(audioCacheService != null)
						{
							if(audioCacheService.isCached(item.uri))
							{
								// A cached copy exists. Playback starts at the bar's position, and
								// that position is also stored as the saved progress.
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// STREAMING is shown only if the service is already streaming this
								// same file; otherwise PLAYING.
								setStatusForCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAndBindAudio(intent);
								return;
							}
							// Uncached in STREAM mode, the item goes straight to the service.
							// PLAYING is shown only if the service is already playing this file
							// from a local copy; otherwise STREAMING.
							if(playMode == PlayMode.STREAM)
							{
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								setStatusForCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAndBindAudio(intent);
								return;
							}
							// Download first, then play
							if(canStartDownload(item.uri))
							{
								String uri = item.uri;
								if(uri != null && uri.length() > 0)
								{
									if(StorageUtils.isExternalStorageAvailable())
									{
										// The bar position is stored before the download begins,
										// so the saved progress is waiting when the track is
										// loaded again.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if(!audioCacheService.startDownload(uri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										return;
									}
									// Only an empty or null URI reaches the bare return without
									// this message.
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// Without the cache service a downloadable remote item can be neither
							// played nor downloaded, so only this toast appears.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets skip every cache check. Saving their progress is
					// optional because the cache service may be absent.
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
					if(audioCacheService != null)
						audioCacheService.setProgress(item.uri, position);
					setStatusForCache(CacheItem.CacheStatus.PLAYING);
					startAndBindAudio(intent);
				}
			}
		}
	}

	/**
	 * Shows either the play or the pause button. The surrounding buttons area gets the opposite
	 * action, so a tap anywhere in it toggles playback.
	 */
	private void setPlayingControls(boolean isPlaying)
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
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns false without a cache service, or when the status is QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; any other status allows a new download.
	 */
	private boolean canStartDownload(String uri)
	{
		if(audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Shows the track at the given index. It fills title, position in the list, date, description
	 * and artist, then the cache status, total time, saved progress and menus, and finally syncs
	 * with the service. When the playlist has no item at the index, nothing changes, trackIndex
	 * included.
	 */
	private void loadTrack(int trackIndex)
	{
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				this.trackIndex = trackIndex;
				String trackTitle = audioItem.title;
				String trackDetails = audioItem.description;
				String trackDate = "";
				// A parseable date is shown relative to now, to minute precision with
				// abbreviations. An unparseable one is shown as it stands, and an empty one hides
				// the date label.
				if(audioItem.date != null && audioItem.date.length() > 0)
				{
					Date parsed = DateParser.parse(audioItem.date);
					Date current = new Date();
					if(parsed != null)
						trackDate = DateUtils.getRelativeTimeSpanString(parsed.getTime(), current.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						trackDate = audioItem.date;
				}
				TextView tvSection = (TextView) findViewById(R.id.title_text);
				if(tvSection != null)
					tvSection.setText(trackTitle);
				tvSection = (TextView) findViewById(R.id.track_text);
				if((this.trackIndex != -1) && (playlist != null))
				{
					// The index is shown one-based. Example: trackIndex 2 in a 10-item playlist
					// passes 3 and 10 to the x_of_y string.
					String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if(tvSection != null)
					{
						tvSection.setText(trackInfo);
						tvSection.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(tvSection != null)
						tvSection.setVisibility(View.GONE);
				}
				tvSection = (TextView) findViewById(R.id.date_text);
				if(trackDate != null && trackDate.length() > 0)
				{
					if(tvSection != null)
					{
						tvSection.setText(trackDate);
						tvSection.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(tvSection != null)
						tvSection.setVisibility(View.GONE);
				}
				tvSection = (TextView) findViewById(R.id.description_text);
				if(tvSection != null)
				{
					// A null description shows the no_description text instead.
					String descriptionText = (trackDetails != null) ? trackDetails : getString(R.string.no_description);
					tvSection.setText(descriptionText);
				}
				TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				tvSection = (TextView) findViewById(R.id.artist_text);
				// The artist name is set to an empty string, so the else branch runs and all three
				// artist views are hidden.
				String artistName = "";
				if(artistName.length() > 0)
				{
					if(artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(tvSection != null)
					{
						tvSection.setText(artistName);
						tvSection.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(tvSection != null)
						tvSection.setVisibility(View.GONE);
				}
				refreshCacheStatus(audioItem.uri);
				CacheItem.CacheStatus cacheStatus = getCacheStatus(audioItem.uri);
				// A progress bar left over from another track is hidden unless this track is
				// downloading right now.
				if(cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				// The item duration is scaled by 1000 to match the scale of the service positions
				// the bar receives. Example: 1800 gives a max of 1800000. A duration of 0 leaves
				// the previous total text and max in place.
				if(audioItem.duration > 0)
				{
					String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTimeText(totalTime);
					if(getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				// This runs after the max is set, because SeekBar clamps progress to its max and a
				// smaller old max would cut the saved position short.
				restoreProgress(audioItem.uri);
				updateGotoItem();
				updateMenuItems();
				syncPlaybackState();
				// The label combines the podcast's activity name, resolved from podcastId, with
				// the track title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackTitle);
			}
		}
	}

	private boolean isDownloading(String uri)
	{
		if(audioCacheService == null)
			return false;
		return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if(audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Empty and null are rejected first, because getCurrentFileUri returns "" when no track is
	 * shown and would otherwise match an empty extra.
	 */
	private boolean isCurrentFile(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		if(audioCacheService != null)
			return audioCacheService.getStatus(uri);
		return CacheItem.CacheStatus.NONE;
	}

	private void setStatusMessage(String message)
	{
		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if(statusView != null)
			statusView.setText(message);
	}

	private void refreshCacheStatus(String uri)
	{
		if(audioCacheService != null)
			setStatusForCache(audioCacheService.getStatus(uri));
	}

	/**
	 * Only a positive saved position moves the bar; 0 or less resets it to the start.
	 */
	private void restoreProgress(String uri)
	{
		// Without the cache service nothing changes, and the bar is not reset either.
		if(audioCacheService != null)
		{
			int position = audioCacheService.getProgress(uri);
			if(position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * True whenever the service holds this playlist, whatever its state or track.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isOnCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Requires the service to be on this playlist and on the shown track. Many actions check this
	 * before touching the live position.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * PAUSED is recorded in the cache before the PAUSE action is sent, so the status is already
	 * stored when the state broadcast arrives. On another track the call does nothing.
	 */
	private void pausePlayback()
	{
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			if(audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

			startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private int getSeekPosition()
	{
		if(getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item, so callers can compare
	 * strings without a null check.
	 */
	private String getCurrentFileUri()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The goto item is shown when the service plays this playlist and the playlist's current track
	 * differs from the one shown. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if(gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrack();
			if(visible != show)
			{
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if one of
	 * them flipped. Cancel is tied to DOWNLOADING alone here, while onPrepareOptionsMenu also
	 * counts QUEUED. Without a cache service or playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if(audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means the item allows downloads and is not yet cached. Download and
			// cancel both require it; delete requires the cached case.
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);
			if(downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean show = downloadable && canStartDownload(uri);
				if(visible != show)
				{
					downloadItem.setVisible(show);
					changed = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = downloadable && isDownloading(uri);
				if(visible != show)
				{
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}

			if(deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean show = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri());
				if(visible != show)
				{
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if(changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Reads the service's current state and applies the same mapping as applyPlaybackState.
	 * Without a bound service it does nothing.
	 */
	private void syncPlaybackState()
	{
		if(audioService != null)
		{
			setPlayingControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status;
			if(state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
			}
			else if(state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			}
			else if(state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				status = resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
			}
			else
			{
				if(state == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			setStatusForCache(status);
		}
	}

	/**
	 * Unlike the time-text helpers, the label is reset even when the bar cannot be found.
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
	 * The bar is always looked up afresh. If the service is prepared on this track, the bar takes
	 * its duration and live position and polling starts while it plays. Otherwise the cache's
	 * saved position is shown. Nothing happens without a bound service.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null)
		{
			boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if(audioService.isPrepared() && currentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				String currentTime;
				if(position > 0)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				int duration = audioService.getDuration();
				// A duration of 0 or less shows "0:00" as the total.
				setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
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

				if(audioCacheService != null && item != null)
				{
					int savedPosition = audioCacheService.getProgress(item.uri);
					String currentTime;
					if(savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						currentTime = TimeFormatter.format(savedPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on every call. Only drags by the user are acted
			// on, so progress set by code never triggers a seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if(fromUser && Podcast24820_Episode.this.audioService != null)
					{
						// Seeking the service is limited to the shown track. The label and the
						// saved progress still follow the drag, so a later play starts there
						// through getSeekPosition.
						if(Podcast24820_Episode.this.playlist != null
								&& Podcast24820_Episode.this.playlist.isSamePlaylist(Podcast24820_Episode.this.audioService.getPlaylist())
								&& Podcast24820_Episode.this.audioService.trackIndex == Podcast24820_Episode.this.trackIndex)
							Podcast24820_Episode.this.audioService.seekTo(progress);

						Podcast24820_Episode.this.setCurrentTimeText(TimeFormatter.format(progress));
						if(Podcast24820_Episode.this.audioCacheService != null)
							Podcast24820_Episode.this.audioCacheService.setProgress(Podcast24820_Episode.this.getCurrentFileUri(), progress);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			setPlayingControls(audioService.isPlaying() && currentTrack);
		}
	}

	private void startBlinking()
	{
		// blinker is never reassigned here, so the null check only guards the field.
		if(blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// The blinker is stopped only once the time label has been found, and the label is left
		// visible.
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A background of -1 leaves both panels as they are; the foreground always goes to
	 * applyColors, where -1 means the theme color.
	 */
	@Override
	protected final void applyThemeColors(int background, int foreground)
	{
		if(background != -1)
		{
			backgroundColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(backgroundColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null)
				layout.setBackgroundColor(backgroundColor);
		}

		applyColors(foreground);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * The list of activity classes comes from a string-array resource.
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
		return getString(R.string.Podcast24820_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adConfig.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context entries added in onCreateContextMenu by their ids 11 to 19. Cases that
	 * break (11 once a download is requested, 14 and 15) fall through to the play analytics event
	 * at the end; the others return true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		Intent intent;
		PlayMode playMode;
		switch(menuitem.getItemId())
		{
			case 11: // download and play
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// A fresh request code keeps this PendingIntent separate from earlier ones
						// built for other tracks, because Android matches pending intents partly
						// by request code.
						int requestCode = RequestCodes.next();
						PendingIntent pendingAutoplayIntent = Podcast24820.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingAutoplayIntent);
							break;
						}
						// Without a bound cache service, the same request goes to the service as a
						// started intent with the URI, the autoplay flag and the PendingIntent as
						// extras.
						Intent intFetchNow = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intFetchNow.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
						intFetchNow.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intFetchNow.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
						startService(intFetchNow);
						break;
					}
				}
				return true;

			case 12: // download
				if(audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
					return true;
				}
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			case 13: // cancel download
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case 14: // stream
				playMode = PlayMode.STREAM;
				startPlayback(playMode);
				break;

			case 15: // play
				// Plain play uses the preferred mode from onStart, while case 14 always forces
				// streaming.
				playMode = playerMode;
				startPlayback(playMode);
				break;

			case 16: // pause
				if(isCurrentTrackPlaying())
					pausePlayback();
				return true;

			case 17: // stop
				if(isPlaylistPlaying())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19: // delete
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
					return true;
				}
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
				return true;

			default:
				return super.onContextItemSelected(menuitem);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24820");
		return true;
	}

	/**
	 * Inflates the control stub, wires the play and pause buttons and registers them and the
	 * buttons area for long-press context menus. It then resolves podcastId and tries to restore
	 * the track.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24820_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// An inflated id of -1 means the inflated layout does not take over the stub's id.
			stub.setInflatedId(-1);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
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
		if(podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820");
		if(bundle != null)
		{
			// getInt returns 0 when "Track" is absent. On a new instance the playlist is still
			// null at this point, so loading is left to onStart, which uses this restored index.
			trackIndex = bundle.getInt("Track");
			if(playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24820_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		setVolumeControlStream(3);
		// -1 makes applyColors take the toolbar theme's text color.
		applyColors(-1);
	}

	/**
	 * Builds the long-press menu only when both the cache service and the playlist exist. A
	 * downloadable, uncached track gets download, cancel, stream, pause and stop entries depending
	 * on its status. Any other track gets play, pause and stop. Rewind and delete are added last
	 * for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri()))
			{
				if(downloadsEnabled && canStartDownload(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				String uri = getCurrentFileUri();
				CacheItem.CacheStatus cacheStatus;
				// Streaming is offered only while the cache status is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; the status is captured inside the
				// condition.
				boolean canStream = audioCacheService != null && (cacheStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
						&& cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED;
				if(canStream)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				if(isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if(audioService == null)
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if(isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar is past the start.
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			if(audioCacheService.isCached(getCurrentFileUri()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later updates can toggle
	 * them without inflating the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShareItem)
		{
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(2);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The base class finishes menu creation with the same inflater.
		return super.createOptionsMenu(menuinflater, menu);
	}

	@Override
	public void onDestroy()
	{
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Takes the manager's current playlist if there is one, and loads the TRACK_INDEX extra. An
	 * extra of -1 or a missing extra keeps the current track shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast24820_PlaylistManager.getCurrentPlaylist();
			if(currentPlaylist != null)
				playlist = currentPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1)
				loadTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		switch(menuitem.getItemId())
		{
			// Jumps to the playlist's current track, or shows a toast when the playlist has none
			// (-1) or no playlist is loaded.
			case R.id.goto_current_track:
				String toastText;
				if(playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if(currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					toastText = getString(R.string.no_current_track);
				}
				else
				{
					toastText = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
				if(isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.rewind:
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if(currentAudioItem != null)
							audioCacheService.setProgress(currentAudioItem.uri, 0);
					}
					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Builds "title (album, album, date) uri" and shares it through a plain-text SEND
			// intent. Section and category both read album, so a non-empty album appears twice.
			// Example: title "Ep", album "S" and a parseable date give "Ep (S, S, <date>) <uri>".
			case R.id.share:
				String description = "";
				String title = getTitle().toString();
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						String trackTitle = audioItem.title;
						String section = audioItem.album;
						String category = audioItem.album;
						String date = audioItem.date;
						boolean hasSection = section != null && section.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if(hasSection || hasCategory || hasDate)
						{
							trackTitle += " (";
							if(hasSection)
							{
								trackTitle += section;
								if(hasCategory)
									trackTitle = trackTitle + ", " + category;
								if(hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null)
										trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasCategory)
							{
								trackTitle += category;
								if(hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null)
										trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							// With only a date the text comes with no comma, as in "Ep (<date>)".
							// An unparseable date then leaves "Ep ()".
							if(hasDate && !hasSection && !hasCategory)
							{
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null)
									trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += audioItem.uri;
						description = trackTitle;
					}
					// With a playlist but no item at trackIndex, description is still "" and the
					// shared text is built from an empty title.
					title = description;
				}
				Intent share = new Intent("android.intent.action.SEND");
				share.setType("text/plain");
				share.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, title));
				startActivity(share);
				return true;
			case R.id.preferences:
				Intent localIntent = new Intent(this, PodcastPreferences.class);
				startActivity(localIntent);
				return true;
			// When the cache service is not bound, the download is requested through a
			// started-service intent with autoplay off.
			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent intDownload = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intDownload.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intDownload);
				}
				return true;
			case R.id.cancel_download:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent intDelete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intDelete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intDelete);
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuitem);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility every time the menu is shown. Goto needs the service on this playlist
	 * and a current index that is set and differs from the shown track. The download items also
	 * need downloadsEnabled, and here cancel covers both QUEUED and DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if(downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);
			if(downloadItem != null)
				downloadItem.setVisible(downloadable && canStartDownload(uri));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			if(deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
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
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * trackIndex is stored under "Track", the key onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * Resolves the playlist and loads a track, reads the play-mode preference, binds both
	 * services, re-selects the cache files if already connected, registers the receivers and sets
	 * up the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(playlist == null)
			playlist = Podcast24820_PlaylistManager.getCurrentPlaylist();
		if(playlist != null)
		{
			// A restored index takes precedence over the intent's TRACK_INDEX extra.
			if(this.trackIndex != -1)
			{
				loadTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
						loadTrack(index);
				}
			}
		}
		playerMode = PodcastPreferences.getPlayMode(this);
		if(!audioServiceConnected && !audioBindPending)
		{
			audioBindPending = true;
			// The playback service is only bound here, with player type 2; startAndBindAudio
			// starts it when the user plays.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceConnected && !cacheBindPending)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceConnected && audioCacheService != null)
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24820_cache.dat");
		}
		// The actions registered here are the ones AudioServiceReceiver handles.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// On the first start no service is bound yet, so this only finds the bar; the connect
		// callback calls setupSeekBar again.
		setupSeekBar();
	}

	/**
	 * Saves the cache through the static helper, unbinds whichever services are connected,
	 * unregisters every receiver and drops the cached views so the next onStart looks them up
	 * again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if(audioServiceConnected)
		{
			// The pending flags are reset only inside these branches, that is, only when the
			// connection had completed.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if(cacheServiceConnected)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusView = null;
		seekBar = null;
	}

	/**
	 * Listens for playback broadcasts. It applies state changes for the shown track, keeps the bar
	 * and saved progress in step with position updates, follows the service to a new track and
	 * shows errors. NOW_PLAYING_TEXT_CHANGED is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// The state is applied only for player type 2, when the broadcast item is the
				// playlist's current item and that item is the shown track. Any other combination
				// resets the controls to idle.
				if(playerType == 2 && Podcast24820_Episode.this.playlist != null && currentItem != null
						&& Podcast24820_Episode.this.playlist.getCurrentIndex() == Podcast24820_Episode.this.trackIndex
						&& currentItem.isSameAs(Podcast24820_Episode.this.playlist.getCurrentItem()))
				{
					// valueOf throws if the STATE extra is null or names no PlaybackState.
					Podcast24820_Episode.this.applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					// Starting playback can change which track is current, so the goto item is
					// rechecked.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						Podcast24820_Episode.this.updateGotoItem();
				}
				else
				{
					Podcast24820_Episode.this.resetProgress();
					Podcast24820_Episode.this.setPlayingControls(false);
					Podcast24820_Episode.this.stopBlinking();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for other files are ignored. A match moves the bar and also stores the
				// position as saved progress.
				if(Podcast24820_Episode.this.isCurrentFile(file))
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if(Podcast24820_Episode.this.getSeekBar() != null)
					{
						Podcast24820_Episode.this.seekBar.setProgress(position);
						Podcast24820_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					if(Podcast24820_Episode.this.audioCacheService != null)
						Podcast24820_Episode.this.audioCacheService.setProgress(file, position);
				}
			}
			else if(!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
				{
					int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
					// The screen follows the service to its new track only while the service plays
					// this playlist and the index differs from the one shown.
					if(index != Podcast24820_Episode.this.trackIndex && Podcast24820_Episode.this.isPlaylistPlaying())
						Podcast24820_Episode.this.loadTrack(index);
				}
				else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)
						&& Podcast24820_Episode.this.audioService != null)
				{
					Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(View view)
		{
			// pausePlayback ignores the tap unless the service is on the shown track.
			Podcast24820_Episode.this.pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public final void onClick(View view)
		{
			Podcast24820_Episode.this.startPlayback(Podcast24820_Episode.this.playerMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24820");
		}
	}

	/**
	 * Reacts to cache events for the shown URI only. Events for other URIs are ignored, as are
	 * those with an empty or missing FROM_URI or FILE extra.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Either of the two cache file names selected when the service connects triggers a
				// menu refresh.
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24820_cache.dat")))
					Podcast24820_Episode.this.updateMenuItems();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24820_Episode.this.getCurrentFileUri()))
					Podcast24820_Episode.this.updateMenuItems();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24820_Episode.this.getCurrentFileUri()))
				{
					Podcast24820_Episode.this.hideDownloadProgress();
					Podcast24820_Episode.this.updateMenuItems();
					// DOWNLOADED is shown and also persisted. If the service is on this track, the
					// live position is saved along with it.
					Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.DOWNLOADED);
					Podcast24820_Episode.this.saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24820_Episode.this.getCurrentFileUri()))
				{
					Podcast24820_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
					if(Podcast24820_Episode.this.handler != null)
					{
						// Restore the regular status text after a short delay
						Podcast24820_Episode.this.handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if(Podcast24820_Episode.this.audioService != null)
								{
									if(Podcast24820_Episode.this.audioService.isPlaying())
										Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.PLAYING);
									else if(Podcast24820_Episode.this.audioService.isPaused())
										Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.PAUSED);
									else if(Podcast24820_Episode.this.audioCacheService != null)
										Podcast24820_Episode.this.setStatusForCache(Podcast24820_Episode.this.audioCacheService.getStatus(Podcast24820_Episode.this.getCurrentFileUri()));
								}
								else if(Podcast24820_Episode.this.audioCacheService != null)
								{
									Podcast24820_Episode.this.setStatusForCache(Podcast24820_Episode.this.audioCacheService.getStatus(Podcast24820_Episode.this.getCurrentFileUri()));
								}
								Podcast24820_Episode.this.updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast24820_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24820_Episode.this.getCurrentFileUri()))
				{
					Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.CANCELLED);
					Podcast24820_Episode.this.updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24820_Episode.this.getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message format;
					// otherwise the generic ERROR label.
					if(errorMessage != null && errorMessage.length() > 0)
						Podcast24820_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.ERROR);
					Podcast24820_Episode.this.updateMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(Podcast24820_Episode.this.getCurrentFileUri()))
				{
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if(status != null)
					{
						// valueOf throws if the STATUS extra names no CacheStatus.
						Podcast24820_Episode.this.setStatusForCache(CacheItem.CacheStatus.valueOf(status));
						Podcast24820_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown URI. Broadcasts for other
	 * URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
						// With a known total, the text shows bytes so far of the total and the bar
						// shows both values in the same progress units. With an unknown total of
						// 0, only the byte count is shown and the bar is left alone.
						if(totalBytes > 0L)
						{
							String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(status);
							// Both values go through the same conversion, so the bar hides once
							// the converted progress reaches the converted total.
							showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						}
						else
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String canceledUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(canceledUri != null && canceledUri.length() > 0)
				{
					if(canceledUri.equals(getCurrentFileUri()))
					{
						// The progress bar is hidden and the menus are refreshed, so download is
						// offered again.
						setStatusForCache(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String errorUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(errorUri != null && errorUri.length() > 0)
				{
					if(errorUri.equals(getCurrentFileUri()))
					{
						String err = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						// A non-empty error message is shown through the error_message format;
						// otherwise the generic ERROR label. The progress bar is hidden in both
						// cases.
						if(err != null && err.length() > 0)
						{
							String message = context.getString(R.string.error_message, err);
							setStatusMessage(message);
						}
						else
						{
							setStatusForCache(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

}
