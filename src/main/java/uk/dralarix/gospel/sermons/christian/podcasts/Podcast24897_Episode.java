/*
 * Shows one episode from a shared playlist and drives its playback, streaming and download through
 * two bound services: AudioService for playback and AudioCacheService for downloaded files, cache
 * status and saved positions. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers. Those receivers feed state, position, track, download
 * and cache events back into the status text, seek bar, play/pause buttons and menu items. onStop
 * saves the cache, unbinds both services and unregisters the receivers, so both service references
 * stay null from stop until the next connection callback. Most handlers compare an event's file
 * against getCurrentUrl(), the URI of the item at trackIndex, and ignore events for other files.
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

public class Podcast24897_Episode extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate looks up this activity's index; showTrack uses it to build the
	 * analytics category name.
	 */
	int podcastId = -1;

	/**
	 * Static, so all instances share one gate; shouldShowAds asks it with the key "none".
	 */
	private static AdGate adsHelper = new AdGate();
	/**
	 * Posts the delayed status refresh that follows a cache deletion.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * True only after onServiceConnected received a live service. audioBindRequested keeps onStart
	 * from binding twice while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * Same pairing as the audio flags, for the cache service. Unlike the audio side, the connected
	 * flag is set even when the binder's reference is empty, so onStop still unbinds.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped on each statusBlinker tick. The tick shows currentTimeText when this is true and
	 * hides it when false, so the time flashes.
	 */
	private boolean statusBlinkVisible;
	/**
	 * Position in playlist of the episode on screen; -1 means none shown yet. onSaveInstanceState
	 * stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * Holds the colour that applyThemeColors receives as oldIndex.
	 */
	private int backgroundColor;
	private Playlist playlist;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB text and icon tint, white with alpha 0xdf; applyColors replaces it.
	 */
	private int textColor = 0xdfffffff;
	private ProgressBar downloadProgress;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Always true here, so onCreateOptionsMenu keeps the share item and pins it as an action.
	 */
	private boolean shareEnabled = true;
	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, which is why every updater checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Starts as STREAM and is re-read from PodcastPreferences in each onStart; used by the play
	 * button and the context menu's play entry.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Reconciles this activity's playlist with the one the audio service already holds, so that
	 * opening an episode does not break playback already in progress.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// The binder carries the service through serviceRef. If get() yields nothing, the
			// callback returns before marking the connection, leaving audioServiceConnected false.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceRef.get();

			if (audioService == null)
			{
				return;
			}

			audioServiceConnected = true;

			// Runs before the playlist reconciliation below, so the seek bar first reflects
			// whatever playlist the service held on arrival.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				// Case 1: the service has nothing to play, so it takes this playlist, tagged with
				// the player type value 2 used throughout this class.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// Case 2: same playlist. The service's instance is adopted so both sides share
					// one current index and playback state.
					playlist = currentPlaylist;
				}
				else if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
					(currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
					(currentPlaylist.playbackState != AudioService.PlaybackState.Paused))
				{
					// Case 3: a different playlist that is not preparing, playing or paused gets
					// replaced. If the service is busy with another playlist, nothing is changed
					// and this activity keeps its own.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the
				// go-to-current-track item against the service's playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, stopBlinking starts the blinker,
				// so the current time flashes while paused.
				if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == AudioService.PlaybackState.Paused))
				{
					AudioItem audioItem = playlist.getCurrentItem();

					if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem()) == true))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// check whether the service is already playing this activity's playlist
				Playlist currentPlaylist = audioService.getPlaylist();

				// With no playlist of its own yet, the activity adopts the service's non-empty
				// playlist. This happens only when it was created for player type 2 and belongs to
				// this class: either an exact match on activityClassName, or ownerName appearing
				// anywhere in this class's full name.
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0))
				{
					int playerType = audioService.getPlayerType();

					if (playerType == 2)
					{
						Class clazz = getClass();
						String className = clazz.getName();

						if (className.equals(currentPlaylist.activityClassName) ||
							className.contains(currentPlaylist.ownerName))
						{
							playlist = currentPlaylist;
							// Shows the service's current track, so reopening the screen lands on
							// what is playing.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponent)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};
	/**
	 * Once the cache service is bound, loads the cache files and brings the status, position and
	 * menus of the shown track up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceConnected = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file first and then merges this podcast's own file into
				// it. onStart repeats the same pair when the service is already connected.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24897_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// The status label comes from the cache first. The saved position is
						// applied only when live playback is not already driving the seek bar.
						refreshStatus(audioItem.uri);

						// Stays false unless the service holds this same playlist at this same
						// track. In that case position broadcasts own the seek bar, and a saved
						// cache position would overwrite the live one.
						boolean progressApplied = false;

						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist();

							if (playlist.isSamePlaylist(currentPlaylist))
							{
								if (audioService.trackIndex == trackIndex)
								{
									progressApplied = true;
								}
							}
						}

						if (progressApplied == false)
						{
							updateProgress(audioItem.uri);
						}
					}

					// Download, cancel and delete visibility depend on the cache, so they can only
					// be worked out now.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponent)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
	/**
	 * Each run flips currentTimeText between visible and invisible; nothing happens before that
	 * view has been looked up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second for the playing position. It reschedules itself only while
	 * isPlaying() is true, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playlistActive = isPlaylistActive();
				// The bar moves only when the service plays this playlist at the shown track;
				// otherwise the poll still reschedules but leaves the bar alone.
				boolean currentTrackPlaying = playlistActive && (audioService.trackIndex == trackIndex);

				if (currentTrackPlaying)
				{
					int position = audioService.getPosition();

					// A zero or negative position shows as 0:00 with the bar at the start.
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
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Turns playback broadcasts from AudioService into UI updates for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerTypeIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// True when the playlist's current index is the episode on screen.
				boolean currentTrackPlaying = ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));

				// Only a state change from player type 2 for the shown track, whose item matches
				// the playlist's current item, drives the controls. Any other state change resets
				// the bar to 0:00, shows the Play button and calls startBlinking, which stops the
				// blinker and leaves the time steadily visible.
				if ((playerTypeIndex == 2) && currentTrackPlaying && (audioItem != null) &&
					audioItem.isSameAs(playlist.getCurrentItem()))
				{
					setState(stateName);

					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the extra is missing.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
					{
						// Playing may have started on another track of this playlist, so the go-to
						// item's visibility is recomputed.
						updateGotoCurrentItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for any other file are ignored, so a different episode playing in the
				// background never moves this bar.
				boolean currentFile = isCurrentFile(file);

				if (currentFile)
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					if (audioCacheService != null)
					{
						// Storing the position in the cache is what lets the episode resume at
						// this point after the screen is reopened.
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field; the comparison below reaches the field through
				// Podcast24897_Episode.this.
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only while the service holds this playlist,
				// and only when the track differs from the one shown.
				if (isPlaylistActive() && trackIndex != Podcast24897_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// The generic error label is shown only while the audio service is bound.
				if (audioService != null)
				{
					Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and failure for the shown episode in the status line
	 * and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				// A missing or empty URI never matches, even though getCurrentUrl() returns ""
				// when no item is shown.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl()))
				{
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// When the total size is known, the text reads "x of y" and the bar is driven.
					// With a size of 0 (unknown), only the bytes received so far are shown and the
					// bar keeps its last state.
					if (size > 0)
					{
						String format = context.getString(R.string.downloading_x_of_y_bytesize);
						String downloadingText = TimeFormatter.formatProgress(context, progress, size, format);

						Podcast24897_Episode.this.setStatusText(downloadingText);

						// toProgressUnits turns both long byte counts into the int values
						// updateProgressBar takes; max and progress use the same conversion so
						// their ratio holds.
						Podcast24897_Episode.this.updateProgressBar(TimeFormatter.toProgressUnits(progress),
							TimeFormatter.toProgressUnits(size));
					}
					else
					{
						String format = context.getString(R.string.downloading_x_bytesize);
						String downloadingText = TimeFormatter.formatProgress(context, progress, format);
						Podcast24897_Episode.this.setStatusText(downloadingText);
					}

					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl()))
				{
					Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.CANCELLED);
					Podcast24897_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

					// A non-empty error message is shown through the error_message format;
					// otherwise the generic ERROR status label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						String errorText = context.getString(R.string.error_message, errorMessage);
						Podcast24897_Episode.this.setStatusText(errorText);
					}
					else
					{
						Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
					}

					Podcast24897_Episode.this.hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache-service events (loaded, downloading, downloaded, deleted, cancelled, error,
	 * status change) that concern the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Either of the two cache files this activity loads affects which download entries
				// apply, so the menu is refreshed.
				if ((filename != null) && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast24897_cache.dat")))
				{
					Podcast24897_Episode.this.updateMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						Podcast24897_Episode.this.updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						Podcast24897_Episode.this.hideDownloadProgress();
						updateMenuItems();
						Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Records DOWNLOADED in the cache. When the service is on this track, the
						// current play position is stored with it so playback can continue from
						// the local copy.
						if ((audioCacheService != null) && (playlist != null))
						{
							// The value -1 remains only when no audio service is on this track. In that
							// case just the status is stored, and the progress already in the
							// cache is kept.
							int playPosition = -1;

							// isCurrentTrackPlaying checks playlist and index only, so a paused
							// service on this track also supplies its position here.
							if (isCurrentTrackPlaying())
							{
								playPosition = audioService.getPosition();
							}

							if (playPosition != -1)
							{
								audioCacheService.setProgressWithStatus(fromUri, playPosition,
									CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						// Shows the "deleted" status for 4500 ms, then replaces it with the live
						// status.
						Podcast24897_Episode.this.setStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// The delayed task reads both service fields when it runs rather than
							// now, since either may have been unbound in the meantime. Playing or
							// paused states win; otherwise the cache's status for the current URL
							// is shown. With neither service bound, only the menu is refreshed.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying() == true)
										{
											Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused() == true)
										{
											Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else if (audioCacheService != null)
										{
											Podcast24897_Episode.this.updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
									else if (audioCacheService != null)
									{
										Podcast24897_Episode.this.updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast24897_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							String errorText = context.getString(R.string.error_message, errorMessage);
							Podcast24897_Episode.this.setStatusText(errorText);
						}
						else
						{
							Podcast24897_Episode.this.updateStatusText(CacheItem.CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if ((filename != null) && (filename.length() > 0))
				{
					if (filename.equals(getCurrentUrl()))
					{
						String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

						if (statusName != null)
						{
							// The cache broadcasts its status by enum name. valueOf throws for a
							// name that is not a CacheStatus constant.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							Podcast24897_Episode.this.updateStatusText(status);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * The cache's own status wins over the caller's fallback, unless the cache reports NONE or is
	 * unbound. For example, setState(Playing) on a track the cache lists as DOWNLOADED shows the
	 * DOWNLOADED label, while an unknown track shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallbackStatus)
	{
		CacheItem.CacheStatus status;

		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(file);
		}
		else
		{
			status = CacheItem.CacheStatus.NONE;
		}

		return (status != CacheItem.CacheStatus.NONE) ? status : fallbackStatus;
	}

	/**
	 * Plays in the mode read from preferences and logs a play event under this podcast's id.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(playMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24897");
		}
	}

	/**
	 * pausePlayback acts only when the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * The value 0xffffffff, which onCreate passes, makes the text colour come from the toolbar
	 * theme attribute. If that attribute resolves to 0, textColor keeps its previous value. Any
	 * other value is used directly.
	 */
	private void applyColors(int color)
	{
		if (color == 0xffffffff)
		{
			int styleThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (styleThemeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleThemeId));
			}
		}
		else
		{
			textColor = color;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null)
		{
			// SRC_IN keeps the icon's shape and alpha but replaces its colour with textColor.
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null)
		{
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);

		if (currentText != null)
		{
			currentText.setTextColor(textColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(textColor);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);

		if (totalText != null)
		{
			totalText.setTextColor(textColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);

		if (trackText != null)
		{
			trackText.setTextColor(textColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);

		if (dateText != null)
		{
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * Always starts the service so that it outlives this activity's binding. It binds only when
	 * not yet connected. When already connected, onServiceConnected will not run again, so the
	 * seek bar is refreshed here instead.
	 */
	private void startAudioIntent(Intent intent)
	{
		startService(intent);

		if (audioServiceConnected == false)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Skips an id the menu already holds, so branches that add the same entry never produce
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		MenuItem existingItem = menu.findItem(id);

		if (existingItem == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line, and every other status shows its label. The view is
	 * looked up lazily because onStop drops the cached reference.
	 */
	private void updateStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
			{
				statusText.setText("");
			}
			else
			{
				// This local shadows the statusText field; only the label string is held here.
				String statusText = status.getLabel(this);
				setStatusText(statusText);
			}
		}
	}

	/**
	 * Starts the shown track, or downloads it first, depending on the item's source and the play
	 * mode. The playlist is handed to the service with autoplay before the branches below, so a
	 * play request is served from this playlist. An index outside the playlist does nothing.
	 */
	private void playTrack(PlayMode playMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				// Local files and assets play at once with no cache check; the SEEK_TO extra
				// resumes from the position shown on the seek bar.
				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					// The same position goes to the cache, so the saved and the played offsets
					// agree.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}

					updateStatusText(CacheItem.CacheStatus.PLAYING);

					startAudioIntent(playIntent);
				}
				else if (audioItem.isLiveStream())
				{
					// nothing
				}
				else if (audioItem.isRemote())
				{
					// Remote items need the cache service to know whether a local copy exists;
					// without it, only a toast appears.
					if (audioCacheService == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isCached = audioCacheService.isCached(audioItem.uri);

						if (isCached == true)
						{
							Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);

							// A cached copy plays locally and shows PLAYING, unless the service is
							// already streaming this very file, in which case STREAMING is shown.
							CacheItem.CacheStatus queueOrPlay = CacheItem.CacheStatus.PLAYING;
							boolean currentUrl = (audioService != null) &&
								isCurrentFile(audioService.getCurrentItem().uri);

							if (currentUrl && audioService.isStreaming())
							{
								queueOrPlay = CacheItem.CacheStatus.STREAMING;
							}

							updateStatusText(queueOrPlay);

							startAudioIntent(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							// Stream mode plays the remote file directly and shows STREAMING,
							// unless the service is already playing a local copy of this file, in
							// which case PLAYING is shown.
							Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);

							CacheItem.CacheStatus queueOrPlay = CacheItem.CacheStatus.STREAMING;
							boolean currentUrl = (audioService != null) &&
								isCurrentFile(audioService.getCurrentItem().uri);

							if (currentUrl && audioService.isPlayingLocalFile())
							{
								queueOrPlay = CacheItem.CacheStatus.PLAYING;
							}

							updateStatusText(queueOrPlay);

							startAudioIntent(playIntent);
						}
						else
						{
							// In any other play mode the file is downloaded first, but only when
							// no download is queued, running or complete and it is not playing.
							// The seek bar position is saved first so that later playback can
							// resume there.
							boolean downloadable = isDownloadable(audioItem.uri);

							if (downloadable == true)
							{
								String filename = audioItem.uri;

								if ((filename != null) && (filename.length() > 0))
								{
									boolean sdCardAvailable = StorageUtils.isExternalStorageAvailable();

									if (sdCardAvailable == true)
									{
										int seekPosition = getSeekPosition();
										audioCacheService.setProgress(audioItem.uri, seekPosition);

										// A false result from startDownload is reported with a
										// toast; nothing else changes.
										boolean result = audioCacheService.startDownload(filename, true);

										if (result == false)
										{
											String message = getString(R.string.error_unable_to_start_download);
											Toast.makeText(Podcast24897_Episode.this, message, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										String message = getString(R.string.error_external_storage_not_available);
										Toast.makeText(Podcast24897_Episode.this, message, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of Play and Pause is visible. The surrounding buttons view is rewired as well,
	 * so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			View.OnClickListener listener = (isPlaying == true) ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}

		if (playButton != null)
		{
			playButton.setVisibility((isPlaying == true) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility((isPlaying == true) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without the cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a download.
	 */
	private boolean isDownloadable(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status != CacheItem.CacheStatus.QUEUED) &&
			(status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) &&
			(status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Makes the item at index the shown episode and fills every view from it. An index with no
	 * item returns before trackIndex changes. The cache status, saved progress, menus and live
	 * playback state are then applied, in that order.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(index);

		if (audioItem == null)
		{
			return;
		}

		trackIndex = index;

		String title = audioItem.title;
		String description = audioItem.description;
		String artist = "";
		String date = "";
		String releaseDate = audioItem.date;

		// A parseable date becomes a relative span such as "2 days ago", abbreviated, with a
		// one-minute minimum resolution. An unparseable date is shown as the raw string.
		if ((releaseDate != null) && (releaseDate.length() > 0))
		{
			Date parsedDate = DateParser.parse(releaseDate);
			Date currentDate = new Date();

			if (parsedDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			}
			else
			{
				date = releaseDate;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);

		if (titleText != null)
		{
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);

		if ((trackIndex != -1) && (playlist != null))
		{
			// The position is one-based for display: trackIndex 0 in a 12-item playlist passes 1
			// and 12 to the x_of_y format.
			String trackTitle = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

			if (trackText != null)
			{
				trackText.setText(trackTitle);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
		{
			trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);

		if ((date != null) && (date.length() > 0))
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
		{
			dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);

		if (descriptionText != null)
		{
			// Only a null description falls back to no_description; an empty string is shown as
			// is.
			String descriptionBody = (description == null) ? getString(R.string.no_description) : description;
			descriptionText.setText(descriptionBody);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// artist is assigned "" above and never changed, so this branch always hides the artist
		// heading, line and text.
		if (artist.length() > 0)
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

		refreshStatus(audioItem.uri);
		CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);

		// The download bar stays visible only while the cache reports DOWNLOADING for this item.
		if (status != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		int duration = audioItem.duration;

		// The item's duration is in seconds and the bar counts milliseconds, so 1800 s gives a max
		// of 1,800,000. A duration of 0 or less leaves both the max and the total time unchanged.
		if (duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(duration));

			if (getSeekBar() != null)
			{
				seekBar.setMax(duration * 1000);
			}
		}

		// Runs after setMax, because a SeekBar clamps progress to its max; a saved position beyond
		// a stale max would otherwise be cut short.
		updateProgress(audioItem.uri);

		updateGotoCurrentItem();
		updateMenuItems();
		// Runs last so the live service state overrides the cache-based status text set above.
		syncPlaybackState();


		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * False without the cache service; only an active DOWNLOADING status counts, not QUEUED.
	 */
	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Also counts QUEUED. The cancel entry in the context menu and in onPrepareOptionsMenu uses
	 * this check, while updateMenuItems uses isDownloading.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Null or empty input never matches, so an empty current URL ("" when nothing is shown) does
	 * not pair with an empty broadcast value.
	 */
	private boolean isCurrentFile(String file)
	{
		String currentFile = getCurrentUrl();
		return (file != null) && (file.length() > 0) && file.equals(currentFile);
	}

	/**
	 * Reports NONE when the cache service is unbound, which showTrack treats like any status other
	 * than DOWNLOADING.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file)
	{
		CacheItem.CacheStatus status;

		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(file);
		}
		else
		{
			status = CacheItem.CacheStatus.NONE;
		}

		return status;
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text in place.
	 */
	private void refreshStatus(String file)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			updateStatusText(status);
		}
	}

	/**
	 * A saved position greater than 0 moves the bar and the time text; otherwise both reset to
	 * 0:00. Nothing changes while the cache service is unbound.
	 */
	private void updateProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);

			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	/**
	 * Sets the max before the progress so the new progress is not clamped to an old max. The bar
	 * hides once progress reaches max: 500 of 1000 stays visible, 1000 of 1000 is hidden.
	 */
	private void updateProgressBar(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the view up only when the field is empty. onStop clears the field, so the next call
	 * finds the current view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * True when the bound service holds this playlist according to isSamePlaylist, whatever its
	 * playback state.
	 */
	private boolean isPlaylistActive()
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(currentPlaylist))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares against the playlist's own current index; no service is needed.
	 */
	private boolean isCurrentTrack()
	{
		if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
		{
			return true;
		}

		return false;
	}

	/**
	 * True when the service holds this playlist and its trackIndex is the shown track. Playing,
	 * paused and stopped all count.
	 */
	private boolean isCurrentTrackPlaying()
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(currentPlaylist))
			{
				int currentTrackIndex = audioService.trackIndex;

				if (currentTrackIndex == trackIndex)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The cache is marked PAUSED before the PAUSE command is sent, so the status is recorded even
	 * though the service pauses asynchronously. Nothing happens when the service is on another
	 * track.
	 */
	private void pausePlayback()
	{
		boolean currentTrackPlaying = isCurrentTrackPlaying();

		if ((audioService != null) && (playlist != null) && currentTrackPlaying)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar view cannot be found, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;

		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers compare
	 * their URIs against this value.
	 */
	private String getCurrentUrl()
	{
		String url = "";

		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				url = audioItem.uri;
			}
		}

		return url;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the go-to item only when the service holds this playlist and the playlist's current
	 * track is not the one on screen. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentVisible = gotoCurrentTrackItem.isVisible();
			boolean showGoto = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
				!isCurrentTrack();

			if (currentVisible != showGoto)
			{
				gotoCurrentTrackItem.setVisible(showGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings download, cancel and delete visibility in line with the cache. The menu is rebuilt
	 * only when at least one item changed, which keeps frequent progress broadcasts from
	 * rebuilding it every time. Without the cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean updated = false;

		if ((audioCacheService != null) && (playlist != null))
		{
			String file = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A remote item with no local copy counts as streaming, and only such items can be
			// downloaded or cancelled.
			boolean isStreamingTrack = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(file);

			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean showDownload = isStreamingTrack && isDownloadable(file);

				if (currentVisible != showDownload)
				{
					downloadItem.setVisible(showDownload);
					updated = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = isStreamingTrack && isDownloading(file);

				if (currentVisible != showCancelDownload)
				{
					cancelDownloadItem.setVisible(showCancelDownload);
					updated = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				// Delete applies to remote items that already have a local copy.
				boolean showDelete = (audioItem != null) && audioItem.isRemote() && audioCacheService.isCached(getCurrentUrl());

				if (currentVisible != showDelete)
				{
					deleteItem.setVisible(showDelete);
					updated = true;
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
					updated = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					updated = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					updated = true;
				}
			}
		}

		if (updated)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Same branches as setState, but driven by the service's current state instead of a broadcast
	 * name. The play buttons follow isPlaying() rather than the state enum.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
		{
			return;
		}

		updatePlayButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlinking();
			// A cache status other than NONE, such as DOWNLOADED, replaces the PLAYING label.
			CacheItem.CacheStatus fallback = CacheItem.CacheStatus.PLAYING;
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), fallback);
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// Paused starts the blinker through stopBlinking and always shows PAUSED, whatever the
			// cache says.
			stopBlinking();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// Stopped resets the bar and time to 0:00 and shows the cache status, or clears the
			// line through STOPPED.
			resetProgress();
			startBlinking();
			CacheItem.CacheStatus fallback = CacheItem.CacheStatus.STOPPED;
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), fallback);
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					// Buffering is shown only for remote items with no local copy; cached and
					// local items keep the previous text while preparing.
					if (audioItem.isRemote() && ((audioCacheService == null) ||
						(audioCacheService.isCached(audioItem.uri) == false)))
					{
						String bufferingText = getString(R.string.buffering);
						setStatusText(bufferingText);
					}
				}
			}
		}
	}

	/**
	 * Applies a state name from a STATE_CHANGED broadcast. The play buttons are set from the state
	 * itself, so only Playing shows Pause.
	 */
	private void setState(String stateName)
	{
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

		updatePlayButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlinking();
			CacheItem.CacheStatus fallback = CacheItem.CacheStatus.PLAYING;
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), fallback);
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlinking();
			CacheItem.CacheStatus fallback = CacheItem.CacheStatus.STOPPED;
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), fallback);
			updateStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					if (audioItem.isRemote() &&
						((audioCacheService == null) || (audioCacheService.isCached(audioItem.uri) == false)))
					{
						String bufferingText = getString(R.string.buffering);
						setStatusText(bufferingText);
					}
				}
			}
		}
	}

	/**
	 * Moves the bar to 0 and the time to 0:00; the total time is left unchanged.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Unlike getSeekBar, this always looks the view up again. When the service is prepared and on
	 * the shown track, its duration and position drive the bar and polling starts while playing.
	 * Otherwise the bar shows the cache's saved position, or 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null))
		{
			boolean isPlaylistActive = isPlaylistActive();
			boolean isCurrentTrackPlaying = isPlaylistActive && (audioService.trackIndex == trackIndex);
			boolean isReady = audioService.isPrepared();

			if (isReady && isCurrentTrackPlaying)
			{
				// Max and position both come from the service here, so the bar uses the service's
				// own units rather than the item's seconds times 1000.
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

				int duration = audioService.getDuration();
				String durationText = "0:00";

				if (duration > 0)
				{
					durationText = TimeFormatter.format(duration);
				}

				setTotalTime(durationText);

				if (audioService.isPlaying() == true)
				{
					// Starts the one-second progressUpdater loop, which stops by itself once
					// playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}

				// Without the cache service or an item, only the bar is zeroed and the time text
				// keeps its last value.
				if ((audioCacheService != null) && (audioItem != null))
				{
					int progress = audioCacheService.getProgress(audioItem.uri);

					if (progress > 0)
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
				{
					seekBar.setProgress(0);
				}
			}

			// Only user drags act. The service seeks only when it is on this track; otherwise the
			// time text and the cached position change, so the next play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar v, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						boolean isPlaylistActive = isPlaylistActive();
						boolean isCurrentTrackPlaying = isPlaylistActive && (audioService.trackIndex == trackIndex);

						if (isCurrentTrackPlaying)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar v)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar v)
				{
				}
			});

			// Pause shows only when the service is playing the shown track, not merely playing
			// something.
			boolean isPlaying = (audioService.isPlaying() && isCurrentTrackPlaying);
			updatePlayButtons(isPlaying);
		}
	}

	/**
	 * Starts statusBlinker, so the current time flashes; called when playback is paused.
	 */
	private void stopBlinking()
	{
		if (statusBlinker != null)
		{
			statusBlinker.start();
		}
	}

	/**
	 * Stops statusBlinker and leaves the current time steadily visible. Until currentTimeText has
	 * been looked up, the blinker is left as it is.
	 */
	private void startBlinking()
	{
		if (statusBlinker != null)
		{
			if (currentTimeText != null)
			{
				statusBlinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	/**
	 * The class list comes from the activity_000_classes array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		// Same category string that the play click logs its analytics event under.
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24897_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads show only if the shared gate allows them under the key "none".
		return adsHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// This layout holds the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * oldIndex is applied as the background of the controls and the episode header, skipped when
	 * -1. newIndex goes to applyColors for text and icon tint.
	 */
	@Override
	protected final void applyThemeColors(int oldIndex, int newIndex)
	{
		if (oldIndex != -1)
		{
			backgroundColor = oldIndex;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(backgroundColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(backgroundColor);
			}
		}

		applyColors(newIndex);
	}

	@Override
	public final void loadAds()
	{
		// Runs the base loading first, then places a banner in the content layout.
		super.loadAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before the default back handling.
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Only the two play cases break to the
	 * analytics call at the end; download-and-play breaks only when an item exists. Every other
	 * case returns right away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;

		switch (menuItem.getItemId())
		{
			case 15: // play
				playTrack(playMode);
				break;

			case 14: // stream
				playTrack(PlayMode.STREAM);
				break;

			// Pause is sent only when the service is on the shown track.
			case 16: // pause
				boolean currentTrackPlaying = isCurrentTrackPlaying();

				if (currentTrackPlaying)
				{
					pausePlayback();
				}

				return true;

			// Stop is sent only when the service holds this playlist.
			case 17: // stop
				boolean playlistActive = isPlaylistActive();

				if (playlistActive)
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item, which may differ from the shown one. The bar resets only when the
			// service is on the shown track.
			case 18: // rewind
				playlistActive = isPlaylistActive();

				if (playlistActive)
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getCurrentItem();

							if (audioItem != null)
							{
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;

			// Without the bound cache service, the download is requested by intent, which also
			// starts the service if needed.
			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			// A fresh request code from RequestCodes.next() keeps each play PendingIntent
			// distinct, so an older pending download keeps its own target. The intent fires when
			// the download completes.
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						int requestCode = RequestCodes.next();

						PendingIntent playIntent = Podcast24897.createPlayPendingIntent(this, playlist,
							trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, playIntent);
						}
						else
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						break;
					}
				}

				return true;

			// Cancelling needs the bound cache service; otherwise the entry does nothing.
			case 13: // cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			// Deletes the local copy of the shown episode, by direct call when bound and by intent
			// otherwise; the DELETED broadcast then updates the screen.
			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUrl());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24897");
		return true;
	}

	/**
	 * Inflates the episode controls and wires the play, pause and buttons views for taps and
	 * long-press menus. It also works out podcastId and restores trackIndex from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24897_activity_title);

		// NO_ID as the inflated id lets the inflated root keep the id from the episode_controls
		// layout.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.episode_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();

			if (view == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Resolves this activity's index from the Podcast24897 class name, used later for
		// analytics naming.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, Podcast24897.class.getName());
		}

		// playlist has not been assigned on a fresh instance at this point, so the showTrack calls
		// here do not run. onStart shows the restored trackIndex once it has fetched the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24897_PlaylistManager.getCurrentPlaylist();

				showTrack(index);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// ensure that the volume buttons act on the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passes the theme sentinel so text and icon colours come from the toolbar theme.
		applyColors(0xffffffff);
	}

	/**
	 * Builds the long-press menu from the shown item's state. Tracks that are local or already
	 * cached get play, pause, stop, rewind and delete. Remote, uncached tracks get the download,
	 * cancel and stream entries, then the same pause, stop, rewind and delete checks. Without the
	 * cache service or a playlist, the menu has only its title.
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

		if ((audioCacheService == null) || (playlist == null))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean isStreamingTrack = (audioItem != null) && audioItem.isRemote() &&
			!audioCacheService.isCached(getCurrentUrl());

		if (isStreamingTrack == false)
		{
			// With no service, isCurrentTrackPlaying is false and the condition stops at its first
			// test, so only Play is added.
			if (audioService == null)
			{
				boolean currentTrackPlaying = isCurrentTrackPlaying();

				if (!currentTrackPlaying || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				boolean currentTrackPlaying = isCurrentTrackPlaying();

				if (!currentTrackPlaying || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (currentTrackPlaying && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Stop is offered whether the shown track is playing or paused.
				boolean stopActive = currentTrackPlaying && (audioService.isPlaying() || audioService.isPaused());

				if (stopActive)
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			int seekPosition = 0;

			if (seekBar != null)
			{
				seekPosition = seekBar.getProgress();
			}

			// Rewind is offered only when the seek bar is past 0.
			if (seekPosition > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}

			return;
		}

		// Both download entries need downloads enabled and no download already queued, running or
		// complete.
		if (downloadEnabled && isDownloadable(getCurrentUrl()))
		{
			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

			addMenuItem(menu, 12, R.string.audio_context_menu_download);
		}

		if (isQueuedOrDownloading(getCurrentUrl()))
		{
			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		}

		boolean addStream = false;
		String file = getCurrentUrl();

		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);

			// Stream is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused.
			if ((status != CacheItem.CacheStatus.STREAMING) &&
				(status != CacheItem.CacheStatus.DOWNLOADING) &&
				(status != CacheItem.CacheStatus.DOWNLOADED) &&
				(status != CacheItem.CacheStatus.PLAYING) &&
				(status != CacheItem.CacheStatus.PAUSED))
			{
				addStream = true;
			}
		}

		if (addStream)
		{
			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		}

		boolean currentTrackPlaying = isCurrentTrackPlaying();

		// When no service is bound, currentTrackPlaying is false and the condition stops before
		// audioService is used.
		if (currentTrackPlaying && audioService.isPlaying())
		{
			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		}

		boolean stopActive = currentTrackPlaying && (audioService.isPlaying() || audioService.isPaused());

		if (stopActive)
		{
			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		int seekPosition = 0;

		if (seekBar != null)
		{
			seekPosition = seekBar.getProgress();
		}

		if (seekPosition > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isCached(getCurrentUrl()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the episode menu and keeps references to the items that later updates toggle. Share
	 * is pinned as an action with its icon, and the base class finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blinker so it no longer acts on this activity's views once it is destroyed.
		statusBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Adopts the playlist manager's current playlist if there is one, then shows the requested
	 * track. A missing TRACK_INDEX keeps the track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast24897_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	/**
	 * Handles the options menu. Rewind, stop, download, delete and cancel mirror the context-menu
	 * cases; go-to, preferences and share exist only here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;
		boolean playlistActive;

		switch (menuItem.getItemId())
		{
			case R.id.rewind:
				playlistActive = isPlaylistActive();

				if (playlistActive)
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getCurrentItem();

							if (audioItem != null)
							{
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;

			// Jumps to the playlist's current track. A toast explains when there is no current
			// track or no playlist.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						String message = getString(R.string.no_current_track);
						Toast.makeText(Podcast24897_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(Podcast24897_Episode.this, message, Toast.LENGTH_LONG).show();
				}

				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Builds "title (artist, album, date) uri", leaving out empty parts. Title T with
			// artist A and a parseable date gives "T (A, <short date>) uri". An unparseable date
			// is dropped, so an item whose only extra is such a date gets "()". With a playlist
			// but no item at trackIndex, the shared text is empty.
			case R.id.share:
				String desc = "";
				String activityTitle = getTitle().toString();
				String text = activityTitle;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String title = audioItem.title;
						String trackArtist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";

							if (hasArtist)
							{
								title += trackArtist;

								if (hasAlbum)
								{
									title += ", ";
									title += album;
								}

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);

									if (parsedDate != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);

									if (parsedDate != null)
									{
										title += ", ";
										title += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);

								if (parsedDate != null)
								{
									title += DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}

						desc = title + " ";
						desc += audioItem.uri;
					}

					text = desc;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped in the listening_to format before it goes to the
				// share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
				return true;

			case R.id.stop:
				playlistActive = isPlaylistActive();

				if (playlistActive)
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUrl());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes all toggled items whenever the menu is invalidated. Go-to shows when the service
	 * holds this playlist and its current track is valid and differs from the shown one. Download
	 * items are hidden when downloads are off or the cache or playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
				int currentTrack = playlist.getCurrentIndex();
				boolean visible = isSamePlaylist && (currentTrack != -1) && (currentTrack != trackIndex);
				gotoCurrentTrackItem.setVisible(visible);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (!downloadEnabled || (audioCacheService == null) || (playlist == null))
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
		else
		{
			String file = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isStreamingTrack = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(file);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isStreamingTrack && isDownloadable(file));
			}

			if (cancelDownloadItem != null)
			{
				// Unlike updateMenuItems, this also shows cancel for QUEUED downloads.
				cancelDownloadItem.setVisible(isStreamingTrack && isQueuedOrDownloading(file));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCacheService.isCached(getCurrentUrl()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored after the base state so onCreate can read it back under "Track".
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist and shows the right track, reads the play mode, binds both services and
	 * registers the receivers. Binding is asynchronous, so the connection callbacks finish the UI
	 * once the services arrive.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast24897_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int index;

			// A track restored from saved state or already shown wins over the launch intent's
			// TRACK_INDEX.
			if (trackIndex != -1)
			{
				index = trackIndex;
				showTrack(index);
			}
			else
			{
				Intent i = getIntent();

				if (i != null)
				{
					int defaultIndex = -1;
					index = i.getIntExtra("TRACK_INDEX", defaultIndex);

					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; startAudioIntent starts it when
		// playback is requested.
		if ((audioServiceConnected == false) && (audioBindRequested == false))
		{
			audioBindRequested = true;

			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((cacheServiceConnected == false) && (cacheBindRequested == false))
		{
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// Starting before binding keeps the cache service running after onStop unbinds, so
			// downloads can continue.
			startService(cacheIntent);

			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && (audioCacheService != null))
		{
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24897_cache.dat");
		}

		// Each receiver is created and registered once per start, and onStop nulls it, so the next
		// start registers again.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}

		// After onStop the audio service is null, so this call only looks the seek bar up again;
		// onServiceConnected fills it in later.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the cache while the reference is still set; the reference is cleared further down.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Resets both flags as well, so the next onStart binds again.
		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping the cached views makes the lazy lookups find them again after a restart.
		statusText = null;
		seekBar = null;
	}
}
