/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, seek, download,
 * cancel a download of, delete or share it. onStart loads the playlist, shows the selected track,
 * binds the audio and cache services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds the services and unregisters the receivers. User actions go out either as
 * direct calls on the bound services or as service intents. The services' broadcasts come back
 * through the receivers and update the play/pause buttons, the seek bar, the status text and the
 * menu items. The shared state is the playlist, the currentTrack index and the two service
 * references, which are null whenever a service is not connected, so nearly every method checks
 * them first.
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
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast24832_Episode extends AndromoActivity
{
	/**
	 * Stays -1 until onCreate looks up the activity index; it is used only to label the analytics
	 * event sent from showTrack.
	 */
	int podcastId = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. onSaveInstanceState
	 * stores it under "Track" and onCreate reads it back.
	 */
	private int currentTrack = -1;
	private MenuItem gotoTrackItem;
	private boolean showShareOption = true;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Both flags are set just before bindService, so onStart does not issue a second bind while
	 * one is still outstanding; onStop clears each one together with its connected flag.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Set by the cache connection callback and cleared in onStop or on disconnect; onStart uses it
	 * to choose between binding and re-merging the cache files.
	 */
	private boolean cacheBound;
	private boolean audioConnected;
	/**
	 * STREAM until onStart reads the stored preference; the play button and context entry 15 pass
	 * it to playWithMode, while entry 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows a delete broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created in the instance initializer at the end of the class; while playback is paused it
	 * makes the current time text blink.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible;
	private int backgroundColor;
	/**
	 * applyThemeColor replaces this, either with the colour it is given or, for -1, with the
	 * toolbar theme's text colour; if no toolbar theme resolves, this starting value is kept.
	 */
	private int accentColor = -536870913;
	
	/**
	 * Static, so it is shared by every instance; it gates the download entries in the context menu
	 * and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static and shared by all instances; shouldShowAds asks it whether ads may be shown.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	
	/**
	 * Prefers the cache service's status for the uri and returns fallback only when the service is
	 * unbound or reports NONE. For example, a Playing broadcast for a cached file shows
	 * DOWNLOADED, while a file unknown to the cache shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(final String uri, final CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus snapshot = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null)
			snapshot = audioCacheService.getStatus(uri);

		if (snapshot != CacheItem.CacheStatus.NONE)
			return snapshot;

		return fallback;
	}

	private void applyThemeColor(int color)
	{
		// -1 means: take the text color of the toolbar theme
		if (color == -1)
		{
			// A result of 0 means the toolbar theme attribute did not resolve, and then
			// accentColor keeps its previous value.
			final int toolbarStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// SRC_IN tints the play and pause images with the accent colour while keeping each image's
		// shape from its own alpha; every view is looked up each time and skipped when it is
		// absent from the layout.
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(accentColor);

		final TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(accentColor);

		final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(accentColor);

		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(accentColor);

		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(accentColor);
	}

	/**
	 * Always starts the service first, so it keeps running on its own after onStop unbinds it. It
	 * binds only when not yet connected; the connection callback then calls refreshSeekBar. When
	 * already connected, the seek bar is refreshed here instead.
	 */
	private void startAudioService(final Intent intent)
	{
		startService(intent);
		if (!audioConnected)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * Adds the entry in group 0 with order 0 only when the id is not yet in the menu, so several
	 * calls with the same id leave a single entry.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int titleRes)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleRes);
	}

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unbound cache the same
	 * as an unknown file.
	 */
	private CacheItem.CacheStatus getCacheState(final String uri)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);

		return CacheItem.CacheStatus.NONE;
	}

	private boolean isCurrentUri(final String uri)
	{
		// A null or empty uri never matches. Because getCurrentUri returns "" when no track is
		// shown, a broadcast with an empty uri can never be taken for the current track.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the status line instead of showing a label. The view is looked up
	 * lazily because onStop sets statusText to null, and a later call finds it again.
	 */
	private void setCacheStatus(final CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
				
		}
	}

	private void setStatusMessage(final String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	private void updateStatusFromCache(final String uri)
	{
		if (audioCacheService != null)
			setCacheStatus(audioCacheService.getStatus(uri));
	}

	/**
	 * Only a positive saved position is applied; zero resets the seek bar to the start.
	 */
	private void restoreProgress(final String uri)
	{
		// With the cache service unbound, the seek bar and time text are left exactly as they are.
		if (audioCacheService != null)
		{
			final int savedPos = audioCacheService.getProgress(uri);
			if (savedPos > 0)
			{
				final SeekBar sb = getSeekBar();
				if (sb != null)
				{
					// Saved positions share the seek bar's units; showTrack sets the bar's maximum
					// to the item's duration times 1000.
					sb.setProgress(savedPos);
					setCurrentTimeText(TimeFormatter.format(savedPos));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	private void setCurrentTimeText(final String text)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	/**
	 * Finds the seek bar on first use and caches it; onStop clears the cached field and
	 * refreshSeekBar always looks it up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds this playlist, whichever of its tracks the service is
		// on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackSelected()
	{
		// Compares the playlist's own current index with the shown track; when they differ, the
		// "go to current track" item is worth showing.
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	private boolean isPlayingCurrentTrack()
	{
		// Stricter than isPlayingThisPlaylist: the service must also be on the track that is
		// shown.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Nothing happens when the service is on another playlist or another track. Otherwise
			// PAUSED is written to the cache first and then the PAUSE intent is sent.
			final boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
			if (playingThisTrack)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

				final Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		final SeekBar sb = getSeekBar();
		if (sb != null)
			return sb.getProgress();

		return 0;
	}

	/**
	 * Returns "" when there is no playlist or when currentTrack has no item, for instance when it
	 * is -1.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * True only for QUEUED or DOWNLOADING; always false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(final String uri)
	{
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download, so
	 * NONE, CANCELLED and ERROR all count as downloadable. Always false while the cache service is
	 * unbound.
	 */
	private boolean isDownloadable(final String uri)
	{
		if (audioCacheService == null)
			return false;

		final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count here.
	 */
	private boolean isDownloading(final String uri)
	{
		if (audioCacheService == null)
			return false;

		return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void updateGotoTrackVisibility()
	{
		if (gotoTrackItem != null)
		{
			// Worth showing only when the service plays this playlist on a track other than the
			// one on screen. The menu is invalidated only when the visibility actually flips,
			// which avoids rebuilding it on every call.
			final boolean shouldShow = audioService != null && currentTrack != -1 && isPlayingThisPlaylist() && !isCurrentTrackSelected();
			if (gotoTrackItem.isVisible() != shouldShow)
			{
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheMenuItems()
	{
		boolean needsInvalidate = false;

		if (audioCacheService != null && playlist != null)
		{
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			// isRemote means the item is remote and has no local copy yet. Delete below instead
			// needs a remote item that does have a local file, so download and delete are never
			// shown together.
			final boolean isRemote = item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri);
			
			if (downloadItem != null)
			{
				final boolean canDownload = isRemote && isDownloadable(uri);
				if (downloadItem.isVisible() != canDownload)
				{
					downloadItem.setVisible(canDownload);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// The cancel item here appears only while DOWNLOADING. onPrepareOptionsMenu also
				// shows it for QUEUED.
				final boolean isActive = isRemote && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != isActive)
				{
					cancelDownloadItem.setVisible(isActive);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				final boolean canDelete = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri());
				if (deleteItem.isVisible() != canDelete)
				{
					deleteItem.setVisible(canDelete);
					needsInvalidate = true;
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, all three cache items are hidden, and the
			// menu is invalidated only for items that were visible.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				final boolean canDelete = false;
				deleteItem.setVisible(canDelete);
				needsInvalidate = true;
			}
		}

		// A single invalidation covers every change made above; it leads to onPrepareOptionsMenu,
		// which recomputes the same items.
		if (needsInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows exactly one of the two buttons and points the surrounding buttons view at the matching
	 * listener, so a tap anywhere in it pauses while playing and plays otherwise. The views are
	 * looked up lazily and skipped when absent.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (buttonsView == null)
				buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays the current track: local tracks directly, remote tracks from the cache,
	 * by streaming or by downloading them first, depending on the play mode.
	 * @param aPlayMode play mode to use for remote tracks that are not cached
	 */
	private void playWithMode(final PlayMode aPlayMode)
	{
		// Does nothing when currentTrack is not a valid index of the playlist.
		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			if (audioService != null)
			{
				// The bound service is given this playlist before the PLAY intent that carries an
				// index into it is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				// Local files and assets always play directly, whatever the play mode.
				if (item.isLocalFile() || item.isAsset())
				{
					final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					
					// The start position comes from the seek bar and is also saved as the cached
					// progress, so a position the user dragged to before pressing play is used and
					// kept.
					final int seekTo = getSeekProgress();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					
					final CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					
					setCacheStatus(status);
					startAudioService(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					// Remote, non-live items need the cache service to decide between the cached
					// file, streaming and downloading; without it only an error toast is shown.
					if (audioCacheService != null)
					{
						if (audioCacheService.hasLocalFile(item.uri))
						{
							final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							
							final int seekTo = getSeekProgress();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							
							// A cached file is still labelled STREAMING when the service reports
							// that it is streaming this same uri; otherwise it is PLAYING.
							final CacheItem.CacheStatus status = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
									CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							
							setCacheStatus(status);
							startAudioService(playIntent);
						}
						else if (aPlayMode == PlayMode.STREAM)
						{
							final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							
							final int seekTo = getSeekProgress();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							
							// The mirror of the cached case: streaming is labelled PLAYING when
							// the service already plays this uri from a local file.
							final CacheItem.CacheStatus status = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
									CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
							
							setCacheStatus(status);
							startAudioService(playIntent);
						}
						else if (isDownloadable(item.uri))
						{
							// Reached when the play mode is not STREAM and no local copy exists.
							// The current position is stored first, then the file is downloaded
							// with true as the second argument; a refused start shows a toast.
							final String path = item.uri;
							if (path != null && path.length() > 0)
							{
								// Without external storage no download is attempted, and only a
								// toast is shown.
								if (StorageUtils.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(item.uri, getSeekProgress());
									
									final boolean download = audioCacheService.startDownload(path, true);
									if (!download)
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Plays with the play mode read from preferences in onStart, then logs the play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24832");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so updatePlayPauseButtons can switch the buttons view between these same two
	 * listener instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * An index without an item is ignored and currentTrack stays as it was. Otherwise currentTrack
	 * is set first, because every helper called below reads it through getCurrentUri.
	 */
	private void showTrack(final int index)
	{
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				currentTrack = index;
				
				String title = item.title;
				String description = item.description;
				String date = "";
				
				if (item.date != null && item.date.length() > 0)
				{
					// A parsed date is shown relative to now, in minute steps with abbreviated
					// month and relative words; a date that cannot be parsed is shown as its raw
					// text.
					final Date aDate = DateParser.parse(item.date);
					final Date now = new Date();
					
					if (aDate != null)
						date = DateUtils.getRelativeTimeSpanString(aDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				// Show the track title
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				
				// Show track information
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null)
				{
					// Shown one-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
					// string.
					final String trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				
				// Show track release time
				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
					if (dateText != null)
						dateText.setVisibility(View.GONE);

				// Show track description
				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}

				// Show track artist
				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView)findViewById(R.id.artist_text);

				final String artistStr = "";
				if (artistStr.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artistStr);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateStatusFromCache(item.uri);
				// The download progress bar stays visible only while this episode's uri is
				// downloading.
				if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Duration is taken in seconds; for zero or less, the previous total time text and
				// seek bar maximum are kept.
				if (item.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// Saved progress is applied before updatePlaybackUi runs; when the service is
				// paused or playing, that call can then replace the status text with the live
				// state.
				restoreProgress(item.uri);

				updateGotoTrackVisibility();
				updateCacheMenuItems();
				updatePlaybackUi();
				
				// The event label includes the activity name found for podcastId, and the episode
				// title is sent with it.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Links this screen to the audio service: it adopts, hands over or leaves the service's
	 * playlist depending on what the service is already doing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder holds a reference to the service; when it has been cleared, nothing is
			// set and audioConnected stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null)
				return;
			audioConnected = true;
			refreshSeekBar();

			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes this screen's
				// playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// For the same playlist, the service's instance is kept, so the current
						// index and playback state read later are the service's own.
						playlist = servicePlaylist;
					}
					else
					{
						// A different playlist replaces the service's only when that playlist is
						// not preparing, playing or paused, so other playback is not cut off.
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();

				// When the service is paused on the track shown here, the time text starts
				// blinking again, as the Paused broadcast would have done.
				if (audioService != null && playlist.getCurrentIndex() == currentTrack)
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						final AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startTimeBlink();
					}
			}
			else
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the screen adopts the service's playlist only
				// when the player type is 2 and the playlist belongs to this activity, either by
				// exact class name or by its owner name appearing in the class name.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					final String className = Podcast24832_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the shared cache file is selected and this podcast's cache file is merged into
	 * it before any status is read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24832_cache.dat");

				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(currentTrack);
					if (item != null)
					{
						updateStatusFromCache(item.uri);
						// Saved progress is restored only when the service is not playing this
						// track, because in that case the seek bar follows the live position
						// instead.
						final boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
						if (!isPlayingTrack)
							restoreProgress(item.uri);
					}

					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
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
		return getString(R.string.Podcast24832_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void applyThemeColors(final int primaryColor, final int accentColor)
	{
		// -1 leaves the backgrounds of the controls and the header as they are.
		if (primaryColor != -1)
		{
			// Change the background color of the controls and the episode header
			backgroundColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(backgroundColor);
		}

		// An accentColor of -1 makes applyThemeColor use the toolbar theme's text colour.
		applyThemeColor(accentColor);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the ads of this screen.
	 */
	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The ids are those added in onCreateContextMenu. Cases that break fall through to the
		// play analytics event at the end; cases that return true skip it.
		switch (item.getItemId())
		{
			case 15:
			case 14:
				// Entry 14 always streams; entry 15 uses the play mode from preferences.
				final PlayMode contextPlayMode = item.getItemId() == 14 ? PlayMode.STREAM : playMode;
				playWithMode(contextPlayMode);
				break;
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();

				return true;
			case 17:
				if (isPlayingThisPlaylist())
				{
					final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				if (isPlayingThisPlaylist())
				{
					// The service is rewound and the stored progress is set to 0. The seek bar is
					// reset only when the service is on the shown track, because it may be on
					// another track of the same playlist.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null)
							audioCacheService.setProgress(rewindItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				return true;
			case 11:
				// Case 11 breaks, and so is logged, only when an item exists; otherwise it returns
				// true without logging.
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null)
					{
						final int reqId = RequestCodes.next();
						// The pending intent, built for this playlist and track, is handed over as
						// the autoplay intent with the download, either by a direct call or inside
						// a DOWNLOAD intent when the cache service is not bound.
						final PendingIntent pi = Podcast24832.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, reqId);
						
						if (audioCacheService != null)
							audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pi);
						else
						{
							final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				// Without a bound cache service, a DOWNLOAD intent with autoplay off reaches the
				// cache service instead.
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentUri(), false);
				else
				{
					final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;
			case 13:
				// Cancelling needs the bound service; there is no intent fallback for it.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			case 19:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentUri());
				else
				{
					final Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(msg);
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24832");
		return true;
	}

	/**
	 * Called by Android UI when activity is created.
	 *
	 * @param savedInstanceState Bundle object
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Sets the title as soon as the activity is created.
		setActivityTitle(R.string.Podcast24832_activity_title);

		// Inflate the episode controls into the music controls stub
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	    	stub.setLayoutResource(R.layout.episode_controls);
	    	stub.setInflatedId(View.NO_ID);
	    	final View inflated = stub.inflate();
	    	if (inflated == null)
	    		stub.setVisibility(View.GONE);
	    }

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the controls for a context menu makes a long press open the play and
			// download entries built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
			
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832");

		// Restore saved state when application is re-launched.
		if (savedInstanceState != null)
		{
			// The saved track is shown here only when a playlist is already set; otherwise onStart
			// shows it once it has loaded the playlist.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				showTrack(currentTrack);
		}
				
		// Show the current playlist item
		if (playlist != null && currentTrack == -1)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24832_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Show ads
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		// -1 applies the toolbar theme's text colour to the controls.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		// Below the header, entries are added only while the cache service and a playlist are both
		// present.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean isRemote = item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentUri());
			if (isRemote)
			{
				if (downloadEnabled && isDownloadable(getCurrentUri()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				
				final String uri = getCurrentUri();
				final CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				final boolean showStream = status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
				
				if (showStream)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.hasLocalFile(getCurrentUri()))
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References to these items are kept so the update methods can change their visibility
		// without a new inflate.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Always show the share option as an action with its icon
		if (showShareOption)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Remove the share option
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so it does not keep toggling a view of a destroyed screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// TRACK_INDEX.
			setIntent(intent);

			// Save the current playlist so we can access it
			Playlist newPlaylist = Podcast24832_PlaylistManager.getCurrentPlaylist();
			// A null result keeps the playlist already held, and a TRACK_INDEX of -1 keeps the
			// track already shown.
			if (newPlaylist != null)
				playlist = newPlaylist;

			// Show the current track
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.rewind:
				if (isPlayingThisPlaylist())
				{
					// Same steps as context entry 18.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null)
							audioCacheService.setProgress(rewindItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
		    case R.id.download:
		    	if (audioCacheService != null)
		    		audioCacheService.startDownload(getCurrentUri(), false);
		    	else
		    	{
		    		final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		    		startService(downloadIntent);
		    	}

		    	return true;
		    case R.id.cancel_download:
		    	if (audioCacheService != null)
		    		audioCacheService.cancelDownload(getCurrentUri());
		    	return true;
		    case R.id.delete:
		    	if (audioCacheService != null)
		    		audioCacheService.deleteItem(getCurrentUri());
		    	else
		    	{
		    		final Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
		    		startService(msg);
		    	}

		    	return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;
			case R.id.share:
				// Without a playlist, the shared text uses the activity title; with a playlist, it
				// uses the built output.
				String output = "";
				String title = getTitle().toString();
				
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null)
					{
						String itemTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String releaseDate = audioItem.date;
						String episodeUrl = audioItem.uri;
	
						// The shared text reads as the title, then artist, album and formatted date
						// in parentheses, each part only when present, then the episode uri, e.g.
						// Title (Artist, Album, date) uri.
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);
	
						if (hasArtist || hasAlbum || hasReleaseDate)
						{
							itemTitle += " (";
	
							if (hasArtist)
							{
								itemTitle += artist;
								if (hasAlbum)
									itemTitle += ", " + album;
	
								if (hasReleaseDate)
								{
									Date aDate = DateParser.parse(releaseDate);
									if (aDate != null)
									{
										final String formattedDate = DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										itemTitle += ", " + formattedDate;
									}
								}
							}
							else if (hasAlbum)
							{
								itemTitle += album;
	
								if (hasReleaseDate)
								{
									Date aDate = DateParser.parse(releaseDate);
									if (aDate != null)
									{
										final String formattedDate = DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										itemTitle += ", " + formattedDate;
									}
								}
							}
							else if (hasReleaseDate)
							{
								Date aDate = DateParser.parse(releaseDate);
								if (aDate != null)
								{
									final String formattedDate = DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									itemTitle += formattedDate;
								}
							}
	
							itemTitle += ")";
						}
	
						itemTitle += " ";
						output = itemTitle + episodeUrl;
					}
					title = output;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is passed into the listening_to string, and a plain-text send
				// chooser takes it from there.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				
				return true;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index. A toast explains why when that index is
				// -1 or when there is no playlist.
				int messageId = R.string.no_current_track;
				if (playlist != null)
				{
					final int trackId = playlist.getCurrentIndex();
					if (trackId != -1)
					{
						showTrack(trackId);
						return true;
					}
				}
				else
					messageId = R.string.error_no_playlist;
				
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Show the goto current track option when this playlist is playing another track
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				// This local shadows the field; it is the playlist's current index, compared with
				// this.currentTrack.
				gotoTrackItem.setVisible(playingThisPlaylist && currentTrack != -1 && currentTrack != this.currentTrack);
			}
			else
				gotoTrackItem.setVisible(false);
		}
			
		// All three cache items are hidden when downloads are disabled, the cache service is
		// unbound or there is no playlist.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean isRemote = item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri);
			
			if (downloadItem != null)
			{
				final boolean canDownload = isRemote && isDownloadable(uri);
				downloadItem.setVisible(canDownload);
			}
			
			if (cancelDownloadItem != null)
			{
				// Cancel is shown while the file is queued as well as while it is downloading.
				final boolean isActive = isRemote && isQueuedOrDownloading(uri);
				cancelDownloadItem.setVisible(isActive);
			}
			
			if (deleteItem != null)
			{
				final boolean canDelete = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri());
				deleteItem.setVisible(canDelete);
			}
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

	/**
	 * Restores the state of the activity.
	 *
	 * @param state Bundle object
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the selected track.
	 *
	 * @param outState Bundle object
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", currentTrack);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist manager supplies the playlist when none is held yet; then the saved track
		// is shown, or else the intent's TRACK_INDEX.
		if (playlist == null)
			playlist = Podcast24832_PlaylistManager.getCurrentPlaylist();
			
		if (playlist != null)
		{
			if (this.currentTrack != -1)
				showTrack(currentTrack);
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind the audio service
		if (!audioConnected && !audioBindPending)
		{
			audioBindPending = true;
			// Bound only, not started; startAudioService starts the service later when playback is
			// requested.
			final Intent startAudioService = new Intent ("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			startAudioService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(startAudioService, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind and start cache service
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			final Intent startService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(startService);
			bindService(startService, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound, for example after a bind from an earlier start: the shared cache is
			// selected again and this podcast's file is merged again.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24832_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Does nothing until the audio service is connected; the connection callback calls it
		// again.
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saving is requested while audioCacheService still refers to the bound service, before
		// the fields below are cleared.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		// Unregister the broadcast receivers; onStart registers them again
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

			// The cached views are forgotten so the lazy lookups find them again after the next
			// start.
			statusText = null;
			seekBar = null;
	}

	/**
	 * Applies playback broadcasts from the audio service to this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// A state change counts for this screen only for player type 2 when the playlist's
				// current index is the shown track and the broadcast item is the same item; any
				// other state change resets this screen to its idle look.
				if (playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state extra must name a PlaybackState constant; valueOf throws for null
					// or any other string.
					final boolean isPlaying = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						stopTimeBlink();
						status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
						status = CacheItem.CacheStatus.PAUSED;
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopTimeBlink();
						status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
					}
					else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
					{
						stopTimeBlink();
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(currentTrack);
							if (item != null && item.isRemote() &&
								(audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
						// Preparing returns early so the buffering message is not overwritten
						// below; states not handled above also return without a change.
						return;
					} else return;

					setCacheStatus(status);
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoTrackVisibility();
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
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Only positions for the shown uri move the seek bar, and each one is also stored
				// as the cached progress.
				if (isCurrentUri(fromUri))
				{
					final int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(fromUri, pos);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only while the service plays this
				// playlist.
				if (track != currentTrack && isPlayingThisPlaylist())
					showTrack(track);
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					setCacheStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Applies download progress, cancel and error broadcasts to this screen; each one applies only
	 * when its FROM_URI is the shown uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					final long bytesProgress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					final long bytesTotal = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the bytes received so far
					// are shown and the progress bar is not touched.
					if (bytesTotal > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, bytesProgress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion, so progress and maximum
						// share units; the bar hides itself once progress reaches the total.
						final int seconds = TimeFormatter.toProgressUnits(bytesProgress);
						final int secondsTotal = TimeFormatter.toProgressUnits(bytesTotal);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(secondsTotal);
							downloadProgress.setProgress(seconds);
							downloadProgress.setVisibility(seconds < secondsTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusMessage(TimeFormatter.formatProgress(context, bytesProgress, context.getString(R.string.downloading_x_bytesize)));

					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					final String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown as it is; otherwise
					// the generic ERROR label is used.
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						setCacheStatus(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Applies cache service broadcasts for the shown uri to the status text and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast24832_cache.dat")))
				{
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateCacheMenuItems();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A finished download and a file already in the cache are handled the same way:
				// the bar is hidden, the menu is updated and DOWNLOADED is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();
					setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// A position of -1 means the audio service is not on this track; then only
						// the DOWNLOADED status is stored, otherwise the service's position is
						// stored with it.
						int position = -1;
						if (isPlayingCurrentTrack())
							position = audioService.getPosition();
						
						if (position != -1)
							audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// Show the real status again after a while
					if (handler != null)
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setCacheStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setCacheStatus(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								else if (audioCacheService != null)
									setCacheStatus(audioCacheService.getStatus(getCurrentUri()));

								updateCacheMenuItems();
							}
						}, 4500);

					Toast.makeText(Podcast24832_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					final String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						setCacheStatus(CacheItem.CacheStatus.ERROR);

					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
				{
					final String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null)
					{
						// The status extra must name a CacheStatus constant; valueOf throws for
						// any other string.
						final CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setCacheStatus(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Brings the buttons, blink timer and status up to date from the service's current state,
	 * following the same rules as a STATE_CHANGED broadcast; nothing changes while the service is
	 * unbound.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			final AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopTimeBlink();
				final CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
				setCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				final CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
				setCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopTimeBlink();
				final CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
				setCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isRemote() &&
						(audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
				return;
			}
		}
	}

	/**
	 * Moves the seek bar to 0 and shows "0:00"; it is used when playback stops or when no progress
	 * is saved.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}

	/**
	 * While the service plays this track, it copies the live position into the seek bar every 1000
	 * ms. It reposts itself only while playing, so it stops on pause or stop until refreshSeekBar
	 * starts it again.
	 */
	private Runnable seekProgressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				final boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isCurrentTrack = isPlaylist && audioService.trackIndex == currentTrack;
				
				if (isCurrentTrack)
				{
					final int seekPosition = audioService.getPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekProgressUpdater, 1000);
			}
		}
	};

	private void refreshSeekBar()
	{
		// Always looks the seek bar up again, replacing any cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		final boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		final boolean isCurrentTrack = isPlaylist && audioService.trackIndex == currentTrack;
		
		// A prepared service on this track supplies the maximum, position and total time.
		// Otherwise the position saved in the cache is used, and without it the bar is set to 0.
		if (audioService.isPrepared() && isCurrentTrack)
		{
			seekBar.setMax(audioService.getDuration());
			final int seekPosition = audioService.getPosition();
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(seekProgressUpdater, 1000);
		}
		else
		{
			final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
			if (audioCacheService != null && item != null)
			{
				final int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// The listener is installed again on every refresh, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				// Only user drags seek the player and store progress; the setProgress calls made
				// by this screen also reach this method but are ignored here.
				if (fromUser && audioService != null)
				{
					final boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean isCurrentTrack = playing && audioService.trackIndex == currentTrack;
					if (isCurrentTrack)
						audioService.seekTo(progress);
					
					setCurrentTimeText(TimeFormatter.format(progress));
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentUri(), progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		final boolean isPlaying = audioService.isPlaying();
		// Pause shows only when the service plays this very track.
		updatePlayPauseButtons(isPlaying && isCurrentTrack);
	}

	private void startTimeBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopTimeBlink()
	{
		// Stopping also forces the time text visible, so it is not left hidden at the point where
		// the blink stopped.
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	{
		// Toggles the current time text while paused
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentText != null)
				{
					// Each tick flips the time text between visible and invisible; it is skipped
					// until the time view has been found.
					timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}
}
