/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line, and context and options menus to stream, download, cancel, delete, rewind or stop
 * it. onStart binds to an audio playback service and an audio cache service, and onStop unbinds
 * them. The two connections may finish in either order, so the connection callbacks and most
 * helpers re-check which of audioService, cacheService and playlist are present. Three local
 * broadcast receivers relay playback state, position, track changes, download progress and cache
 * status, and most branches act only when the broadcast names the episode at trackIndex, whose uri
 * getCurrentFile returns. showTrack fills the header views and then syncs the status line, seek
 * bar and menu items with both services.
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

public class Podcast24919_Episode extends AndromoActivity
{
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; showTrack uses it only
	 * to build the analytics tag.
	 */
	int podcastId = -1;
	/**
	 * Static, so every instance shares it; onCreateContextMenu and onPrepareOptionsMenu show
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static gate shared by all instances; shouldShowAds asks it whether ads are allowed for the
	 * key "none".
	 */
	private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
	/**
	 * Bound is set when the cache connection arrives, requested is set before bindService is
	 * called; onStart checks both so a pending bind is not issued twice, and onStop clears both
	 * after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * The three receivers are null while unregistered; onStart creates and registers each one only
	 * when null, and onStop unregisters it and nulls it again.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private ProgressBar downloadProgress;
	private boolean statusBlinkOn;
	/**
	 * Refreshes the seek bar and current-time label from the service once a second, and only while
	 * the service plays this playlist's shown track. setupSeekBar starts the chain; posting
	 * through the seek bar keeps each run on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar != null && audioService != null)
			{
				// A stopped service leaves the bar alone and ends the chain.
				if(audioService.isPlaying() || audioService.isPaused())
				{
					boolean playingThisBook = isPlayingCurrentPlaylist();
					boolean samePosition = playingThisBook && audioService.trackIndex == trackIndex;

					// When the service is on another playlist or track, the bar keeps showing this
					// episode's stored progress instead of the other track's position.
					if(samePosition)
					{
						int position = audioService.getPosition();

						// Zero or negative positions are shown as the start, so the label reads
						// 0:00 rather than a formatted negative time.
						if(position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00"); // $NON-NLS-1$
						}
					}

					// Rescheduling happens only while playing, so a pause ends the chain after one
					// update; resuming restarts it because the Playing state handlers call
					// setupSeekBar again.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Last non-default background colour passed to applyThemeColors.
	 */
	private int backgroundColor;
	/**
	 * Index of the shown episode in playlist, or -1 when none; only showTrack changes it, and only
	 * for an index that yields an item. onSaveInstanceState keeps it across recreation.
	 */
	int trackIndex = -1;
	/**
	 * True keeps the share item as an always-shown action; false removes it from the options menu.
	 */
	private boolean showShare = true;
	/**
	 * Assigned in onCreate; all three receivers register through it, so they only see broadcasts
	 * sent within this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * May be swapped for the service's own Playlist instance when isSamePlaylist matches, after
	 * which the current index and playback state read here are the service's.
	 */
	private Playlist playlist;
	/**
	 * Options menu items found in onCreateOptionsMenu; they stay null until the menu is built, and
	 * the update methods skip any that are null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views below are found lazily by their setters; onStop nulls statusText and seekBar so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Requested is set before bindService and connected when the callback arrives; onStart binds
	 * only when both are false.
	 */
	private boolean audioBindRequested;
	private boolean audioServiceConnected;
	private AudioService audioService;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the position blinks
	 * while playback is paused; stopBlinking stops it and forces the label visible.
	 */
	private BlinkTimer blinkTimer
			= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrent != null)
			{
				if(statusBlinkOn)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				// The flag flips after it is applied, so successive ticks alternate between
				// showing and hiding.
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	/**
	 * Default until onStart reads the user's choice from PodcastPreferences; the play button and
	 * MENU_PLAY use it, while MENU_STREAM always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status reset that follows a cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private int tintColor = -536870913;
	/**
	 * One instance of each listener is kept so setPlayPauseVisible can swap the buttons-area click
	 * handler between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Connects the screen to the audio service and reconciles its playlist with the service's,
	 * either handing ours over or adopting the service's.
	 */
	private ServiceConnection audioConnection
			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder's service reference may yield null, in which case nothing is set and
			// audioServiceConnected stays false.
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioService = (AudioService)binder.serviceRef.get();

			if(audioService != null)
			{
				audioServiceConnected = true;
				// The seek bar is set up before the playlist is reconciled, so it reflects
				// whatever the service was already playing.
				setupSeekBar();

				if(playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if(servicePlaylist != null
							&& servicePlaylist.size() != 0)
					{
						// Adopting the service's instance means later reads of the current index,
						// playback state and items come from the playlist the service actually
						// plays.
						if(playlist.isSamePlaylist(servicePlaylist))
						{
							// Use the service playlist
							playlist = servicePlaylist;
						}
						else
						{
							AudioService.PlaybackState audioState = servicePlaylist.playbackState;
							boolean setPlaylist = false;

							// A different playlist replaces the service's only when the service is
							// not preparing, playing or paused, so a session started from another
							// playlist keeps running.
							if(audioState != AudioService.PlaybackState.Preparing
									&& audioState != AudioService.PlaybackState.Playing
									&& audioState != AudioService.PlaybackState.Paused)
							{
								setPlaylist = true;
							}

							if(setPlaylist)
							{
								audioService.setPlaylist(playlist);
								// Player type 2 tags the service playlist as one this kind of
								// screen owns; the receiver's STATE_CHANGED check and the adoption
								// branch below both test for 2.
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						// A null or empty service playlist is simply replaced by ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the goto and
					// download items with the service now present.
					supportInvalidateOptionsMenu();

					// If the service is paused on the episode this screen shows, the blink starts
					// at once, because no STATE_CHANGED broadcast will arrive to start it; for
					// example a playlist index of 3 with trackIndex 3 and matching items.
					if(audioService != null
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();

						if(item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							startBlinking();
						}
					}
				}
				else
				{
					// Without a playlist of its own, the screen adopts a non-empty service
					// playlist of player type 2 whose owner matches this class, and shows the
					// service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();

					if(servicePlaylist != null && servicePlaylist.size() > 0)
					{
						int playerType = audioService.getPlayerType();

						if(playerType == 2)
						{
							String thisClassName = Podcast24919_Episode.this.getClass().getName();
							String activityClassName = servicePlaylist.activityClassName;
							boolean isThisClass = thisClassName.equals(activityClassName);

							if(! isThisClass)
							{
								String activityPackage = servicePlaylist.ownerName;
								// Falls back to a substring test, so an owner name that appears
								// anywhere inside this class's full name also counts as a match.
								isThisClass = thisClassName.contains(activityPackage);
							}

							if(isThisClass)
							{
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the reference and flag are cleared here; the null checks elsewhere then stop
			// every call into the service.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The class list comes from the activity_000_classes string array resource.
		return this
				.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode"; // $NON-NLS-1$
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// The local copy shadows the static field with the same object.
		AndromoActivity.AdGate activityHelper = Podcast24919_Episode.activityHelper;
		return activityHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		final int layout = R.layout.audio_episode_main;
		setContentView(layout);
	}

	@Override
	public final void loadAds()
	{
		// The base class loads its ads first, then a banner is placed in the content ad slot.
		super.loadAds();
		final int contentAdLayout = R.id.contentAdLayout;
		LinearLayout adLayout = (LinearLayout)this.findViewById(contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected final String getActivityTitle()
	{
		final int activity_title = R.string.Podcast24919_activity_title;
		return getString(activity_title);
	}

	/**
	 * Connects the screen to the audio cache service, loads this podcast's cache data and
	 * refreshes status, progress and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection
			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder)rawBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			// Bound is set even when the service reference comes back null, so onStop will still
			// unbind.
			cacheServiceBound = true;

			if(cacheService != null)
			{
				// Selects the shared cache file and merges this podcast's own cache file into it;
				// onStart repeats the same pair when the service is already bound.
				cacheService.selectCache("audio_cache.dat");
				String file = "Podcast24919_cache.dat";
				cacheService.loadAndMerge(file);

				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if(item != null)
					{
						String uri = item.uri;
						updateStatusFor(uri);
						// Only update the progress if the audio service doesn't already have this track
						boolean samePlaylist = false;

						// When the service already plays this exact track, its live position owns
						// the seek bar, so stored progress must not overwrite it.
						if(audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							samePlaylist = playlist.isSamePlaylist(servicePlaylist);

							if(samePlaylist)
							{
								int serviceTrackIndex = audioService.trackIndex;
								samePlaylist = serviceTrackIndex == trackIndex;
							}
						}

						if(! samePlaylist)
						{
							uri = item.uri;
							updateProgressFor(uri);
						}
					}

					// Runs even when the item is null, so the menu items are hidden or shown from
					// the current state.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the reference makes every cache-dependent helper fall back to its unbound
			// default, such as NONE or false.
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * -1 asks for the text colour of the toolbar theme; if that attribute is missing (0) the
	 * previous tint is kept. The chosen colour tints the play and pause images with SRC_IN and
	 * colours five text views, each looked up fresh and skipped when absent.
	 */
	private void applyTint(int tintColor)
	{
		if(tintColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if(toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.tintColor = tintColor;
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if(playImage != null)
		{
			playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if(pauseImage != null)
		{
			pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentValue = (TextView)findViewById(R.id.time_current);

		if(timeCurrentValue != null)
		{
			timeCurrentValue.setTextColor(this.tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);

		if(statusText != null)
		{
			statusText.setTextColor(this.tintColor);
		}

		TextView timeTotalValue = (TextView)findViewById(R.id.time_total);

		if(timeTotalValue != null)
		{
			timeTotalValue.setTextColor(this.tintColor);
		}

		TextView trackTextValue = (TextView)findViewById(R.id.track_text);

		if(trackTextValue != null)
		{
			trackTextValue.setTextColor(this.tintColor);
		}

		TextView dateTextValue = (TextView)findViewById(R.id.date_text);

		if(dateTextValue != null)
		{
			dateTextValue.setTextColor(this.tintColor);
		}
	}

	/**
	 * Uses the cache's status for the file unless the cache is unbound or reports NONE, in which
	 * case the given default is used. Example: playing an uncached stream gives NONE, so PLAYING
	 * is shown; a downloaded file shows DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveStatus(String id, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if(cacheService != null)
		{
			status = cacheService.getStatus(id);
		}

		if(status == CacheItem.CacheStatus.NONE)
		{
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Starting the service before binding keeps it running after onStop unbinds; when already
	 * connected, only the seek bar is refreshed, since binding again is unnecessary.
	 */
	private void startAudioService(Intent startServiceIntent)
	{
		// Starting then binding...
		startService(startServiceIntent);

		if(! audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Plays in the preferred mode and records a "Play" analytics event for this podcast.
	 */
	final class PlayClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);


			final String category = "Podcast Episode"; // $NON-NLS-1$
			final String action = "Play"; // $NON-NLS-1$
			final String label = "Podcast24919"; // $NON-NLS-1$
			Analytics.logEvent(category, action, label);
		}
	}

	/**
	 * Entries whose id is already in the menu are skipped, so pause and stop, which two branches
	 * can add, appear once; all use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId)
	{
		if(menu.findItem(menuItemId) == null)
		{
			menu.add(0, menuItemId, 0, stringId);
		}
	}

	final class PauseClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * STOPPED and READY clear the line instead of showing a label; any other status shows its
	 * localized label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if(statusText == null)
		{
			final int status_text = R.id.status_text;
			statusText = (TextView)findViewById(status_text);
		}

		if(statusText != null)
		{
			if(status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY)
			{
				statusText.setText(""); // $NON-NLS-1$
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}


	/**
	 * Chooses how to play the shown episode: local files and assets play directly; cached
	 * downloads play from disk; in STREAM mode the remote file streams; in any other mode a
	 * download is queued with autoplay. Nothing happens without a playlist and a valid index.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand the playlist to the service
			if(audioService != null)
			{
				// The playlist is put on the service before any PLAY intent is sent, because the
				// intent carries only an index into it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if(item != null)
			{
				if(item.isLocalFile() || item.isAsset())
				{
					Intent startServiceIntent
							= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The start point is the seek bar's progress, also stored as the cache
					// progress; a bar at 90000 sends SEEK_TO 90000 and stores 90000.
					int startPosition = getSeekPosition();
					startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
					String uri = item.uri;

					if(cacheService != null)
					{
						cacheService.setProgress(uri, startPosition);
					}

					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(startServiceIntent);
				}
				else if(item.isLiveStream() || ! item.isDownloadable())
				{
				}
				else if(cacheService != null)
				{
					// Cleared only by the download path, which starts no playback here.
					boolean playing = true;
					Intent intent;

					// A file already in the cache plays from disk; the status shows STREAMING only
					// if the service is on this track and reports it is streaming, otherwise
					// PLAYING.
					if(cacheService.hasLocalFile(item.uri))
					{
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int startPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
						String uri = item.uri;
						cacheService.setProgress(uri, startPosition);
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

						if(audioService != null)
						{
							String currentUri = audioService.getCurrentItem().uri;
							boolean isStreaming = isCurrentTrack(currentUri);

							if(isStreaming)
							{
								isStreaming = audioService.isStreaming();

								if(isStreaming)
								{
									status = CacheItem.CacheStatus.STREAMING;
								}
							}
						}

						setStatusText(status);
					}
					else if(playMode == PlayMode.STREAM)
					{
						// Streaming path: the status shows STREAMING unless the service is on this
						// track and already plays a local file, then PLAYING.
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int startPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
						String uri = item.uri;
						cacheService.setProgress(uri, startPosition);
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

						if(audioService != null)
						{
							String currentUri = audioService.getCurrentItem().uri;
							boolean isStreaming = isCurrentTrack(currentUri);

							if(isStreaming)
							{
								isStreaming = audioService.isPlayingLocalFile();

								if(isStreaming)
								{
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
						}

						setStatusText(status);
					}
					else
					{
						// Non-streaming mode with no local copy: the seek position is saved and a
						// download is queued with autoplay set, provided canDownload allows it,
						// the uri is non-empty and external storage is available.
						playing = false;
						intent = null;

						if(canDownload(item.uri))
						{
							String url = item.uri;

							if(url != null
									&& url.length() > 0)
							{
								boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();

								if(externalStorageAvailable)
								{
									int startPosition = getSeekPosition();
									String uri = item.uri;
									cacheService.setProgress(uri, startPosition);
									// A false return means the download was not queued, which is
									// reported with a toast.
									boolean queued = cacheService.startDownload(url, true);

									if(! queued)
									{
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					// intent is non-null on both playing paths, so startAudioService always
					// receives a PLAY intent here.
					if(playing)
					{
						startAudioService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons and points the buttons area's click at the matching
	 * action. Example: playing true hides play, shows pause, and makes a tap on the area pause.
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		if(playButton == null)
		{
			final int play = R.id.play;
			playButton = (ImageButton)this.findViewById(play);
		}

		if(pauseButton == null)
		{
			final int pause = R.id.pause;
			pauseButton = (ImageButton)this.findViewById(pause);
		}

		if(buttonsView == null)
		{
			final int buttons = R.id.buttons;
			buttonsView = this.findViewById(buttons);
		}

		if(buttonsView != null)
		{
			View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}

		if(playButton != null)
		{
			final int visible = playing ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visible);
		}

		if(pauseButton != null)
		{
			final int visible = ! playing ? View.GONE : View.VISIBLE;
			pauseButton.setVisibility(visible);
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Blocks a new download while one is queued or running, or the file is already downloaded or
	 * playing; NONE, STREAMING, CANCELLED, ERROR and any other status allow it. Unbound cache
	 * always returns false.
	 */
	private boolean canDownload(String uri)
	{
		boolean can = false;

		if(cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			can = status != CacheItem.CacheStatus.QUEUED
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING;
		}

		return can;
	}

	/**
	 * Handles broadcasts from the audio service and mirrors its state, position and track on this
	 * screen.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				final String key = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE";
				String stateAsText = intent.getStringExtra(key);
				final String playerTypeKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
				int defaultValue = 0;
				int playerType = intent.getIntExtra(playerTypeKey, defaultValue);
				final String currentItemKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM";
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra(currentItemKey);
				// Acts only when the broadcast comes from player type 2, concerns the playlist's
				// current item, and that item is the one shown; since the playlist may be the
				// service's own instance, getCurrentIndex follows the service.
				boolean update = playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());

				if(update)
				{
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws for a missing or unknown name.
					AudioService.PlaybackState state
							= AudioService.PlaybackState.valueOf(stateAsText);
					boolean playing = state == AudioService.PlaybackState.Playing;
					setPlayPauseVisible(playing);
					CacheItem.CacheStatus displayStatus = null;

					// setupSeekBar sets the bar's maximum from the prepared service and restarts
					// the once-a-second progressUpdater chain.
					if(playing)
					{
						setupSeekBar();
						stopBlinking();
						String file = getCurrentFile();
						displayStatus = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
					}
					else if(state == AudioService.PlaybackState.Paused)
					{
						// Paused shows the PAUSED label and starts the blinking position.
						startBlinking();
						displayStatus = CacheItem.CacheStatus.PAUSED;
					}
					else if(state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						String file = getCurrentFile();
						displayStatus = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
					}
					else if(state == AudioService.PlaybackState.Preparing)
					{
						// Buffering is shown only for a downloadable item with no local copy;
						// local and cached files start without the message.
						stopBlinking();

						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if(item != null)
							{
								boolean downloadable = item.isDownloadable();

								if(downloadable)
								{
									boolean downloaded = cacheService != null
											&& cacheService.hasLocalFile(item.uri);

									if(! downloaded)
									{
										String text = getString(R.string.buffering);
										setStatusMessage(text);
									}
								}
							}
						}
					}

					if(displayStatus != null)
					{
						setStatusText(displayStatus);
					}

					if(state == AudioService.PlaybackState.Playing)
					{
						// Playing may mean the service moved to a track other than the shown one,
						// so the goto item is re-evaluated.
						updateGotoMenuItem();
					}
				}
				else
				{
					// Any state broadcast about another track or player resets this screen to its
					// idle look.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlinking();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are applied only for the shown episode's uri, and each is also stored
				// as cache progress, so reopening the episode resumes there.
				final String key = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE";
				String file = intent.getStringExtra(key);
				boolean update = isCurrentTrack(file);

				if(update)
				{
					final String seekPositionKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION";
					final int DEFAULT_POSITION = 0;
					int position = intent.getIntExtra(seekPositionKey, DEFAULT_POSITION);

					if(getSeekBar() != null)
					{
						seekBar.setProgress(position);
						String formattedPosition
								= TimeFormatter.format(position);
						setCurrentTime(formattedPosition);
					}

					if(cacheService != null)
					{
						cacheService.setProgress(file, position);
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local index shadows the field; the screen follows the service to a new track
				// in the same playlist, such as from 4 to 5 while showing 4.
				final String key = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
				final int DEFAULT_TRACK_INDEX = -1;
				int trackIndex = intent.getIntExtra(key, DEFAULT_TRACK_INDEX);
				boolean update = isPlayingCurrentPlaylist() && trackIndex != Podcast24919_Episode.this.trackIndex;

				if(update)
				{
					showTrack(trackIndex);
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound, whatever track they concern.
				if(audioService != null)
				{
					CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
					setStatusText(status);
				}
			}
		}
	}

	/**
	 * Handles audio cache broadcasts that concern the shown episode and updates its status line,
	 * progress bar and menu items.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String playlistCacheFile = "Podcast24919_cache.dat";

			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if(file != null
						&& (file.equals("audio_cache.dat")
						|| file.equals(playlistCacheFile)))
				{
					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String path = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean inPlaylist = path != null
						&& path.length() > 0
						&& path.equals(getCurrentFile());

				if(inPlaylist)
				{
					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished or already-cached download for this file hides the progress bar,
				// shows DOWNLOADED and records that status in the cache.
				String downloadedFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(downloadedFile != null
						&& downloadedFile.length() > 0
						&& downloadedFile.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if(cacheService != null && playlist != null)
					{
						// -1 marks that no live position is available; isPlayingThisTrack also
						// guarantees audioService is non-null before getPosition is called.
						int position = -1;

						if(isPlayingThisTrack())
						{
							position = audioService.getPosition();
						}

						// When playing this track, the live position is saved together with the
						// status so the stored progress matches what is heard.
						if(position != -1)
						{
							cacheService.setProgressWithStatus(downloadedFile,
									position,
									CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(downloadedFile, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// A deleted copy of this file shows a deleted message and a toast at once, then
				// after 4500 ms restores the usual status.
				final String path = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean inPlaylist = path != null
						&& path.length() > 0
						&& path.equals(getCurrentFile());

				if(inPlaylist)
				{
					final String recentlyDeleted = context.getString(R.string.status_deleted);
					setStatusMessage(recentlyDeleted);

					if(handler != null)
					{
						// Update status back to something else after a delay
						Runnable updater = new Runnable()
						{
							@Override
							public void run()
							{
								CacheItem.CacheStatus status;

								// After the delay, live playback wins: playing shows PLAYING,
								// paused shows PAUSED, otherwise the cache status is shown; with
								// neither service bound the label is left as is.
								if(audioService != null)
								{
									if(audioService.isPlaying())
									{
										status = CacheItem.CacheStatus.PLAYING;
										setStatusText(status);
									}
									else if(audioService.isPaused())
									{
										status = CacheItem.CacheStatus.PAUSED;
										setStatusText(status);
									}
									else if(cacheService != null)
									{
										status = cacheService.getStatus(getCurrentFile());
										setStatusText(status);
									}
								}
								else if(cacheService != null)
								{
									status = cacheService.getStatus(getCurrentFile());
									setStatusText(status);
								}

								// Runs whether or not a status was shown, because the delete item
								// should now be hidden.
								updateCacheMenuItems();
							}
						};
						final long DELAY_MILLISECONDS = 4500;
						handler.postDelayed(updater, DELAY_MILLISECONDS);
					}

					String deletedMessage = context.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast24919_Episode.this,
							deletedMessage,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Only a cancelled download of the shown file changes the status and menu.
				String downloadCancelledFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean isDownloadCancelledFile = downloadCancelledFile != null
						&& downloadCancelledFile.length() > 0
						&& downloadCancelledFile.equals(getCurrentFile());

				if(isDownloadCancelledFile)
				{
					CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
					setStatusText(status);
					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// An error with a message shows it through the error_message format; without one
				// the generic ERROR label is used.
				String errorFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean isErrorFile = errorFile != null
						&& errorFile.length() > 0
						&& errorFile.equals(getCurrentFile());

				if(isErrorFile)
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					boolean hasErrorMessage = errorMessage != null
							&& errorMessage.length() > 0;

					if(hasErrorMessage)
					{
						String actualErrorMessage = context
								.getString(R.string.error_message, errorMessage);
						setStatusMessage(actualErrorMessage);
					}
					else
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
						setStatusText(status);
					}

					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The STATUS extra must name a CacheStatus constant exactly, since valueOf throws
				// otherwise.
				final String key = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE";
				String file = intent.getStringExtra(key);

				if(file != null
						&& file.length() > 0
						&& file.equals(getCurrentFile()))
				{
					final String statusKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS";
					String statusAsText = intent.getStringExtra(statusKey);

					if(statusAsText != null)
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusAsText);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles file downloader broadcasts for the shown file: progress text and bar, cancellation
	 * and errors.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
				{
					final String bytesKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES";
					long progressBytes = intent.getLongExtra(bytesKey, 0);
					final String totalKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES";
					long totalBytes = intent.getLongExtra(totalKey, 0);

					// With a known total, the text shows progress of total and the bar is set from
					// both values after TimeFormatter.toProgressUnits; the bar hides once the
					// converted progress reaches the converted total.
					if(totalBytes > 0)
					{
						String label = context.getString(R.string.downloading_x_of_y_bytesize);
						String progressText
								= TimeFormatter.formatProgress(context,
								progressBytes,
								totalBytes,
								label);
						setStatusMessage(progressText);
						int displayProgressBytes = TimeFormatter.toProgressUnits(progressBytes);
						int displayTotalBytes = TimeFormatter.toProgressUnits(totalBytes);

						if(downloadProgress == null)
						{
							final int download_progress = R.id.download_progress;
							downloadProgress
									= (ProgressBar)findViewById(download_progress);
						}

						if(downloadProgress != null)
						{
							downloadProgress.setMax(displayTotalBytes);
							downloadProgress.setProgress(displayProgressBytes);
							int visible = View.GONE;

							if(displayProgressBytes < displayTotalBytes)
							{
								visible = View.VISIBLE;
							}

							downloadProgress.setVisibility(visible);
						}
					}
					else
					{
						// An unknown total (0) shows only the bytes received, and the bar is left
						// as it was.
						String label = context.getString(R.string.downloading_x_bytesize);
						String progressText
								= TimeFormatter.formatProgress(context,
								progressBytes, label);
						setStatusMessage(progressText);
					}

					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// A cancelled download hides the bar and shows CANCELLED.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
				{
					CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
					setStatusText(status);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Download errors hide the progress bar, unlike cache errors, which leave it
				// alone.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					boolean hasErrorMessage = errorMessage != null
							&& errorMessage.length() > 0;

					if(hasErrorMessage)
					{
						String actualErrorMessage = context
								.getString(R.string.error_message, errorMessage);
						setStatusMessage(actualErrorMessage);
					}
					else
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
						setStatusText(status);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Shows free text such as buffering or progress, unlike setStatusText, which shows a status
	 * label.
	 */
	private void setStatusMessage(String message)
	{
		if(statusText == null)
		{
			final int status_text = R.id.status_text;
			statusText = (TextView)findViewById(status_text);
		}

		if(statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Does nothing while the cache is unbound, so the previous label stays.
	 */
	private void updateStatusFor(String uri)
	{
		if(cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	/**
	 * Only positive stored progress moves the seek bar. A stored 0 resets it to the start.
	 */
	private void updateProgressFor(String uri)
	{
		// With the cache unbound the seek bar keeps whatever it showed.
		if(cacheService != null)
		{
			int progress = cacheService.getProgress(uri);

			if(progress > 0)
			{
				if(getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					String formattedProgress = TimeFormatter.format(progress);
					setCurrentTime(formattedProgress);
				}
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	private void hideDownloadProgress()
	{
		// Lazily finds the bar; hiding it is harmless when it was never shown.
		if(downloadProgress == null)
		{
			downloadProgress
					= (ProgressBar)findViewById(R.id.download_progress);
		}

		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that break instead of returning fall through to the "Play" analytics event at the
		// end.
		switch(item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null)
					{
						// A request code from RequestCodes.next goes into the autoplay
						// PendingIntent that opens this track when the download finishes.
						final int requestCode = RequestCodes.next();
						final String title = audioItem.title;
						PendingIntent autoplayIntent
								= Podcast24919.buildPlayPendingIntent(this,
								playlist, trackIndex, title, requestCode);

						if(cacheService != null)
						{
							final boolean showNow = true;
							// The bound path passes autoplay false with showNow true and the
							// pending intent; the fallback below sends AUTOPLAY true in a start
							// intent.
							cacheService.startDownloadWithAutoplay(getCurrentFile(),
									false, showNow, autoplayIntent);
							break;
						}

						// Without a bound cache, the download is requested by starting the cache
						// service with a DOWNLOAD intent.
						Intent downloadIntent
								= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
						break;
					}
				}

				// Reached only when the playlist or item is missing, so no analytics event is
				// logged.
				return true;
			}

			case MENU_DOWNLOAD:
			{
				if(cacheService != null)
				{
					// A plain download without autoplay returns right away, so it logs no "Play"
					// event.
					cacheService.startDownload(getCurrentFile(), false);
					return true;
				}

				Intent downloadIntent
						= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}

			case MENU_CANCEL_DOWNLOAD:
			{
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case MENU_STREAM:
			{
				// Streams whatever the preferred mode is.
				startPlayback(PlayMode.STREAM);
				break;
			}

			case MENU_PLAY:
			{
				startPlayback(playMode);
				break;
			}

			case MENU_PAUSE:
			{
				// Pausing applies only when the service plays this exact track.
				if(isPlayingThisTrack())
				{
					pausePlayback();
				}

				return true;
			}

			case MENU_STOP:
			{
				// Stop checks only for the same playlist, so it stops playback even when the
				// service is on another track of it.
				if(isPlayingCurrentPlaylist())
				{
					Intent startServiceIntent
							= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(startServiceIntent);
				}

				return true;
			}

			case MENU_REWIND:
			{
				if(isPlayingCurrentPlaylist())
				{
					// Rewinds the service's current item, then zeroes that item's stored progress.
					audioService.seekTo(0);

					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if(currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					// The seek bar is reset only when the shown episode is the one rewound.
					if(getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00"); // $NON-NLS-1$
					}
				}

				return true;
			}

			case MENU_DELETE:
			{
				if(cacheService != null)
				{
					// Bound cache deletes directly; otherwise a DELETE intent starts the service
					// to do it.
					cacheService.deleteItem(getCurrentFile());
					return true;
				}

				Intent deleteIntent
						= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}


		// Reached only through the download-and-play, stream and play cases.
		final String category = "Podcast Episode"; // $NON-NLS-1$
		final String action = "Play"; // $NON-NLS-1$
		final String label = "Podcast24919"; // $NON-NLS-1$
		Analytics.logEvent(category, action, label);
		return true;
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whether or not
	 * anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;

		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(servicePlaylist);
		}

		return isPlaying;
	}

	/**
	 * True when the playlist's current index is the shown track; false without a playlist.
	 */
	private boolean isCurrentTrackIndex()
	{
		boolean isCurrentIndex = false;
		isCurrentIndex
				= playlist != null
				&& playlist.getCurrentIndex() == trackIndex;
		return isCurrentIndex;
	}

	/**
	 * Shows the goto item when the service is on this playlist but a different track; the menu is
	 * rebuilt only when visibility actually changes.
	 */
	private void updateGotoMenuItem()
	{
		if(gotoCurrentItem != null)
		{
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean newVisible
					= audioService != null
					&& trackIndex != -1
					&& isPlayingCurrentPlaylist()
					&& ! isCurrentTrackIndex();

			if(oldVisible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheMenuItems()
	{
		boolean invalidate = false;

		// Download shows for a downloadable item without a local copy that canDownload allows;
		// cancel shows while it is DOWNLOADING; delete shows once a local copy exists.
		if(cacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable
					= item != null
					&& item.isDownloadable()
					&& ! cacheService.hasLocalFile(uri);

			if(downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && canDownload(uri);

				if(oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable && isDownloading(uri);

				if(oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if(deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isDownloadable()
						&& cacheService.hasLocalFile(getCurrentFile());

				if(oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			// Without a cache or playlist, every cache item is hidden.
			if(downloadItem != null)
			{
				if(downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				if(cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if(deleteItem != null)
			{
				if(deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		// One rebuild covers all changed items.
		if(invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Compares playlist and track index only, not playback state, so a stopped service left on
	 * this track still counts.
	 */
	private boolean isPlayingThisTrack()
	{
		boolean thisTrack = true;

		if(audioService == null
				|| playlist == null
				|| ! playlist.isSamePlaylist(audioService.getPlaylist())
				|| audioService.trackIndex != trackIndex)
		{
			thisTrack = false;
		}

		return thisTrack;
	}

	private void pausePlayback()
	{
		if(audioService != null
				&& playlist != null
				&& isPlayingThisTrack())
		{
			// The cache status is set to PAUSED before the PAUSE intent is sent.
			if(cacheService != null)
			{
				String currentFile = getCurrentFile();
				CacheItem.CacheStatus pausedStatus
						= CacheItem.CacheStatus.PAUSED;
				cacheService.setStatus(currentFile, pausedStatus);
			}

			Intent startServiceIntent
					= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(startServiceIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar view is missing.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		if(getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Returns the empty string without a playlist or item; callers that compare broadcast paths
	 * also require a non-empty value, so an empty path never matches.
	 */
	private String getCurrentFile()
	{
		String uri = "";

		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if(item != null)
			{
				uri = item.uri;
			}
		}

		return uri;
	}

	/**
	 * Always re-finds the seek bar view, then fills it from the service when the service is
	 * prepared on this track, or from stored cache progress otherwise. It also installs the drag
	 * listener and sets the play or pause button.
	 */
	private void setupSeekBar()
	{
		final int seekbar = R.id.seekbar;
		seekBar = (SeekBar)findViewById(seekbar);

		if(seekBar != null && audioService != null)
		{
			boolean playingThisBook
					= playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean samePosition = playingThisBook && audioService.trackIndex == trackIndex;

			if(audioService.isPrepared() && samePosition)
			{
				// The service's duration becomes the maximum, in the same units as getPosition and
				// seekTo.
				int duration = audioService.getDuration();
				seekBar.setMax((duration));
				// Set initial position
				String formattedTime = "0:00"; // $NON-NLS-1$
				int position = audioService.getPosition();

				if(position > 0)
				{
					seekBar.setProgress(position);
					formattedTime = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTime(formattedTime);
				String formattedDuration = "0:00";
				duration = audioService.getDuration();

				if(duration > 0)
				{
					formattedDuration = TimeFormatter.format(duration);
				}

				setTotalTime(formattedDuration);
				boolean playing = audioService.isPlaying();

				if(playing)
				{
					// Starts the once-a-second progressUpdater chain.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not prepared or not this track: stored progress is shown, and the bar keeps
				// whatever maximum showTrack set from the item's duration.
				AudioItem item = null;

				if(playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if(cacheService != null && item != null)
				{
					int progress = cacheService.getProgress(item.uri);

					if(progress > 0)
					{
						seekBar.setProgress(progress);
						String formattedTime = TimeFormatter.format(progress);
						setCurrentTime(formattedTime);
					}
					else
					{
						seekBar.setProgress(0);
						String formattedTime = "0:00"; // $NON-NLS-1$
						setCurrentTime(formattedTime);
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
					// Only user drags act, so programmatic setProgress calls from the updater and
					// receivers do not seek or store anything.
					if(fromUser && audioService != null)
					{
						boolean playingThisBook
								= playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean samePosition = playingThisBook && audioService.trackIndex == trackIndex;

						// The service is moved only when it plays this track; otherwise the new
						// spot is just stored and used as the start position by the next play.
						if(samePosition)
						{
							audioService.seekTo(progress);
						}

						String formattedProgress
								= TimeFormatter.format(progress);
						setCurrentTime(formattedProgress);

						if(cacheService != null)
						{
							String uri = getCurrentFile();
							cacheService.setProgress(uri, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{ }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{ }
			});

			// The pause button shows only when the service plays this very track.
			boolean playing = audioService.isPlaying();
			playing = playing && playingThisBook && samePosition;
			setPlayPauseVisible(playing);
		}
	}

	private SeekBar getSeekBar()
	{
		// Finds the bar lazily, since onStop nulls it.
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setTotalTime(String totalTime)
	{
		if(timeTotal == null)
		{
			final int time_total = R.id.time_total;
			timeTotal = (TextView)findViewById(time_total);
		}

		if(timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if(timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
	}

	private boolean isDownloading(String from)
	{
		boolean downloading = false;

		// Only DOWNLOADING counts; a queued download returns false.
		if(cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(from);
			downloading = status == CacheItem.CacheStatus.DOWNLOADING;
		}

		return downloading;
	}

	private boolean isQueuedOrDownloading(String from)
	{
		boolean active = false;

		// Counts both queued and running downloads.
		if(cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(from);
			active = status == CacheItem.CacheStatus.QUEUED
					|| status == CacheItem.CacheStatus.DOWNLOADING;
		}

		return active;
	}

	private boolean isCurrentTrack(String file)
	{
		// Null or empty paths never match the shown episode.
		String currentFile = getCurrentFile();
		return file != null
				&& file.length() > 0
				&& file.equals(currentFile);
	}

	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		// NONE when the cache is unbound.
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if(cacheService != null)
		{
			status = cacheService.getStatus(uri);
		}

		return status;
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// The timer is stopped only once the label is known, and the label is made visible so a
		// blink cannot leave it hidden.
		if(blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{

		// The label is reset to 0:00 even when the bar is missing.
		if(seekBar == null)
		{
			final int seekbar = R.id.seekbar;
			seekBar = (SeekBar)findViewById(seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00"); // $NON-NLS-1$
	}

	private void syncWithService()
	{
		// Reads the service's overall state without comparing tracks, then applies the same
		// state-to-status mapping as the STATE_CHANGED handler.
		if(audioService != null)
		{
			final boolean playing = audioService.isPlaying();
			setPlayPauseVisible(playing);
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status = null;

			if(state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				String file = getCurrentFile();
				status = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
			}
			else if(state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			}
			else if(state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				String file = getCurrentFile();
				status = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
			}
			else if(state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();

				if(playlist != null)
				{
					int trackIndex = this.trackIndex;
					AudioItem item = playlist.getItem(trackIndex);

					if(item != null)
					{
						boolean downloadable = item.isDownloadable();

						if(downloadable)
						{
							boolean downloaded = cacheService != null
									&& cacheService.hasLocalFile(item.uri);

							if(! downloaded)
							{
								String text = getString(R.string.buffering);
								setStatusMessage(text);
							}
						}
					}
				}
			}

			if(status != null)
			{
				setStatusText(status);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the control stub, wires the play, pause and buttons views, resolves the podcast
		// index, restores or reads the track, loads the banner and applies the toolbar tint.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		final int activity_title = R.string.Podcast24919_activity_title;
		setActivityTitle(activity_title);
		ViewStub controls
				= (ViewStub)findViewById(R.id.music_controls);

		if(controls != null)
		{
			final int controlLayout = R.layout.episode_controls;
			controls.setLayoutResource(controlLayout);
			final int viewId = View.NO_ID;
			// NO_ID keeps the inflated layout's own root id instead of replacing it with the
			// stub's.
			controls.setInflatedId(viewId);
			View view = controls.inflate();

			if(view == null)
			{
				final int gone = View.GONE;
				controls.setVisibility(gone);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press on the buttons open
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if(podcastId == -1)
		{
			String podcastName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24919";
			podcastId = AppUtils.getActivityIndex(this, podcastName);
		}

		if(savedInstanceState != null)
		{
			// Restores the shown track under the "Track" key.
			trackIndex = savedInstanceState.getInt(BUNDLE_TRACK_INDEX);

			if(playlist != null)
			{
				if(trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}

		if(playlist != null)
		{
			if(trackIndex == -1)
			{
				Intent intent = getIntent();

				if(intent != null)
				{
					final String name = "TRACK_INDEX";
					final int defaultValue = -1;
					int ix = intent.getIntExtra(name, defaultValue);
					// The playlist is refreshed from the playlist manager before the launching
					// intent's TRACK_INDEX is shown.
					playlist = Podcast24919_PlaylistManager.getCurrentPlaylist();
					showTrack(ix);
				}
			}
		}

		AdLoader.loadBanner(
				this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the tint from the toolbar theme.
		this.applyTint(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Does nothing for an index with no item; otherwise sets trackIndex and fills title, position,
	 * date and description. It then refreshes status, duration, progress and menus, syncs with the
	 * service and logs an analytics event.
	 */
	private void showTrack(int index)
	{
		boolean validTrack = playlist != null;
		AudioItem item = null;

		if(validTrack)
		{
			item = playlist.getItem(index);
			validTrack = item != null;
		}

		if(validTrack)
		{
			trackIndex = index;
			String title = item.title;
			String description = item.description;
			String dateValue = "";
			String inputDate = item.date;

			if(inputDate != null
					&& inputDate.length() > 0)
			{
				// Parsed dates show relative to now at minute precision with abbreviations, so an
				// episode a few hours old reads as hours ago; unparseable text is shown as given.
				Date date = DateParser.parse(inputDate);
				Date currentDate = new Date();

				if(date != null)
				{
					long dateMillis = date.getTime();
					long now = currentDate.getTime();
					final long DATE_PRECISION = DateUtils.MINUTE_IN_MILLIS;
					final int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
					CharSequence formattedDate
							= DateUtils.getRelativeTimeSpanString(
							dateMillis, now, DATE_PRECISION, flags);
					dateValue = formattedDate.toString();
				}
				else
				{
					dateValue = inputDate;
				}
			}

			final int title_text = R.id.title_text;
			TextView titleView = (TextView)findViewById(title_text);

			if(titleView != null)
			{
				titleView.setText(title);
			}

			final int track_text = R.id.track_text;
			TextView trackView = (TextView)findViewById(track_text);
			boolean showTrack = trackIndex != -1;

			if(showTrack)
			{
				showTrack = playlist != null;
			}

			if(showTrack)
			{
				// The position is one-based: index 0 of a 12-item playlist formats with 1 and 12.
				String formattedTrack
						= getString(R.string.x_of_y,
						trackIndex + 1,
						playlist.size());

				if(trackView != null)
				{
					trackView.setText(formattedTrack);
					final int visible = View.VISIBLE;
					trackView.setVisibility(visible);
				}
			}
			else
			{
				if(trackView != null)
				{
					final int gone = View.GONE;
					trackView.setVisibility(gone);
				}
			}

			final int date_text = R.id.date_text;
			TextView dateView = (TextView)findViewById(date_text);

			if(dateValue != null
					&& dateValue.length() > 0)
			{
				if(dateView != null)
				{
					dateView.setText(dateValue);
					final int visible = View.VISIBLE;
					dateView.setVisibility(visible);
				}
			}
			else
			{
				if(dateView != null)
				{
					final int gone = View.GONE;
					dateView.setVisibility(gone);
				}
			}

			final int description_text = R.id.description_text;
			TextView descriptionView = (TextView)findViewById(description_text);

			if(descriptionView != null)
			{
				// Only null gets the placeholder text; an empty description is shown empty.
				if(description == null)
				{
					description = getString(R.string.no_description);
				}

				descriptionView.setText(description);
			}

			final int artist_heading = R.id.artist_heading;
			TextView artistHeadingView = (TextView)findViewById(artist_heading);
			final int artist_line = R.id.artist_line;
			View artistLineView = findViewById(artist_line);
			final int artist_text = R.id.artist_text;
			TextView artistView = (TextView)findViewById(artist_text);
			// With artist set to the empty string, the else branch runs and hides the heading,
			// line and text views.
			String artist = "";

			if(artist.length() > 0)
			{
				if(artistHeadingView != null)
				{
					final int visible = View.VISIBLE;
					artistHeadingView.setVisibility(visible);
				}

				if(artistLineView != null)
				{
					final int visible = View.VISIBLE;
					artistLineView.setVisibility(visible);
				}

				if(artistView != null)
				{
					artistView.setText(artist);
					final int visible = View.VISIBLE;
					artistView.setVisibility(visible);
				}
			}
			else
			{
				if(artistHeadingView != null)
				{
					final int gone = View.GONE;
					artistHeadingView.setVisibility(gone);
				}

				if(artistLineView != null)
				{
					final int gone = View.GONE;
					artistLineView.setVisibility(gone);
				}

				if(artistView != null)
				{
					final int gone = View.GONE;
					artistView.setVisibility(gone);
				}
			}

			String file = item.uri;
			updateStatusFor(file);
			CacheItem.CacheStatus albumStatus = getCacheStatus(item.uri);

			// The download bar is kept only while this file is downloading.
			if(albumStatus != CacheItem.CacheStatus.DOWNLOADING)
			{
				hideDownloadProgress();
			}

			file = item.uri;

			// The item's duration is in seconds: 1800 formats as seconds and gives a bar maximum
			// of 1,800,000, matching the service's millisecond positions.
			if(item.duration > 0)
			{
				int duration = item.duration;
				String formattedDuration = TimeFormatter.formatSeconds(duration);
				setTotalTime(formattedDuration);
				duration = item.duration;
				SeekBar seekBar = this.getSeekBar();

				if(seekBar != null)
				{
					seekBar.setMax((duration) * 1000);
				}
			}

			// Progress is applied after the maximum is set, because a progress bar clamps values
			// above its current maximum.
			updateProgressFor(file);

			updateGotoMenuItem();
			updateCacheMenuItems();
			// Runs last so the service's live state overrides the stored status and progress shown
			// above.
			syncWithService();
			// The tag is built from the podcast's activity name, found by podcastId.
			String tag = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
			Analytics.logEvent(tag, "Show Track", title); //$NON-NLS-1$
		}
	}

	/**
	 * Bundle key for trackIndex across recreation.
	 */
	private static final String BUNDLE_TRACK_INDEX
			= "Track"; // $NON-NLS-1$

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_TRACK_INDEX, trackIndex);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			// Replaces the stored intent so later getIntent calls see this one.
			this.setIntent(intent);

			// A newer playlist from the manager replaces the current one; null leaves it alone.
			Playlist servicePlaylist = Podcast24919_PlaylistManager.getCurrentPlaylist();

			if(servicePlaylist != null)
			{
				playlist = servicePlaylist;
			}

			final String trackIndexKey = "TRACK_INDEX";
			final int DEFAULT_TRACK_INDEX = -1;
			int newTrackIndex = intent.getIntExtra(trackIndexKey, DEFAULT_TRACK_INDEX);

			// A missing TRACK_INDEX keeps the episode already shown.
			if(newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Built fresh on each long press and empty until both the cache and the playlist are
		// available.
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null)
		{
			return;
		}

		final int context_menu_title = R.string.audio_context_menu_title;
		menu.setHeaderTitle(context_menu_title);

		if(cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// Downloadable items without a local copy offer download entries, cancel, stream,
			// pause and stop as their states allow.
			if(item != null
					&& item.isDownloadable()
					&& ! cacheService.hasLocalFile(getCurrentFile()))
			{
				// Download and download-and-play need downloads enabled and canDownload's
				// approval.
				if(downloadEnabled
						&& canDownload(getCurrentFile()))
				{
					final int download_and_play = R.string.audio_context_menu_download_and_play;
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, download_and_play);
					final int download = R.string.audio_context_menu_download;
					addMenuItem(menu, MENU_DOWNLOAD, download);
				}

				if(isQueuedOrDownloading(getCurrentFile()))
				{
					final int cancel_download = R.string.audio_context_menu_cancel_download;
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, cancel_download);
				}

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
				boolean streamable = status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED;

				if(streamable)
				{
					final int stream = R.string.audio_context_menu_stream;
					addMenuItem(menu, MENU_STREAM, stream);
				}

				// Pause needs this track playing; stop also accepts this track paused.
				if(isPlayingThisTrack())
				{
					final boolean playing = audioService.isPlaying();

					if(playing)
					{
						final int pause = R.string.audio_context_menu_pause;
						addMenuItem(menu, MENU_PAUSE, pause);
					}
				}

				if(isPlayingThisTrack())
				{
					final boolean playing = audioService.isPlaying();

					if(playing || audioService.isPaused())
					{
						final int stop = R.string.audio_context_menu_stop;
						addMenuItem(menu, MENU_STOP, stop);
					}
				}
			}
			else
			{
				if(audioService == null)
				{
					if(! isPlayingThisTrack()
							|| ! audioService.isPlaying())
					{
						final int play_default_mode = R.string.audio_context_menu_play;
						addMenuItem(menu, MENU_PLAY, play_default_mode);
					}
				}
				else
				{
					if(! isPlayingThisTrack()
							|| ! audioService.isPlaying())
					{
						final int play_default_mode = R.string.audio_context_menu_play;
						addMenuItem(menu, MENU_PLAY, play_default_mode);
					}

					if(isPlayingThisTrack())
					{
						final boolean playing = audioService.isPlaying();

						if(playing)
						{
							final int pause = R.string.audio_context_menu_pause;
							addMenuItem(menu, MENU_PAUSE, pause);
						}
					}

					if(isPlayingThisTrack())
					{
						final boolean playing = audioService.isPlaying();

						if(playing || audioService.isPaused())
						{
							final int stop = R.string.audio_context_menu_stop;
							addMenuItem(menu, MENU_STOP, stop);
						}
					}
				}
			}

			// Rewind appears only once the bar has moved past the start.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				final int rewind = R.string.audio_context_menu_rewind;
				addMenuItem(menu, MENU_REWIND, rewind);
			}

			// Delete appears whenever a local copy exists, whichever branch ran above.
			if(cacheService.hasLocalFile(getCurrentFile()))
			{
				final int delete = R.string.audio_context_menu_delete;
				addMenuItem(menu, MENU_DELETE, delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		final int podcast_episode_options_menu
				= R.menu.podcast_episode_options_menu;
		inflater.inflate(podcast_episode_options_menu, menu);
		final int goto_current_track = R.id.goto_current_track;
		// The four items are kept so the update methods can toggle them without the menu being
		// rebuilt.
		gotoCurrentItem = menu.findItem(goto_current_track);
		final int download = R.id.download;
		downloadItem = menu.findItem(download);
		final int cancel_download = R.id.cancel_download;
		cancelDownloadItem = menu.findItem(cancel_download);
		final int delete = R.id.delete;
		deleteItem = menu.findItem(delete);

		// Share is forced to always show as an action with the share icon, or removed entirely.
		if(showShare)
		{
			final int share = R.id.share;
			MenuItem shareItem = menu.findItem(share);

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
		{
			final int remove = R.id.share;
			menu.removeItem(remove);
		}

		// The base class finishes building the menu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Visibility is recomputed each time the menu is prepared, including after
		// supportInvalidateOptionsMenu.
		boolean whether = gotoCurrentItem != null;

		if(whether)
		{
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.isSamePlaylist(servicePlaylist);
				int trackIndex = playlist.getCurrentIndex();
				// Example: the service on index 2 while index 5 is shown makes goto visible;
				// showing index 2 hides it.
				boolean newVisible = match
						&& trackIndex != -1
						&& trackIndex != this.trackIndex;
				gotoCurrentItem.setVisible(newVisible);
			}
			else
			{
				final boolean visible = false;
				gotoCurrentItem.setVisible(visible);
			}
		}

		// Cache items need downloads enabled, a bound cache and a playlist; otherwise all are
		// hidden.
		whether = downloadEnabled
				&& cacheService != null
				&& playlist != null;

		if(whether)
		{
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable
					= item != null
					&& item.isDownloadable()
					&& ! cacheService.hasLocalFile(uri);

			if(downloadItem != null)
			{
				boolean newVisible = downloadable && canDownload(uri);
				downloadItem.setVisible(newVisible);
			}

			if(cancelDownloadItem != null)
			{
				// Unlike updateCacheMenuItems, cancel here also shows for a queued download.
				boolean newVisible = downloadable && isQueuedOrDownloading(uri);
				cancelDownloadItem.setVisible(newVisible);
			}

			if(deleteItem != null)
			{
				boolean newVisible
						= item != null && item.isDownloadable()
						&& cacheService.hasLocalFile(getCurrentFile());
				deleteItem.setVisible(newVisible);
			}
		}
		else
		{
			if(downloadItem != null)
			{
				final boolean visible = false;
				downloadItem.setVisible(visible);
			}

			if(cancelDownloadItem != null)
			{
				final boolean visible = false;
				cancelDownloadItem.setVisible(visible);
			}

			if(deleteItem != null)
			{
				final boolean visible = false;
				deleteItem.setVisible(visible);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only preferences and share set this intent and break to startActivity; every other case
		// returns on its own.
		Intent i = null;

		switch(item.getItemId())
		{
			case R.id.preferences:
			{
				i = new Intent(this, PodcastPreferences.class);
				break;
			}

			case R.id.goto_current_track:
			{
				if(playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();

					if(currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
					{
						final int no_current_track = R.string.no_current_track;
						Toast.makeText(this, no_current_track, Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					final int error_no_playlist = R.string.error_no_playlist;
					Toast.makeText(this, error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				return true;
			}

			case R.id.share:
			{
				// Builds the shared text from the item's title, optional details in parentheses
				// and its uri, wrapped in the listening_to string.
				String text = "";
				CharSequence rawTitle = getTitle();
				String title = rawTitle.toString();

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null)
					{
						String heading = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean haveArtist = artist != null
								&& artist.length() > 0;
						boolean haveAlbum = album != null
								&& album.length() > 0;
						boolean haveDate = date != null
								&& date.length() > 0;

						if(haveArtist || haveAlbum || haveDate)
						{
							// Example: title Ep, artist A, album B and a parseable date give "Ep
							// (A, B, date) " followed by the uri.
							String details = heading + " (";

							if(haveArtist)
							{
								details += artist;

								if(haveAlbum)
								{
									details += ", " + album;
								}

								if(haveDate)
								{
									Date parsedDate = DateParser.parse(date);

									if(parsedDate != null)
									{
										final int flags
												= DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL;
										final long time = parsedDate.getTime();
										String formattedDate
												= DateUtils.formatDateTime(this,
												time, flags);
										details += ", " + formattedDate;
									}
								}
							}
							else if(haveAlbum)
							{
								// Without an artist the album leads, followed by the date after a
								// comma.
								details += album;

								if(haveDate)
								{
									Date parsedDate = DateParser.parse(date);

									if(parsedDate != null)
									{
										final int flags
												= DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL;
										final long time = parsedDate.getTime();
										String formattedDate
												= DateUtils.formatDateTime(this,
												time, flags);
										details += ", " + formattedDate;
									}
								}
							}
							else if(haveDate)
							{
								// A date alone is added without a leading comma; an unparseable
								// date adds nothing, leaving "Ep ()".
								Date parsedDate = DateParser.parse(date);

								if(parsedDate != null)
								{
									final int flags = DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL;
									final long time = parsedDate.getTime();
									String formattedDate
											= DateUtils.formatDateTime(this, time, flags);
									details += formattedDate;
								}
							}

							heading = details + ")";
						}

						text = heading + " ";
						text += audioItem.uri;
					}

					// With a playlist but no item, title becomes the empty string instead of the
					// screen title.
					title = text;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				text = getString(R.string.listening_to, title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				i = shareIntent;
				break;
			}

			case R.id.download:
			{
				if(cacheService != null)
				{
					final boolean autoplay = false;
					cacheService.startDownload(getCurrentFile(), autoplay);
				}
				else
				{
					Intent downloadIntent
							= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					String extraFromUri = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
					downloadIntent.putExtra(extraFromUri, getCurrentFile());
					final String autoplayKey = "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY";
					boolean autoplayValue = false;
					downloadIntent.putExtra(autoplayKey, autoplayValue);
					startService(downloadIntent);
				}

				return true;
			}

			case R.id.cancel_download:
			{
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case R.id.delete:
			{
				if(cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					Intent deleteIntent
							= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(),
							AudioCacheService.class);
					String extraFromUri = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
					deleteIntent.putExtra(extraFromUri, getCurrentFile());
					startService(deleteIntent);
				}

				return true;
			}

			case R.id.rewind:
			{
				if(isPlayingCurrentPlaylist())
				{
					audioService.seekTo(0);

					if(cacheService != null)
					{
						if(playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();

							if(currentItem != null)
							{
								cacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					if(getSeekBar() != null)
					{
						if(isPlayingThisTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00"); // $NON-NLS-1$
						}
					}
				}

				return true;
			}

			case R.id.stop:
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent startServiceIntent
							= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(startServiceIntent);
				}

				return true;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		// Reached only from the preferences and share cases, so i is non-null here.
		startActivity(i);
		return true;
	}

	@Override
	public void onStart()
	{
		// Loads the playlist if needed, shows the track, reads the play mode, binds both services,
		// registers the receivers and sets up the seek bar.
		super.onStart();

		if(playlist == null)
		{
			playlist = Podcast24919_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null)
		{
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();

				if(intent != null)
				{
					final String trackIndexKey = "TRACK_INDEX";
					final int DEFAULT_TRACK_INDEX = -1;
					int trackIndex = intent.getIntExtra(trackIndexKey, DEFAULT_TRACK_INDEX);

					if(trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound without being started here; startAudioService starts it only
		// when playback begins.
		if(! audioServiceConnected && ! audioBindRequested)
		{
			audioBindRequested = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(! cacheServiceBound && ! cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds it.
			bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound)
		{
			// Already bound from an earlier start: the shared and podcast cache files are
			// reselected and merged again.
			if(cacheService != null)
			{
				cacheService.selectCache("audio_cache.dat");
				String file = "Podcast24919_cache.dat";
				cacheService.loadAndMerge(file);
			}
		}

		if(audioReceiver == null)
		{
			IntentFilter filter
					= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			// The default category does not exclude broadcasts that carry no category, since an
			// intent with no categories matches any filter's categories.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(
						audioReceiver, filter);
			}
		}

		if(downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();

			if(downloadReceiver != null)
			{
				broadcastManager.registerReceiver(
						downloadReceiver, filter);
			}
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(
						cacheReceiver, filter);
			}
		}

		// Before the audio service connects this only finds the view; the connection callback sets
		// it up again.
		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The cache save is requested while cacheService is still set, because it is nulled just
		// below.
		AudioCacheService.requestSaveCache(this, cacheService);

		if(audioServiceConnected)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					downloadReceiver);
			downloadReceiver = null;
		}

		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Views are forgotten so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int tintColor)
	{
		// -1 leaves the backgrounds unchanged; any other value colours the controls and the
		// episode header.
		if(backgroundColor != -1)
		{
			this.backgroundColor = backgroundColor;
			LinearLayout controlsView
					= (LinearLayout)findViewById(R.id.music_controls);

			if(controlsView != null)
			{
				controlsView.setBackgroundColor(this.backgroundColor);
			}

			LinearLayout trackInfoView
					= (LinearLayout)findViewById(R.id.episode_header);

			if(trackInfoView != null)
			{
				trackInfoView.setBackgroundColor(this.backgroundColor);
			}
		}

		// The tint is always applied, with -1 meaning the toolbar theme's text colour.
		this.applyTint(tintColor);
	}

	@Override
	public void onDestroy()
	{
		// The blink timer is stopped before the base class tears the activity down.
		blinkTimer.stop();
		super.onDestroy();
	}
}
