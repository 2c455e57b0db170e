/*
 * Shows one podcast episode from a playlist and drives its playback and offline download. The
 * activity binds to an audio service and an audio cache service in onStart and unbinds from both
 * in onStop, and over the same span three local broadcast receivers turn service broadcasts into
 * seek bar, play/pause button, status text and menu updates. The fields playlist and trackIndex
 * pick the shown episode, and most helpers read them through getCurrentFileUri or the
 * isServiceOnTrack and isPlaylistPlaying checks. Play requests leave startPlayback as service
 * intents that play locally, stream or download, depending on the item's kind, its cache state and
 * the preferred play mode. Seek positions are copied into the cache service so a later visit can
 * restore an episode's progress.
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
 * The overrides near the end give AndromoActivity its content layout, title, activity type,
 * activity class list and ad decision.
 */
public class Podcast24940_Episode extends AndromoActivity
{
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and
	 * loadTrack uses it to build the analytics category name.
	 */
	int podcastSlot = -1;

	/**
	 * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static gate that shouldShowAds asks with the key "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	private AudioService audioService;
	/**
	 * Set to true only after onServiceConnected gets a non-null service. Cleared in onStop and
	 * onServiceDisconnected.
	 */
	private boolean audioBound;
	/**
	 * Set before each bindService call so onStart does not issue a second bind while one is still
	 * outstanding. Reset only in onStop.
	 */
	private boolean audioBindPending;

	private AudioCacheService cacheService;
	/**
	 * Unlike audioBound, this is set in onServiceConnected before the null check on the service
	 * instance.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A value of -1 means no episode is shown. loadTrack assigns it only after the playlist
	 * returns an item for the index, and onCreate may restore it from saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Can be swapped for the audio service's own Playlist instance in audioConnection, so both
	 * sides then share current index and playback state.
	 */
	private Playlist playlist;

	/**
	 * Defaults to streaming. Overwritten from preferences in each onStart, and used by the play
	 * button and by context item 15.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private boolean shareEnabled = true;

	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	/**
	 * Posts the delayed status refresh after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Attached to the play button, and to buttonsView whenever updatePlayPauseButtons reports not
	 * playing.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// The mode is read at click time, so a preference change picked up by the next onStart
			// applies to the next press.
			startPlayback(playbackMode);


			Analytics.logEvent("Podcast Episode", "Play", "Podcast24940");
		}
	}

	/**
	 * Container whose click listener updatePlayPauseButtons swaps between the pause and play
	 * listeners, so a tap anywhere on it toggles playback.
	 */
	private View buttonsView;

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Bound in onStart and in startAudioService. On connect it reconciles this activity's playlist
	 * with the one the audio service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the audio service; get the service instance from the binder
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			// If the binder no longer holds a service, the method returns without marking the
			// connection bound.
			if (audioService == null) return;

			audioBound = true;

			// Set the current track's seek bar max, progress, and text views
			setupSeekBar();

			// Three cases follow. If the service has no playlist, ours is handed over. If it holds
			// the same playlist, the service's copy is adopted. If it holds a different one, ours
			// replaces it only when the service is not preparing, playing or paused, so audio
			// started elsewhere is not cut off.
			if (playlist != null)
			{
				// Check to see if we need to load a new playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Transfer the playlist to the AudioService
					audioService.setPlaylist(playlist);
					// Player type 2 marks this episode player. AudioServiceReceiver ignores state
					// broadcasts that carry any other type.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Same playlist; use the service's copy
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
					servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
					servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
				{
					// Transfer the playlist to the AudioService
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so the goto item reflects the service state just
				// learned.
				supportInvalidateOptionsMenu();

				// Resumes blinking only when the service is paused on exactly the shown track of
				// the shown playlist.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem serviceItem = playlist.getCurrentItem();
					if (serviceItem != null)
					{
						if (serviceItem.isSameAs(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
			}
			else
			{
				// We started the activity without a playlist; check to see if the AudioService has a
				// playlist that we can resume
				Playlist servicePlaylist = audioService.getPlaylist();
				// Resumes only a non-empty playlist that was started by this kind of player (type
				// 2).
				if (servicePlaylist == null || servicePlaylist.size() <= 0 || audioService.getPlayerType() != 2)
				{
					return;
				}

				// If the playlist belongs to this activity then resume the playlist
				String podcastName = Podcast24940_Episode.this.getClass().getName();
				// The owner name is matched by equality or by containment in this class's full
				// name.
				if (podcastName.equals(servicePlaylist.ownerName) || podcastName.contains(servicePlaylist.ownerName))
				{
					playlist = servicePlaylist;
					// Shows the episode the service is currently on.
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Called when the connection with the service is unexpectedly lost
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Bound from onStart. On connect it selects the cache files and then shows cached status and
	 * progress for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the audio cache service; get the service instance from the binder
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;
			if (cacheService == null) return;

			// Selects the shared cache file and merges in the podcast-specific one. onStart
			// repeats the same pair when already bound, and the LOADED receiver reacts to either
			// file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24940_cache.dat");

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					refreshCacheStatus(item.uri);

					// When the audio service is already on this track, its live position wins, so
					// the cached progress is not restored over it.
					boolean audioQueued = false;
					if (audioService != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex)
						{
							audioQueued = true;
						}
					}

					if (!audioQueued)
					{
						restoreCachedProgress(item.uri);
					}
				}

				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Called when the connection with the service is unexpectedly lost
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Uses the cache status unless it is NONE. For example, an uncached file reporting NONE yields
	 * the fallback PLAYING, while DOWNLOADED passes through unchanged. getCacheState also returns
	 * NONE when the cache service is unbound, so the fallback covers that case too.
	 */
	private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus cacheState = getCacheState(fileUri);
		return cacheState != CacheItem.CacheStatus.NONE ? cacheState : fallback;
	}

	/**
	 * Each tick flips the current-time text. Starting from blinkOn false, a tick hides the text
	 * and sets blinkOn to true; the next tick shows it again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the current time text view
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Kept from the last applyThemeColors call that passed a header colour other than -1.
	 */
	private int headerColor;

	/**
	 * Starting tint used until applyTint resolves a colour from the toolbar theme or receives one
	 * explicitly.
	 */
	private int tintColor = -536870913;

	/**
	 * Started by setupSeekBar. It reposts itself every 1000 ms only while the service is playing,
	 * so once playback pauses or stops it runs once more and ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null) return;

			// Progress is written only when the service plays or pauses the shown track of the
			// same playlist.
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean updateProgress = false;

				// We're playing something. Is it this episode?
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
				{
					updateProgress = true;
				}

				if (updateProgress)
				{
					// Update the seek bar progress
					int position = audioService.getPosition();
					// A zero or negative position shows the seek bar at the start with "0:00".
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// The stream hasn't started yet, or it finished
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					// only update if we're playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Registered in onStart for state, position, now-playing text, track change and error
	 * broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state and update the appropriate controls
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Make sure this is the type of broadcast we're expecting
				if (playerType != 2 || playlist == null || currentItem == null)
				{
					// Reset the seek bar
					resetSeekBar();

					// Show the play button
					updatePlayPauseButtons(false);

					stopBlink();

					return;
				}

				// Make sure this is our current track
				if (playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Reset the seek bar
					resetSeekBar();

					// Show the play button
					updatePlayPauseButtons(false);

					stopBlink();

					return;
				}

				// Enum.valueOf throws when the extra is null or names no PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				// Update the play / pause button visibility
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

				if (playbackState == AudioService.PlaybackState.Playing)
				{
					setupSeekBar();
					stopBlink();

					// Shows a cache-specific status such as DOWNLOADED if there is one, and
					// PLAYING otherwise.
					CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
					showCacheState(cacheState);
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					// Blink the current time text view while paused
					startBlink();

					showCacheState(CacheItem.CacheStatus.PAUSED);
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					// Reset the seek bar
					resetSeekBar();

					stopBlink();

					CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
					showCacheState(cacheState);
				}
				else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopBlink();
					// Shows "buffering" only for remote items not yet in the cache. Cached files
					// skip the buffering stage.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							boolean cached = false;
							if (cacheService != null)
							{
								cached = cacheService.isCached(item.uri);
							}

							// Cached items are already downloaded before playing. Streaming items buffer.
							if (item.isRemote() && !cached)
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// Update the goto menu item if we're active
				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateGotoItem();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only update if this the item that is current while the activity is active
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for other files are ignored. isCurrentTrack also rejects a missing or
				// zero-length name.
				if (isCurrentTrack(fileName))
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					// Update the cache so resume has the most current progress
					if (cacheService != null)
					{
						// Storing every position update keeps the cached resume point current even
						// if the activity stops mid-episode.
						cacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Do nothing
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// Update the view, but don't revert to the current track
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// A track change is followed only when the service plays this playlist, and only
				// if it moved away from the shown track.
				if (isPlaylistPlaying() && trackIndex != Podcast24940_Episode.this.trackIndex)
				{
					loadTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * A zero-length name is rejected, so the fallback result of getCurrentFileUri never counts as
	 * a match.
	 */
	private boolean isCurrentTrack(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false while
	 * the cache service is unbound. It decides whether a download can be offered or started.
	 */
	private boolean isStreamable(String fileName)
	{
		if (cacheService == null) return false;

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus != CacheItem.CacheStatus.QUEUED &&
			cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
			cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
			cacheStatus != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Counts only DOWNLOADING. updateMenuItems uses this check, while onPrepareOptionsMenu and the
	 * context menu use isQueuedOrDownloading, which also counts QUEUED.
	 */
	private boolean isDownloading(String fileName)
	{
		if (cacheService == null) return false;

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (cacheService == null) return false;

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.QUEUED ||
			cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * NONE stands in for "unknown" while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheState(String fileName)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(fileName);
		}

		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * The strictest check: the service holds the same playlist and is on the shown track index.
	 */
	private boolean isServiceOnTrack()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * Only requires the service to hold the same playlist, on any track.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks only at this playlist's own current index and does not consult the service.
	 */
	private boolean isPlaylistCurrent()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Registered in onStart. Most branches act only when the broadcast's file matches the shown
	 * episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				// Update the menu
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Reacts only to the two cache files selected in cacheConnection.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24940_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Update the menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Hide the progress bar
					hideDownloadProgress();

					// Update the menu
					updateMenuItems();

					// Update the cache status
					showCacheState(CacheItem.CacheStatus.DOWNLOADED);

					// Mark the download complete in the cache, keeping the current position if there is one
					if (cacheService != null && playlist != null)
					{
						// -1 stands for "no audio service on this track". In that case only the status is
						// changed and the stored progress is left as it is.
						int position = -1;
						if (isServiceOnTrack())
						{
							position = audioService.getPosition();
						}

						if (position != -1)
						{
							cacheService.setProgressWithStatus(fileName, position, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Update the status message and menu
					setStatusMessage(context.getString(R.string.status_deleted));

					// The "deleted" message stays visible for 4500 ms before it is replaced with
					// the track's real playback or cache status.
					if (uiHandler != null)
					{
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheState(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheState(CacheItem.CacheStatus.PAUSED);
									}
									else if (cacheService != null)
									{
										showCacheState(cacheService.getStatus(getCurrentFileUri()));
									}
								}
								else if (cacheService != null)
								{
									showCacheState(cacheService.getStatus(getCurrentFileUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					// The toast appears immediately, while the status text catches up after the
					// delay.
					Toast.makeText(Podcast24940_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Update the status message
					showCacheState(CacheItem.CacheStatus.CANCELLED);

					// Update the menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Update the status message and menu
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A message supplied by the service is shown instead of the generic error
					// label.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheItem.CacheStatus.ERROR);
					}

					// Update the menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update the status text
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null)
					{
						// Enum.valueOf throws on a status name that is not a CacheStatus constant.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						showCacheState(status);

						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for downloader progress, cancellation and error broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					// Update the downloading progress
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", (long)0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", (long)0);

					// A zero or missing total means the size is unknown. Only the else branch runs
					// then, and the progress bar is left untouched.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Progress and max go through the same helper before being applied to the
						// bar.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						// Looked up lazily so the bar is found even if the controls were inflated
						// after an earlier lookup failed.
						if (Podcast24940_Episode.this.downloadProgress == null)
						{
							Podcast24940_Episode.this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (Podcast24940_Episode.this.downloadProgress != null)
						{
							Podcast24940_Episode.this.downloadProgress.setMax(max);
							Podcast24940_Episode.this.downloadProgress.setProgress(progress);

							// Hide the bar once the progress reaches the total size
							Podcast24940_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// The total size is unknown; show only the downloaded size
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update the menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Update the status message
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					showCacheState(CacheItem.CacheStatus.CANCELLED);

					// Remove the progress bar
					hideDownloadProgress();

					// Update the menu
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Update the status message
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheItem.CacheStatus.ERROR);
					}

					// Remove the progress bar
					hideDownloadProgress();

					// Update the menu
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Inflates the episode controls, wires the play and pause controls, and resolves the podcast
	 * slot. Loading the track depends on playlist, which onStart fills in.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24940_activity_title);

		// Inflate the episode controls view stub
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.episode_controls);
			// With -1, which is View.NO_ID, the inflated view keeps the id given in its own
			// layout.
			controls.setInflatedId(-1);
			View view = controls.inflate();
			if (view == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the button opens the menu built in onCreateContextMenu.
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

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastSlot == -1)
		{
			podcastSlot = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940");
		}

		// See if we have a bundle to work with
		if (bundle != null)
		{
			// On a fresh instance playlist is still null at this point, so the restored index is
			// loaded later by onStart.
			trackIndex = bundle.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					loadTrack(trackIndex);
				}
			}
		}

		// Also runs only when playlist is already set.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyTint to take the text colour from the toolbar theme.
		applyTint(-1);
	}

	/**
	 * A textColor of -1 resolves the colour from the toolbar theme attribute. If that attribute is
	 * absent (0), tintColor keeps its previous value. Any other value is used directly. The result
	 * tints both icons and the five text views below.
	 */
	private void applyTint(int textColor)
	{
		if (textColor == -1)
		{
			// If no text color specified then we'll use the activity's base theme
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusTxt = (TextView)findViewById(R.id.status_text);
		if (statusTxt != null)
		{
			statusTxt.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		// Always reports this activity as a home activity to the base class.
		return true;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
	 * updateGotoItem can toggle them without waiting for a menu rebuild.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflater and menu on to the base class's createOptionsMenu for any further
		// items.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Recomputes visibility every time the menu is invalidated. For example, a remote uncached
	 * episode with status NONE shows Download and hides Cancel and Delete.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// Goto is shown only when the service plays this playlist and its current index is
				// set and differs from the shown track.
				gotoTrackItem.setVisible(playlistPlaying && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Without a bound cache service the download state is unknown, so all three cache items
		// are hidden.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			// Get the status of the current track
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(fileName);

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && isStreamable(fileName));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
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
			case R.id.download:
				// When unbound, a DOWNLOAD intent to the cache service starts the same download,
				// so the item works before binding completes.
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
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
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;
			// Rewinds the service. The stored progress is reset for the playlist's current item,
			// which may differ from the shown one, and the seek bar is reset only when the service
			// is on the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem serviceItem = playlist.getCurrentItem();
						if (serviceItem != null)
						{
							cacheService.setProgress(serviceItem.uri, 0);
						}
					}

					// Reset the seek bar
					if (getSeekBar() != null && isServiceOnTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share:
				// Falls back to the activity title when there is no playlist.
				String link = "";
				String linkTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Builds "title (artist, album, date) uri", leaving out empty parts. For
						// example, a title plus a date only gives "title (date) uri". A date that
						// DateParser cannot parse is dropped.
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}

								if (hasDate)
								{
									Date newDate = DateParser.parse(date);
									if (newDate != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date newDate = DateParser.parse(date);
									if (newDate != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date newDate = DateParser.parse(date);
								if (newDate != null)
								{
									title += DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}

						title += " ";
						link = title + currentItem.uri;
					}

					linkTitle = link;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, linkTitle));
				startActivity(shareIntent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Changes visibility, and invalidates the menu, only when the computed value differs, so
	 * repeated Playing broadcasts do not rebuild the menu.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isPlaylistCurrent();
			if (visible != show)
			{
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu but compares with each item's
	 * current state and invalidates the menu only if something changed. Unlike
	 * onPrepareOptionsMenu, it does not consult downloadEnabled, and its cancel check is
	 * isDownloading.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			// Get the status of the current track
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(fileName);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean show = downloadable && isStreamable(fileName);

				if (visible != show)
				{
					downloadItem.setVisible(show);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = downloadable && isDownloading(fileName);
				if (visible != show)
				{
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean show = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri());
				if (visible != show)
				{
					deleteItem.setVisible(show);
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
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns at once when no playlist is loaded or trackIndex is outside the playlist. Local and
	 * asset items play directly. Remote, non-live items play from the cache, stream in STREAM
	 * mode, or otherwise start a download. Every play intent carries the track index, player type
	 * 2 and the seek bar's position.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// Handing over the playlist first means the PLAY intent's TRACK_INDEX refers to this
		// playlist.
		if (audioService != null)
		{
			// Hand the playlist to the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		Intent playIntent;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			if (item.isLocalFile() || item.isAsset())
			{
				// Explicitly set the file to play locally
				playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				// The seek bar may hold restored cache progress, so playback resumes there. For
				// example, a bar at 90000 sends SEEK_TO 90000 and stores 90000 as the item's
				// progress.
				int seekTo = getSeekPosition();
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

				if (cacheService != null) cacheService.setProgress(item.uri, seekTo);

				showCacheState(CacheItem.CacheStatus.PLAYING);

				startAudioService(playIntent);
			}
			else if (!item.isLiveStream() && item.isRemote())
			{
				// Check if the file is in the cache
				if (cacheService != null)
				{
					if (cacheService.isCached(item.uri))
					{
						// Explicitly play locally
						playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

						cacheService.setProgress(item.uri, seekTo);

						CacheItem.CacheStatus newCacheStatus = CacheItem.CacheStatus.PLAYING;
						// Reports STREAMING instead if the service is already streaming this same
						// file.
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri))
						{
							if (audioService.isStreaming())
							{
								newCacheStatus = CacheItem.CacheStatus.STREAMING;
							}
						}

						showCacheState(newCacheStatus);

						startAudioService(playIntent);
					}
					else
					{
						if (playMode == PlayMode.STREAM)
						{
							// Explicitly stream
							playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

							cacheService.setProgress(item.uri, seekTo);

							CacheItem.CacheStatus newCacheStatus = CacheItem.CacheStatus.STREAMING;
							// Reports PLAYING instead if the service is already playing this file
							// from a local copy.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri))
							{
								if (audioService.isPlayingLocalFile())
								{
									newCacheStatus = CacheItem.CacheStatus.PLAYING;
								}
							}

							showCacheState(newCacheStatus);
							startAudioService(playIntent);
						}
						else if (isStreamable(item.uri))
						{
							// If the user doesn't want to stream then download it instead
							String fileName = item.uri;
							if (fileName != null && fileName.length() > 0)
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									// Saves the current position first so playback after the
									// download can start from it.
									cacheService.setProgress(item.uri, getSeekPosition());
									// Passes true where the plain menu download passes false. A
									// false return shows an error toast.
									if (!cacheService.startDownload(fileName, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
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

	/**
	 * Starting before binding keeps the service running after this activity unbinds. When not yet
	 * bound, the seek bar is set up later by onServiceConnected.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		// Bind to the audio service if we aren't already bound
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			return;
		}

		setupSeekBar();
	}

	/**
	 * Acts only when the service is on the shown track. The cache status is marked PAUSED before
	 * the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && isServiceOnTrack())
		{
			// Set the status of the current track
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}

			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(playIntent);
		}
	}

	/**
	 * Looks up the seek bar again each call. When the service is prepared on the shown track, it
	 * shows live duration and position and starts progressUpdater; otherwise it shows the cached
	 * progress. The change listener is replaced on every call.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playlistCurrent = playlistPlaying && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && playlistCurrent)
			{
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				// A duration of zero or less shows "0:00" as the total.
				setTotalTime(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying())
				{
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

				if (cacheService != null && item != null)
				{
					int cachePosition = cacheService.getProgress(item.uri);

					if (cachePosition > 0)
					{
						seekBar.setProgress(cachePosition);
						setCurrentTime(TimeFormatter.format(cachePosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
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
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Progress set by code also fires this callback. Reacting only to user drags
					// stops the app from seeking the service in response to its own updates.
					if (!fromUser || audioService == null)
					{
						return;
					}

					boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playlistCurrent = playlistPlaying && audioService.trackIndex == trackIndex;
					// When the shown track is not the one playing, only the text and the cached
					// progress change, so the next play starts from the dragged point through
					// getSeekPosition.
					if (playlistCurrent)
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));

					if (cacheService != null)
					{
						cacheService.setProgress(getCurrentFileUri(), progress);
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

			// The pause button shows only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && playlistCurrent);
		}
	}

	/**
	 * Lazily finds the seek bar, because onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * Does nothing while unbound. A stored position of zero, or no seek bar, resets the bar to the
	 * start.
	 */
	private void restoreCachedProgress(String fileName)
	{
		if (cacheService != null)
		{
			int position = cacheService.getProgress(fileName);

			// Runs after loadTrack sets the bar's max, because SeekBar.setProgress clamps to the
			// current max.
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	private void startBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Makes the time text visible again after stopping, so the timer does not leave it hidden
	 * mid-blink.
	 */
	private void stopBlink()
	{
		if (blinkController == null || currentTimeText == null) return;

		blinkController.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the three views lazily and shows exactly one of play or pause, matching the listener
	 * put on buttonsView.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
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

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other status shows its label.
	 */
	private void showCacheState(CacheItem.CacheStatus cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (cacheState == CacheItem.CacheStatus.STOPPED || cacheState == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void refreshCacheStatus(String fileName)
	{
		if (cacheService == null) return;
		showCacheState(cacheService.getStatus(fileName));
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item there.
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

		return "";
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Ignores an index the playlist has no item for and leaves the current track shown. Otherwise
	 * it updates trackIndex, fills in the header texts, cache status, duration and stored
	 * progress, then syncs the menus and play state. It ends with one analytics event.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}

		trackIndex = index;

		String name = item.title;
		String descriptionText = item.description;
		String dateString = item.date;
		String dateText = "";

		if (dateString != null && dateString.length() > 0)
		{
			Date date = DateParser.parse(dateString);
			Date now = new Date();
			if (date != null)
			{
				// The date is shown relative to now, with minute resolution and abbreviated units
				// and month.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				// A date DateParser cannot read is shown as given.
				dateText = dateString;
			}
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(name);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && this.playlist != null)
		{
			// The position is shown 1-based. For example, index 2 in a 10-item playlist passes 3
			// and 10 to x_of_y.
			String trackIndicator = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null)
			{
				textView.setText(trackIndicator);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			textView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		if (artist != null && artist.length() > 0)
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
				artistText.setText(artist);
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

		// Set the current status text based on the cache status
		refreshCacheStatus(item.uri);

		// The download bar stays visible only while this file is still downloading.
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null)
			{
				// The duration is scaled by 1000 for the bar, so 1800 gives a max of 1800000,
				// while the total-time text formats the unscaled value with formatSeconds.
				seekBar.setMax(item.duration * 1000);
			}
		}

		restoreCachedProgress(item.uri);

		// Update the menu
		updateGotoItem();
		updateMenuItems();

		// If the items playing or paused update the button visibility appropriately
		syncPlayerState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastSlot) + ")", "Show Track", item.title);
	}

	/**
	 * Applies the service's state to the controls the same way the state broadcast does, but reads
	 * it directly from the bound service.
	 */
	private void syncPlayerState()
	{
		if (audioService == null)
		{
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			// Set the current track's seek bar max, progress, and text views
			setupSeekBar();

			stopBlink();

			String fileName = getCurrentFileUri();
			CacheItem.CacheStatus cacheState = resolveCacheState(fileName, CacheItem.CacheStatus.PLAYING);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// Blink the current time text view while paused
			startBlink();

			showCacheState(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// Reset the seek bar
			resetSeekBar();

			stopBlink();

			String fileName = getCurrentFileUri();
			CacheItem.CacheStatus cacheState = resolveCacheState(fileName, CacheItem.CacheStatus.STOPPED);
			showCacheState(cacheState);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					boolean cached = false;
					if (cacheService != null)
					{
						cached = cacheService.isCached(item.uri);
					}

					// Cached items are already downloaded before playing. Streaming items buffer.
					if (item.isRemote() && !cached)
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Clears the progress and time text but keeps the bar's max.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Builds the long-press menu from cache and playback state using item ids 11 to 19, which
	 * onContextItemSelected handles. Local or cached files get play, pause and stop. Downloadable
	 * files get download, cancel, stream, pause and stop entries as they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			// Get the status of the current track
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(fileName);

			if (!downloadable)
			{
				if (audioService == null)
				{
					if (!isServiceOnTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isServiceOnTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServiceOnTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				if (downloadEnabled)
				{
					if (isStreamable(fileName))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(fileName))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Offer streaming unless the file is already streaming, downloading, downloaded, playing or paused
				String streamFileName = getCurrentFileUri();
				CacheItem.CacheStatus cacheStatus;
				// cacheStatus is assigned inside the first comparison. The && short-circuit
				// guarantees it is set before the later comparisons read it.
				boolean canStream = cacheService != null &&
					(cacheStatus = cacheService.getStatus(streamFileName)) != CacheItem.CacheStatus.STREAMING &&
					cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
					cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
					cacheStatus != CacheItem.CacheStatus.PLAYING &&
					cacheStatus != CacheItem.CacheStatus.PAUSED;
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isServiceOnTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Add the rewind option to the playback menu if the seekbar has advanced past 0
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Add the delete item if the file is cached
			boolean inCache = cacheService.isCached(getCurrentFileUri());
			if (inCache)
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id already in the menu, so adding the same id twice leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case 11: // Download & Play
			{
				if (playlist == null) return true;

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Builds a pending intent for this track, which is passed to the cache service
					// as the autoplay intent either directly or through the AUTOPLAY_INTENT extra.
					int requestId = RequestCodes.next();
					PendingIntent intent = Podcast24940.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestId);

					if (cacheService != null)
					{
						cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, intent);
					}
					else
					{
						Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
						startService(downloadIntent);
					}

					Analytics.logEvent("Podcast Episode", "Play", "Podcast24940");
				}

				return true;
			}
			case 12: // Download
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;
			case 13: // Cancel Download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}

				return true;
			case 14: // Stream
				startPlayback(PlayMode.STREAM);

				Analytics.logEvent("Podcast Episode", "Play", "Podcast24940");
				return true;
			case 15: // Play
				startPlayback(playbackMode);

				Analytics.logEvent("Podcast Episode", "Play", "Podcast24940");
				return true;
			case 16: // Pause
				// Checked again here because the service may have moved to another track since the
				// menu was built.
				if (isServiceOnTrack())
				{
					pausePlayback();
				}

				return true;
			case 17: // Stop
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			case 18: // Rewind
				// Same rewind steps as the options-menu rewind item.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem serviceItem = playlist.getCurrentItem();
						if (serviceItem != null)
						{
							cacheService.setProgress(serviceItem.uri, 0);
						}
					}

					// Reset the seek bar
					if (getSeekBar() != null && isServiceOnTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			case 19: // Delete
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * A header colour of -1 leaves the backgrounds alone. The text colour goes to applyTint, where
	 * -1 again means "use the theme".
	 */
	@Override
	protected final void applyThemeColors(int headerColor, int textColor)
	{
		if (headerColor != -1)
		{
			this.headerColor = headerColor;

			// Try to get the LinearLayout
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.headerColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(this.headerColor);
			}
		}

		applyTint(textColor);
	}

	/**
	 * Reuses this instance for a new episode request. The playlist is replaced only when the
	 * manager has one, and an index of -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);

			Playlist newPlaylist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * onCreate reads the index back from the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(bundle);

		// Save the track
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * Picks the playlist and track, reads the play mode, binds both services, registers the three
	 * receivers and sets up the seek bar. Until the audio service connects, setupSeekBar only
	 * finds the view, because audioService is still null.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24940_PlaylistManager.getCurrentPlaylist();
		}

		int index = -1;
		if (playlist != null)
		{
			// A track index kept from before, or restored from saved state, takes priority over
			// the launching intent's index.
			if (trackIndex != -1)
			{
				index = trackIndex;
				loadTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}

		// Read the preferred play mode
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
		// needed, and startAudioService starts it when playback is requested.
		if (!audioBound && !audioBindPending)
		{
			audioBindPending = true;

			// Bind to the audio service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;

			// Start and bind to the audio cache service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after this activity
			// unbinds.
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24940_cache.dat");
		}

		// Each receiver field is null after onStop, so a receiver is registered once per start and
		// unregistered once per stop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Set up the seek bar for the current track
		setupSeekBar();
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Make a request to save the cache to disk
		AudioCacheService.requestSaveCache(this, cacheService);

		if (audioBound)
		{
			// Unbind from the service
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			// Unbind from the service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so it does not keep toggling a view after the activity is gone.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Supplies the base class with the activity class names from the activity_000_classes
		// array.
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
		return getString(R.string.Podcast24940_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads depend on the shared gate's answer for the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// onCreate looks up the controls stub and the other views by id inside this layout,
		// checking each lookup for null.
		setContentView(R.layout.audio_episode_main);
	}
}
