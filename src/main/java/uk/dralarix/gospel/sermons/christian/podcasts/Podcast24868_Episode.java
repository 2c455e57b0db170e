/*
 * Drives the screen for one podcast episode: it shows one track of a playlist, plays it through a
 * bound AudioService and downloads, deletes or resumes it through a bound AudioCacheService.
 * onStart fetches the playlist, shows the track, binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so the service
 * and receiver fields are only set between those two calls. Service callbacks and broadcasts feed
 * back into showTrack, syncWithService, refreshPlayerUi and the status and menu updaters, which
 * all read the shared trackIndex, playlist, audioService and cacheService fields. Play requests
 * choose local, cached or streamed playback, or a download, in playWithMode and reach AudioService
 * as intents.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Extends AndromoActivity and fills in its hooks (home flag, title, layout, theme colours, ads,
 * options menu) further down.
 */
public class Podcast24868_Episode extends AndromoActivity
{
	/**
	 * Static, so it applies to every instance; when false the context menu offers no Download
	 * entries and onPrepareOptionsMenu hides the download, cancel and delete options.
	 */
	private static boolean downloadEnabled=true;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may appear, passing the key
	 * "none".
	 */
	private static AdGate adGate = new AdGate();
	/**
	 * Each receiver is created and registered in onStart only while its field is null and is
	 * unregistered and nulled in onStop, so a non-null value means "registered".
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
	 * it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Can be swapped for the service's own Playlist object in audioConnection, after which this
	 * screen and the service share that object, including its current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Container around the play and pause buttons; updateControls swaps its click listener between
	 * play and pause.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, so every updater checks them for null.
	 */
	private MenuItem gotoCurrentTrack;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Service references are only non-null between a connection callback and onStop or a
	 * disconnect.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The "requested" flags stop onStart from issuing a second bindService while a connection is
	 * pending; the "connected" flags are set only in the connection callbacks. onStop resets both
	 * kinds of flag for a service only when it was connected.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	private boolean audioConnected;
	private boolean cacheConnected;
	/**
	 * Stored only when applyThemeColors receives a colour other than 0xFFFFFFFF.
	 */
	private int backgroundColor;
	/**
	 * Holds the visibility the next blink tick applies; each tick flips it.
	 */
	private boolean blinkVisible;
	// Toggles the current time text on and off
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * -1 means "not resolved yet"; onCreate looks the index up by class name and showTrack uses it
	 * to build the analytics category.
	 */
	int podcastId=-1;
	/**
	 * Index of the displayed track, -1 when none; only showTrack changes it, and only for an index
	 * the playlist has an item for. It is saved under the key "Track".
	 */
	private int trackIndex=-1;
	private boolean shareEnabled=true;
	/**
	 * Replaced from PodcastPreferences in every onStart; the play button and the context-menu Play
	 * entry pass it to playWithMode.
	 */
	private PlayMode playMode=PlayMode.STREAM;
	/**
	 * Main-thread handler used to restore the status label 4500 ms after a delete broadcast.
	 */
	private final Handler handler=new Handler();
	/**
	 * Starting tint; applyTintColor overwrites it, except when it is asked for the theme colour
	 * and the theme attribute cannot be resolved.
	 */
	private int tintColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();


	// Create runnable for posting
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
					if (sameTrack) {
						int position = audioService.getPosition();
						if (position > 0)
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
					// Re-posts itself only while playing, so pausing ends the loop after one more
					// update; refreshPlayerUi starts the loop again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Plays with the preferred mode and logs a Play event, even when playWithMode ends up sending
	 * nothing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			playWithMode(playMode);


			Analytics.logEvent("Podcast Episode", "Play", "Podcast24868");
		}
	}

	/**
	 * pausePlayback ignores the click unless the service is on this playlist and this track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}


	/**
	 * Prefers the cache service's status for the file and falls back to defaultStatus when that
	 * status is NONE or the service is not bound; for example a DOWNLOADED file that starts
	 * playing shows DOWNLOADED rather than PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String filename,CacheStatus defaultStatus)
	{
		CacheStatus status= cacheService != null ? cacheService.getStatus(filename) : CacheStatus.NONE;
		if (status!=CacheStatus.NONE)
			return status;
		return defaultStatus;
	}

	/**
	 * 0xFFFFFFFF is taken as a request to tint with the text colour of the theme behind
	 * R.attr.toolbar_theme; if that attribute resolves to 0, tintColor keeps its earlier value.
	 * The chosen colour is then applied to both button icons and five text views.
	 */
	private void applyTintColor(int color) {
		if (color == 0xFFFFFFFF) {
			final int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resource != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.status_text);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.track_text);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Hands the service's playlist and this screen's playlist to each other when the service
	 * connects, then invalidates the menu and settles the blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// If the binder's reference yields no service, the method returns before
			// audioConnected is set, so the screen behaves as if still unbound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			if (audioService == null)
				return;

			audioConnected = true;

			// Runs before any playlist hand-over, so the seek bar shows either live service
			// position or the saved cache progress for the shown track.
			refreshPlayerUi();

			// With a playlist of its own, this screen pushes it into the service when the service
			// holds nothing, adopts the service's object when both describe the same list, and
			// otherwise takes the service over only when it is idle.
			if (playlist != null) {
				Playlist nowPlaying=audioService.getPlaylist();

				if (nowPlaying == null || nowPlaying.size() == 0) {
					// if the now playing list is empty and we have the playlist which calls us load it in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(nowPlaying)) {
					// now pointing to the nowPlaying list
					playlist=nowPlaying;
				}
				else if (nowPlaying.playbackState != PlaybackState.Preparing && nowPlaying.playbackState != PlaybackState.Playing && nowPlaying.playbackState != PlaybackState.Paused) {
					// only take over the service when nothing is preparing, playing or paused
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Lets onPrepareOptionsMenu recompute the "go to current track" item now that a
				// service is available.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// When the shown track is the playlist's current one and the service is paused
					// on that same item, the blinking stops so the time stays visible.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == PlaybackState.Paused)
						{
							AudioItem item=playlist.getCurrentItem();
							// are current track, Paused
							if (item != null)
							{
								if (item.isSameAs(audioService.getCurrentItem())) {
									stopBlinking();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of its own, this screen adopts the service's list only when
				// it is non-empty, its player type is 2 and it names this activity, either by
				// exact class name or by ownerName appearing inside the class name; then it shows
				// the list's current track.
				Playlist nowPlaying=audioService.getPlaylist();

				if (nowPlaying != null && nowPlaying.size() > 0) {
					int playerType=audioService.getPlayerType();

					if (playerType==2) {
						String myClassName=Podcast24868_Episode.this.getClass().getName();
						if (myClassName.equals(nowPlaying.activityClassName) || myClassName.contains(nowPlaying.ownerName)) {
							playlist=nowPlaying;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}

			}
		}

		// Clears the connection state; a later play request rebinds through startAndBindAudio,
		// which binds whenever audioConnected is false.
		public void onServiceDisconnected(ComponentName className)
		{
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Loads the cache state and then refreshes the status label, saved progress and download menu
	 * items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheConnected = true;

			if (cacheService != null)
			{
				// The shared cache file is loaded first and the podcast's own file is then passed
				// to loadAndMerge.
				cacheService.loadCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24868_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// Saved progress is restored only when the audio service is not on this
						// playlist and track, because in that case refreshPlayerUi already shows
						// the live position.
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)
						{
							restoreProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			cacheService = null;
		}
	};

	/**
	 * startService keeps AudioService running beyond the binding. When already connected no
	 * onServiceConnected will follow, so the UI is refreshed directly instead.
	 */
	private void startAndBindAudio(final Intent i)
	{
			startService(i);
			if (!audioConnected)
			{
				audioBindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlayerUi();
			}
	}

	/**
	 * Adds an item only when its id is not already in the menu, so an entry the superclass or an
	 * earlier branch added does not appear twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, final int id, final int titleResource) {
		if(menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, 0, titleResource);
		}
	}

	/**
	 * STOPPED and READY show a blank status; every other status shows its own label. The view is
	 * looked up lazily because onStop clears the cached reference.
	 */
	private void setStatusLabel(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Starts playback or a download of the shown track. A valid index is required; when bound, the
	 * service first receives this playlist, player type 2 and autoplay. Local files and assets are
	 * played directly. Remote items that are not live streams are played from cache when cached,
	 * streamed when the mode is STREAM, and otherwise downloaded when canDownload allows it. Each
	 * play intent carries the track index, player type 2 and the seek bar position as SEEK_TO.
	 */
	private void playWithMode(final PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					final Intent noCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					noCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					noCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The seek bar position, in milliseconds, is sent as the start point and also
					// stored as the file's progress, so the cache and the service agree on where
					// playback resumes.
					final int noCacheSeekTo = getSeekPosition();
					noCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", noCacheSeekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, noCacheSeekTo);
					}
					setStatusLabel(CacheStatus.PLAYING);
					startAndBindAudio(noCacheIntent);
					return;
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isCached(item.uri)) {
							// play from cache
							Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							final int cachedSeekTo = getSeekPosition();
							streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", cachedSeekTo);
							cacheService.setProgress(item.uri, cachedSeekTo);

							// Shows STREAMING when the service is already streaming this same
							// file, otherwise PLAYING.
							setStatusLabel((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);

							startAndBindAudio(streamIntent);

							return;
						} else {
							// not in cache so download or stream
							if (mode == PlayMode.STREAM) {
								Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

								final int seekTo = getSeekPosition();
								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

								cacheService.setProgress(item.uri, seekTo);

								// The reverse choice: PLAYING when the service already plays this
								// file from local storage, otherwise STREAMING.
								setStatusLabel((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);

								startAndBindAudio(streamIntent);

								return;
							} else {
								// When canDownload refuses (already queued, downloading,
								// downloaded or playing) nothing is sent and no message is shown.
								if (canDownload(item.uri)) {
									final String uri = item.uri;
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The current position is stored before the download
											// starts, so the saved progress is available once the
											// file is cached.
											final int seekTo = getSeekPosition();
											cacheService.setProgress(item.uri, seekTo);

											// Passes true as the second argument; the plain
											// Download menu entries pass false.
											final boolean downloadStarted = cacheService.startDownload(uri, true);
											if (!downloadStarted) {
												Toast.makeText(Podcast24868_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast24868_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
									return;
								}
							}
						}

					} else {
						// Remote items need the cache service to pick between cache, stream and
						// download, so without it only this message appears.
						Toast.makeText(Podcast24868_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}

	/**
	 * While playing, the pause button is visible and a tap on the container pauses; otherwise the
	 * play button is visible and a tap plays. Views are looked up lazily.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}


		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE: View.GONE);
		}

	}

	/**
	 * False when the cache service is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService != null) {

			final CacheStatus status = cacheService.getStatus(uri);

			return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}

		return false;
	}

	/**
	 * Makes index the shown track and fills every episode view from its AudioItem, then refreshes
	 * cache status, progress, menus and service state. An index with no item leaves trackIndex and
	 * the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				// Set first because getCurrentUri, the status helpers and syncWithService all read
				// trackIndex.
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";

				if (item.date != null && item.date.length() > 0) {
					// format date for display
					Date showDate = DateParser.parse(item.date);
					Date today = new Date();

					if (showDate != null) {
						date = DateUtils.getRelativeTimeSpanString(showDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView track = (TextView) findViewById(R.id.track_text);

				boolean okToShowTrack = false;

				if (trackIndex != -1) {
					if (playlist != null) {
						okToShowTrack = true;
					}
				}

				String trackText = "";
				if (okToShowTrack) {
					// The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1
					// and 12 to x_of_y.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				}

				if (okToShowTrack) {
					if (track != null) {
						track.setText(trackText);
						track.setVisibility(View.VISIBLE);
					}
				} else {
					if (track != null)
						track.setVisibility(View.GONE);
				}

				TextView subtitle = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (subtitle != null) {
						subtitle.setText(date);
						subtitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (subtitle != null)
						subtitle.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(description != null ? description : getString(R.string.no_description));

				TextView artistText = (TextView) findViewById(R.id.artist_heading);

				View artistLine = findViewById(R.id.artist_line);

				TextView artistName = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistText != null)
						artistText.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistName != null) {
						artistName.setText(artist);
						artistName.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistText != null)
						artistText.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistName != null)
						artistName.setVisibility(View.GONE);

				}


				// The progress bar is hidden unless this file is DOWNLOADING, so a bar left from
				// the previous track does not linger.
				updateCacheStatus(item.uri);
				CacheStatus currentStatus = getCacheStatus(item.uri);
				if (currentStatus != CacheStatus.DOWNLOADING)	{
					hideDownloadProgress();
				}
				// Durations are in seconds while the seek bar works in milliseconds: 754 s gives a
				// max of 754000. With no positive duration the total time and max keep their
				// previous values.
				if (item.duration > 0) {
					final String timeTotal = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(timeTotal);
					if (getSeekBar()!= null) {
						seekBar.setMax( item.duration * 1000);
					}
				}

				// Shows the saved position first; syncWithService then applies the service's live
				// state on top of it.
				restoreProgress(item.uri);

				updateGotoCurrentItem();
				updateCacheMenuItems();
				syncWithService();

				Analytics.logEvent("Podcast ("+AppUtils.getActivityName(this,podcastId)+")", "Show Track", title);

			}
		}
	}

	/**
	 * Returns true if the specified item is currently being downloaded
	 */
	private boolean isDownloading(final String uri) {
		if (cacheService == null) {
			return false;
		}

		return cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Returns true if the specified item is currently queued to be downloaded or is already downloading
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		if (cacheService == null) {
			return false;
		}

		final CacheStatus status = cacheService.getStatus(uri);

		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Null or empty names never match, so a broadcast without a file extra cannot match even when
	 * no track is shown and getCurrentUri returns an empty string.
	 */
	private boolean isCurrentFile(final String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(final String uri) {
		return cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
	}

	private void setStatusText(String text) {
		if (statusText==null) {
			statusText=(TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous label in place.
	 */
	private void updateCacheStatus(String uri)	{
		if (cacheService != null) {

			setStatusLabel(cacheService.getStatus(uri));
		}
	}

	/**
	 * Saved positions of 0 or less reset the seek bar to the start.
	 */
	private void restoreProgress(final String filename) {
		// Without a cache service nothing is changed; a missing seek bar also skips the time text.
		if (cacheService != null) {
			int progress = cacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Lazy lookup; onStop clears seekBar, so the view is fetched again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True when the playlist's own current index is the shown track, whether or not the service is
	 * playing it.
	 */
	private boolean isPlaylistCurrentTrack() {
		return (playlist!=null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True only when the service holds this playlist and its track index is the shown one.
	 */
	private boolean isServicePlayingTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * The file is marked PAUSED in the cache before the PAUSE intent goes out, so the status is
	 * already set when the service's state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex)) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			final Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		AudioItem item = null;
		String fileName= "";

		if (playlist!=null) {
			item=playlist.getItem(trackIndex);

			if (item != null) {
				fileName= item.uri;
			}
		}

		return fileName;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows "go to current track" when the service is on this playlist but the playlist's current
	 * track differs from the one shown; the menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrack != null) {
			boolean currentMenuStatus = gotoCurrentTrack.isVisible();
			boolean newMenuStatus = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isPlaylistCurrentTrack();

			if (currentMenuStatus != newMenuStatus) {
				gotoCurrentTrack.setVisible(newMenuStatus);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the Download, Cancel and Delete options and invalidates the menu once if any of
	 * them changed. Here Cancel appears only while DOWNLOADING, whereas onPrepareOptionsMenu also
	 * shows it for QUEUED and additionally checks downloadEnabled.
	 */
	private void updateCacheMenuItems() {

		boolean menuChanged = false;

		if (cacheService != null && playlist != null) {

			final String uri = getCurrentUri();

			AudioItem item=playlist.getItem(trackIndex);

			// A track counts as downloadable when it is remote and not yet in the cache.
			boolean isStreamDownloadable=(item!=null && item.isRemote() && !cacheService.isCached(uri));

			if (downloadItem != null) {
				final boolean prevVisible = downloadItem.isVisible();
				final boolean nowVisible = isStreamDownloadable && canDownload(uri);

				if (prevVisible != nowVisible) {
					menuChanged = true;
					downloadItem.setVisible(nowVisible);
				}
			}

			if (cancelDownloadItem != null) {
				final boolean prevVisible = cancelDownloadItem.isVisible();
				final boolean nowVisible = isStreamDownloadable && isDownloading(uri);

				if (prevVisible != nowVisible) {
					menuChanged = true;
					cancelDownloadItem.setVisible(nowVisible);
				}
			}

			if (deleteItem != null) {
				final boolean prevVisible = deleteItem.isVisible();
				final boolean nowVisible = item!=null && item.isRemote() && cacheService.isCached(getCurrentUri());

				if (prevVisible != nowVisible) {
					menuChanged = true;
					deleteItem.setVisible(nowVisible);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				menuChanged = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				menuChanged = true;
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				menuChanged = true;
				deleteItem.setVisible(false);
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reacts to cache service broadcasts. Apart from LOADED, which matches the two cache file
	 * names, every branch acts only when the broadcast's file equals the shown track's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24868_cache.dat") )) {
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();

					// The label is set directly because the stored status is only updated in the
					// next lines.
					setStatusLabel(CacheStatus.DOWNLOADED);

					// Remember the current position together with the new status
					if (cacheService != null && playlist != null) {
						// -1 stands for "no audio service on this track". In that case only the status is stored
						// and the saved position is kept.
						final int position = isServicePlayingTrack() ? audioService.getPosition() : -1;

						if (position != -1) {
							cacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					// The "deleted" text stays for 4500 ms, after which the label is rebuilt from
					// the service's playing or paused state, or else from the cache status.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null){
									if (audioService.isPlaying()){
										setStatusLabel(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusLabel(CacheStatus.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusLabel(cacheService.getStatus(getCurrentUri()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusLabel(cacheService.getStatus(getCurrentUri()));
									}
								}

								updateCacheMenuItems();

							}
						}, 4500);
					}

					Toast.makeText(Podcast24868_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusLabel(CacheStatus.CANCELLED);

					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusLabel(CacheStatus.ERROR);
					}

					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

					if (statusString != null) {
						// CacheStatus.valueOf throws IllegalArgumentException when the name is not
						// a constant of the enum.
						final CacheStatus status = CacheStatus.valueOf(statusString);

						setStatusLabel(status);

						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors download progress, cancellation and errors from the file downloader for the shown
	 * track only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total the text shows "x of y" and the progress bar fills; with
					// an unknown total only the bytes so far are shown.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar is hidden once progress reaches max.
							downloadProgress.setVisibility(progress<max ? View.VISIBLE:View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusLabel(CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusLabel(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Applies the service's current playback state to the controls, blinking and status label in
	 * the same way the STATE_CHANGED broadcast does.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updateControls(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			PlaybackState playbackState = state;

			// Playing and Stopped both start the blinking time and prefer the cache status; Paused
			// stops it and shows PAUSED.
			if (state == PlaybackState.Playing) {
				refreshPlayerUi();
				startBlinking();
				CacheStatus cacheStatus=resolveCacheStatus(getCurrentUri(),CacheStatus.PLAYING);
				setStatusLabel(cacheStatus);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				setStatusLabel(CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				CacheStatus cacheStatus=resolveCacheStatus(getCurrentUri(),CacheStatus.STOPPED);
				setStatusLabel(cacheStatus);
			} else if (playbackState == PlaybackState.Preparing) {
				// While preparing, "buffering" is shown only for remote tracks that are not in the
				// cache; cached and local tracks keep their label.
				startBlinking();
				if (this.playlist != null) {
					AudioItem item=this.playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && (cacheService==null || !cacheService.isCached(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The time text is reset even when no seek bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar!=null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Always fetches the seek bar again and, when a service is bound, shows its live position and
	 * duration for the shown track or else the saved cache progress. It also installs the drag
	 * listener and sets the play and pause controls.
	 */
	private void refreshPlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);


		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack=((playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex==trackIndex);

			// Live values are used only when the service is prepared and on this exact track; the
			// max then comes from the service's duration instead of the item's.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// show the position saved in the cache
				AudioItem item = (playlist!=null) ? playlist.getItem(trackIndex) : null;
				if (this.cacheService!=null && item!=null) {
					int progress=cacheService.getProgress(item.uri);

					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				} else {
					seekBar.setProgress(0);
				}


			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				// User drags seek the service only when it is on this track; otherwise the
				// position is just stored. For example, dragging to 30000 on a track that is not
				// loaded saves 30000, and the next play sends SEEK_TO 30000 from the seek bar.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);

						if (sameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});

			final boolean playing = audioService.isPlaying();

			// The pause control appears only when the service is playing this very track.
			updateControls(playing && isCurrentTrack);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * Needs currentTimeText, so blinking cannot start before the time view has been looked up.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports this activity as the home activity to AndromoActivity.
	 */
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
		return getString(R.string.Podcast24868_activity_title);
	}

	/**
	 * Delegates to the shared AdGate with the key "none".
	 */
	@Override
	protected boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * 0xFFFFFFFF leaves the backgrounds untouched; the title bar colour is always passed on to
	 * applyTintColor.
	 */
	@Override
	protected void applyThemeColors(int backgroundColor, int titleBarColor) {
		if (backgroundColor != 0xFFFFFFFF) {
			this.backgroundColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}

			musicControls = (LinearLayout)findViewById(R.id.episode_header);

			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}

		applyTintColor(titleBarColor);
	}

	/**
	 * Loads the superclass ads and then a banner into contentAdLayout; onCreate also loads that
	 * banner.
	 */
	@Override
	public void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu. Cases that break (Download and play
	 * with an item, Stream, Play) reach the analytics log below; cases that return true skip it.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11 /* Download and play */:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps each play PendingIntent distinct, since
						// PendingIntents differing only in extras would otherwise match.
						final int requestCode = RequestCodes.next();
						final PendingIntent playPendingIntent = Podcast24868.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (cacheService != null) {
							cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playPendingIntent);
						} else {
							// When the cache service is unbound, the same request is sent as a
							// DOWNLOAD intent with the uri, autoplay flag and play intent as
							// extras.
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case 12 /* Download */:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 13 /* Cancel download */:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14 /* Stream */:
				playWithMode(PlayMode.STREAM);
				break;
			case 15 /* Play */:
				playWithMode(playMode);
				break;
			case 16 /* Pause */:
				if (isServicePlayingTrack()) {
					pausePlayback();
				}
				return true;
			case 17 /* Stop */:
				if (isServicePlayingPlaylist()) {
					final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18 /* Rewind */:
				// The service is rewound whenever it holds this playlist; the saved progress reset
				// uses the playlist's current item, which may differ from the shown track, and the
				// seek bar is reset only when the service is on the shown track.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServicePlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19 /* Delete */:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play","Podcast24868");
		return true;
	}

	/**
	 * Inflates the episode controls into the stub, wires the play, pause and container views to
	 * their listeners and context menu, and sets the audio stream and tint. The playlist is first
	 * fetched in onStart, which shows the saved or intent-supplied track.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24868_activity_title);

		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				// Failed to inflate the view
				viewStub.setVisibility(View.GONE);
			}
		}


		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}


		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId==-1)
			podcastId=AppUtils.getActivityIndex(this,"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24868");


		if (savedInstanceState != null) {
			// Restores the track saved by onSaveInstanceState under "Track".
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist!=null)
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
		}

		if (playlist!=null && trackIndex == -1) {
			Intent i = getIntent();
			if (i != null)
			{
				final int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist= Podcast24868_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Asks applyTintColor to use the toolbar theme's text colour.
		applyTintColor(0xFFFFFFFF);
	}



	/**
	 * Builds the play-button context menu from the current state and adds nothing unless the cache
	 * service is bound and a playlist exists. Local or cached tracks get Play, Pause and Stop by
	 * playback state; remote uncached tracks get Download, Cancel, Stream, Pause and Stop by cache
	 * and playback state. Rewind appears when the bar is past 0, Delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) {
			return;
		}


		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item=playlist.getItem(trackIndex);
			if (!(item!=null && item.isRemote() && !cacheService.isCached(getCurrentUri()))) {
				// Local or already cached item
				if (audioService == null) {
					if(!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15 /* Play */, R.string.audio_context_menu_play);
					}
				} else {
					if(!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15 /* Play */, R.string.audio_context_menu_play);
					}
					if(isServicePlayingTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16 /* Pause */, R.string.audio_context_menu_pause);
					}
					if(isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17 /* Stop */, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Remote item that isn't cached yet
				if (Podcast24868_Episode.downloadEnabled) {
					if (canDownload(getCurrentUri())) {
						addMenuItemIfMissing(menu, 11 /* Download and play */, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12 /* Download */, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(this.getCurrentUri())) {
					addMenuItemIfMissing(menu, 13 /* Cancel download */, R.string.audio_context_menu_cancel_download);
				}
				final CacheStatus cacheStatus = getCacheStatus(getCurrentUri());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED) {
					// if we're not streaming this item
					if(cacheStatus != CacheStatus.STREAMING) {
						addMenuItemIfMissing(menu, 14 /* Stream */, R.string.audio_context_menu_stream);
					}
				}
				if (isServicePlayingTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16 /* Pause */, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, 17 /* Stop */, R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18 /* Rewind */, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19 /* Delete */, R.string.audio_context_menu_delete);
			}

		}
	}

	/**
	 * Keeps references to the items the updaters toggle later; when sharing is on the Share item
	 * is always shown as an action with its icon, otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);


		if (shareEnabled) {
			MenuItem item=menu.findItem(R.id.share);
			if (item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item!=null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}



		return super.createOptionsMenu(mi, menu);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so it no longer touches the destroyed screen's views.
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Stores the new intent so a later onStart reads its TRACK_INDEX, takes the manager's current
	 * playlist when one exists, and shows the given track.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {

			setIntent(newIntent);
			Playlist newPlaylist= Podcast24868_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			final int newIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Jumps to the playlist's current track; -1 there means no track is current, and the
			// user is told so.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(Podcast24868_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast24868_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out empty parts; for example
				// an item with only an artist gives "Title (Artist) uri". When the playlist has no
				// item at trackIndex the text stays empty, and without a playlist the activity
				// title is used.
				String shareText = "";
				String title = this.getTitle().toString();


				if (playlist != null) {
					AudioItem audioItem=playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;

						String artist=audioItem.artist;
						String album=audioItem.album;
						String date=audioItem.date;

						boolean artistAvail=false;
						boolean albumAvail=false;
						boolean dateAvail=false;

						if (artist != null && artist.length() > 0)
							artistAvail = true;
						if (album != null && album.length() > 0)
							albumAvail = true;
						if (date != null && date.length() > 0)
							dateAvail = true;

						if (artistAvail || albumAvail || dateAvail) {
							shareText += " (";
							if (artistAvail) {
								shareText += artist;
								if (albumAvail) {
									shareText += ", " + album;
								}
								if (dateAvail) {
									Date showDate = DateParser.parse(date);
									if (showDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumAvail) {
								shareText += album;
								if (dateAvail) {
									Date showDate = DateParser.parse(date);
									if (showDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (dateAvail) {
								Date showDate = DateParser.parse(date);
								if (showDate != null) {
									shareText += DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareText += ")";
						}

						shareText += " "+audioItem.uri;
					}
					title = shareText;
				}

				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				// listening_to wraps the built text, which is sent as plain text to any app that
				// accepts ACTION_SEND.
				intentShare.putExtra(Intent.EXTRA_TEXT,  getString(R.string.listening_to, title));
				startActivity(intentShare);
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.preferences:
				// A changed play mode takes effect on return, because onStart reads the preference
				// again.
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			case R.id.rewind:
				// Same rewind rules as the context menu entry.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServicePlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets "go to current track" when the service holds this playlist and its current index is set
	 * and differs from the shown one, then sets the download options; without downloadEnabled, a
	 * cache service or a playlist all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show/hide go to current item option
		if (gotoCurrentTrack != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				final boolean notCurrentTrack = (currentIndex != -1 && currentIndex != trackIndex);

				gotoCurrentTrack.setVisible(playlistsMatch && notCurrentTrack);
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null)
		{
			final String uri = getCurrentUri();
			AudioItem item=playlist.getItem(trackIndex);
			boolean isStreamDownloadable=(item!=null && item.isRemote() && !cacheService.isCached(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(isStreamDownloadable && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamDownloadable && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item!=null && item.isRemote() && cacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {

				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist and shows the saved or intent track, reads the play mode, binds both
	 * services, registers the receivers and refreshes the player. showTrack runs before the
	 * services connect, so its cache and service parts take effect later through the connection
	 * callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist==null)
			playlist = Podcast24868_PlaylistManager.getCurrentPlaylist();

		if (playlist!=null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}  else {
				Intent i = getIntent();
				if (i != null)
				{
					final int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index!=-1)
						showTrack(index);
				}
			}
		}



		playMode=PodcastPreferences.getPlayMode(this);

		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			// The audio service is only bound here; it is started with startService later, when
			// playback is requested through startAndBindAudio.
			final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, with BIND_IMPORTANT in the bind flags.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheConnected && cacheService != null) {
			cacheService.loadCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24868_cache.dat");
		}


		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs while the services may still be unbound, so it changes nothing until
		// audioConnection calls it again.
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the unbinding below, while cacheService still holds the bound service.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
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

		// Dropping these view references makes the lazy lookups fetch them again after a restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Follows audio service broadcasts: playback state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// Only state changes for player type 2 whose item is the playlist's current item,
				// while that item is the shown track, drive the full state handling; any other
				// state change resets the bar, shows the play button and starts blinking.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					PlaybackState state=PlaybackState.valueOf(statusName);

					updateControls(state == PlaybackState.Playing);

					PlaybackState playbackState = state;

					if (state == PlaybackState.Playing) {
						refreshPlayerUi();
						startBlinking();
						CacheStatus cacheStatus=resolveCacheStatus(getCurrentUri(),CacheStatus.PLAYING);
						setStatusLabel(cacheStatus);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						setStatusLabel(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						CacheStatus cacheStatus=resolveCacheStatus(getCurrentUri(),CacheStatus.STOPPED);
						setStatusLabel(cacheStatus);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem audioItem=playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioItem.isRemote() && (cacheService==null || !cacheService.isCached(audioItem.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}


					// The "go to current track" item is rechecked only when the new state is
					// Playing.
					if (PlaybackState.valueOf(statusName) == PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetSeekBar();
					updateControls(false);
					startBlinking();

				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				// Positions for other files are ignored; a match moves the bar and time text and
				// stores the position in the cache.
				if (isCurrentFile(file)) {
					final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now playing text changes
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

				// When the service moves to another track of this playlist, the screen follows it;
				// -1 is the fallback when the extra is missing.
				int newSeq = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				if (isServicePlayingPlaylist() && newSeq!=trackIndex)
					showTrack(newSeq);

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					setStatusLabel(CacheStatus.ERROR);
				}
			}
		}
	}



}
