/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart binds both and
 * registers three local broadcast receivers, and onStop undoes all of it, so the service
 * references and receivers are null outside that span and most methods check for that. trackIndex
 * names the episode on screen. loadTrack fills the views for it, and the receivers, seek bar
 * listener and menus compare the player's playlist and track index with trackIndex to decide
 * whether an update applies here. Commands go to the services as direct calls when bound, or as
 * start intents when not.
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

public class Podcast24828_Episode extends AndromoActivity
{
	/**
	 * Consulted only by shouldShowAds, with the key "none".
	 */
	private static AndromoActivity.AdGate featureChecker = new AndromoActivity.AdGate();
	/**
	 * Gates the download, cancel and delete entries in both the context menu and the options menu;
	 * when false they are all hidden.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * The context menu ids run from 11 to 19 off this base. onContextItemSelected switches on
	 * them, so they must stay distinct from each other.
	 */
	private static final int CTX_MNU_BASE_ID = 10;
	private static final int CTX_MNU_DOWNLOAD_AND_PLAY_ID = CTX_MNU_BASE_ID + 1;
	private static final int CTX_MNU_DOWNLOAD_ID = CTX_MNU_BASE_ID + 2;
	private static final int CTX_MNU_CANCEL_DOWNLOAD_ID = CTX_MNU_BASE_ID + 3;
	private static final int CTX_MNU_STREAM_ID = CTX_MNU_BASE_ID + 4;
	private static final int CTX_MNU_PLAY_ID = CTX_MNU_BASE_ID + 5;
	private static final int CTX_MNU_PAUSE_ID = CTX_MNU_BASE_ID + 6;
	private static final int CTX_MNU_STOP_ID = CTX_MNU_BASE_ID + 7;
	private static final int CTX_MNU_REWIND_ID = CTX_MNU_BASE_ID + 8;
	private static final int CTX_MNU_DELETE_ID = CTX_MNU_BASE_ID + 9;

	/**
	 * -1 until onCreate looks up this podcast's activity index; it only feeds the analytics event
	 * name in loadTrack.
	 */
	int podcastId = -1;
	/**
	 * -1 while no episode is loaded. loadTrack sets it only after the playlist yields an item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private boolean showShareOption = true;

	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private ProgressBar downloadProgress;
	/**
	 * The *BindRequested flags stop onStart from calling bindService again while a bind is
	 * pending; onStop clears them together with the connected flags.
	 */
	private boolean audioBindRequested;
	private boolean audioConnected;
	/**
	 * Flipped on each blinker tick, so successive ticks alternately show and hide the current-time
	 * text.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinker;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private View controlsView;
	private TextView currentTimeText;
	private MenuItem gotoCurrentTrackItem;
	private int headerColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Replaced from the podcast preferences on every onStart; play taps and the context menu Play
	 * entry use it to choose between streaming and downloading.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView totalTimeText;
	/**
	 * Used to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default until applyThemeColor replaces it with an explicit colour or the toolbar theme's
	 * text colour.
	 */
	private int themeColor = -536870913;
	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Tints the play and pause icons and colours the time, status, track and date texts. Passing
	 * -1 makes it read the text colour from the toolbar theme attribute. If that attribute
	 * resolves to 0, the stored themeColor is kept and reapplied unchanged.
	 */
	private void applyThemeColor(int themeColor)
	{
		// -1 means: take the text colour of the toolbar theme, if one is set
		if (themeColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.themeColor = themeColor;
			}
		}
		else
			this.themeColor = themeColor;

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.themeColor);

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(this.themeColor);

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.themeColor);

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.themeColor);

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.themeColor);
	}

	/**
	 * Prefers the cache's own status for the URL and falls back otherwise. For example, with the
	 * cache reporting DOWNLOADED while the player plays, DOWNLOADED is shown; with the cache
	 * unbound or reporting NONE, the caller's fallback (PLAYING or STOPPED) is shown.
	 */
	private CacheStatus resolveStatus(String encodedUrl, CacheStatus fallbackStatus)
	{
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(encodedUrl) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallbackStatus;
	}

	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// If the binder's reference yields no service, the connection is ignored and
			// audioConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
				return;

			audioConnected = true;
			setupSeekBar();

			// With no playlist of its own yet, the screen adopts the player's playlist only when
			// the player runs as type 2 and that playlist names this activity, by class name or
			// owner name. It then shows the player's current track.
			if (playlist == null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2)
				{
					String currentClass = Podcast24828_Episode.this.getClass().getName();
					if (currentClass.equals(currentPlaylist.activityClassName) || currentClass.contains(currentPlaylist.ownerName))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
			else
			{
				// With a playlist already loaded: an empty player gets ours; the same playlist
				// makes us use the player's instance, so current index and state are shared; a
				// different playlist is replaced only when it is not preparing, playing or paused.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
					playlist = currentPlaylist;
				else if (currentPlaylist.playbackState != PlaybackState.Preparing && currentPlaylist.playbackState != PlaybackState.Playing && currentPlaylist.playbackState != PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the player is paused on exactly the track shown here, the current-time text
				// stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						stopBlink();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioConnected = false;
			audioService = null;
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// cacheBound is set even if the reference is null, so onStart will not bind again
			// until onStop resets it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				AudioCacheService cacheService = audioCacheService;
				// Both cache index files are merged into the service before any status or progress
				// is read for this track.
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24828_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);

						// When the player is already on this track, its live position owns the
						// seek bar (setupSeekBar and POSITION_CHANGED broadcasts), so the stored
						// cache progress is applied only otherwise.
						boolean atCurrentTrack = false;
						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist();
							boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
							boolean sameTrack = audioService.trackIndex == trackIndex;
							atCurrentTrack = samePlaylist && sameTrack;
						}

						if (!atCurrentTrack)
							refreshProgress(item.uri);
					}

					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	public Podcast24828_Episode()
	{
		// The blinker toggles the current-time text on each tick while started. startBlink and
		// stopBlink drive it from the playback state, and onDestroy stops it.
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * startService comes first so the player keeps running after this activity unbinds. If already
	 * connected, onServiceConnected will not fire again, so the seek bar is set up directly.
	 */
	private void startPlayerService(Intent intent)
	{
		startService(intent);

		if (!audioConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}

	/**
	 * Skips ids already in the menu, so the branches of onCreateContextMenu can offer the same
	 * entry without duplicating it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its own label.
	 */
	private void showStatus(CacheStatus status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Does nothing without a playlist or a valid trackIndex. Local files and assets always play
	 * directly. Remote non-live items play from the cache when cached, stream when not cached and
	 * mode is STREAM, and otherwise start a download. Live streams and any other item fall through
	 * with no action. Before each play, the seek bar position goes into the intent as SEEK_TO and
	 * into the cache as progress. For example, a bar at 90000 resumes the player at 90000.
	 */
	private void playWithMode(PlayMode mode)
	{
		if(playlist == null)
			return;

		if(!playlist.isValidIndex(trackIndex))
			return;

		// The playlist and autoplay are handed to the player before the PLAY intent, so the
		// intent's TRACK_INDEX refers to this screen's playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);

		if(item == null)
			return;

		if (item.isLocalFile() || item.isAsset())
		{
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekPosition);

			showStatus(CacheStatus.PLAYING);

			startPlayerService(intent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			if (audioCacheService != null)
			{
				if (audioCacheService.isCached(item.uri))
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);

					// Shows STREAMING only if the player is already on this very track and
					// streaming it; otherwise PLAYING.
					showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

					startPlayerService(intent);
				}
				else
				{
					if (mode == PlayMode.STREAM)
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

						audioCacheService.setProgress(item.uri, seekPosition);

						// The mirror of the cached case: PLAYING only when the player is on this
						// track from a local file, otherwise STREAMING.
						showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startPlayerService(intent);
					}
					else
					{
						// canDownload rejects items already queued, downloading, downloaded or
						// playing, so a second download is not started for the same URL.
						if (canDownload(item.uri))
						{
							if (item.uri != null && item.uri.length() > 0)
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// The current bar position is stored before the download
									// starts, so a later play resumes from it.
									if (!audioCacheService.startDownload(item.uri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG) .show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG) .show();
							}
						}
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG) .show();
		}
	}

	/**
	 * Shows exactly one of play and pause. It also points the controls container's click at the
	 * opposite action, so tapping the container while playing pauses.
	 */
	private void updateButtons(boolean playing)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the cache is unbound; otherwise true for any status outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING.
	 */
	private boolean canDownload(String encodedUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(encodedUrl);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * An index the playlist cannot resolve returns early and leaves trackIndex and the views as
	 * they were. trackIndex is set before any view work because the helpers called later read the
	 * track through it.
	 */
	private void loadTrack(int index)
	{
		if(playlist == null)
			return;

		AudioItem currentItem = playlist.getItem(index);
		if(currentItem == null)
			return;

		trackIndex = index;

		String title = currentItem.title;
		String description = currentItem.description;
		String date = "";
		// A parseable date is shown relative to now with abbreviated month; an unparseable one is
		// shown as stored. No date hides the date row.
		if (currentItem.date != null && currentItem.date.length() > 0)
		{
			Date d = DateParser.parse(currentItem.date);
			Date now = new Date();
			if (d != null)
			{
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				date = relativeDate.toString();
			}
			else
				date = currentItem.date;
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown one-based: index 0 in a 12-item playlist gives 1 of 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);

		final String artistName = "";
		if (artistName.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artistName);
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

		refreshStatus(currentItem.uri);

		// Any download bar left from another track is hidden unless this track is downloading now.
		boolean downloading = getStatus(currentItem.uri) == CacheStatus.DOWNLOADING;
		if (!downloading)
			hideDownloadProgress();

		// Item durations are in seconds and the bar works in milliseconds, so 1800 seconds gives a
		// bar maximum of 1800000.
		if (currentItem.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));

			if (getSeekBar() != null)
				seekBar.setMax(currentItem.duration * 1000);
		}
		// Stored progress, the goto and download menu entries, and the player state are refreshed
		// last, after the views show the new track.
		refreshProgress(currentItem.uri);

		updateGotoItem();

		updateDownloadMenu();

		syncPlaybackState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * False while the cache is unbound; QUEUED does not count here.
	 */
	private boolean isDownloading(String encodedUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(encodedUrl);
		return status == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String encodedUrl)
	{
		if (audioCacheService == null)
			return false;

		CacheStatus status = audioCacheService.getStatus(encodedUrl);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * A null or empty URL never matches. This includes the case with no track loaded, where
	 * getCurrentFileUri returns an empty string.
	 */
	private boolean isCurrentTrack(String encodedUrl)
	{
		return encodedUrl != null && encodedUrl.length() > 0 && encodedUrl.equals(getCurrentFileUri());
	}

	/**
	 * NONE stands for "unknown" while the cache service is unbound.
	 */
	private CacheStatus getStatus(String encodedUrl)
	{
		return audioCacheService != null ? audioCacheService.getStatus(encodedUrl) : CacheStatus.NONE;
	}

	/**
	 * Writes raw text such as download progress or errors, bypassing the status labels.
	 */
	private void showStatusText(String text)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(text);
	}

	private void refreshStatus(String encodedUrl)
	{
		if (audioCacheService != null)
			showStatus(audioCacheService.getStatus(encodedUrl));
	}

	private void refreshProgress(String encodedUrl)
	{
		if (audioCacheService != null)
		{
			// The stored position goes into the bar and through formatMillis, so it is kept in the
			// bar's milliseconds. Zero means nothing stored, and the bar is reset to the start.
			int secondsElapsed = audioCacheService.getProgress(encodedUrl);
			if (secondsElapsed > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(secondsElapsed);
				setCurrentTimeText(TimeFormatter.format(secondsElapsed));
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * The TextView is found lazily and cached in the field.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Lazily finds and caches the seek bar; onStop clears the field, so it is looked up again
	 * after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * True only when the player is bound and holds the same playlist as this screen, whatever
	 * track it is on.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A header colour of -1 leaves both header backgrounds untouched. The theme colour is always
	 * forwarded, where -1 means the toolbar text colour.
	 */
	@Override
	protected void applyThemeColors(int headerColor, int themeColor)
	{
		if (headerColor != -1)
		{
			this.headerColor = headerColor;
			LinearLayout playlistHeader = findViewById(R.id.music_controls);
			if (playlistHeader != null)
				playlistHeader.setBackgroundColor(this.headerColor);

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.headerColor);
		}

		applyThemeColor(themeColor);
	}

	/**
	 * Compares the playlist's own current index with the track shown, without consulting the
	 * player.
	 */
	private boolean isAtCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlayingThisPlaylist: the player's trackIndex must also equal the shown
	 * track.
	 */
	private boolean isPlayingThisTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Acts only when the player is on this very track. The cache is marked PAUSED before the PAUSE
	 * intent goes out, so the status is already correct when the state broadcast arrives.
	 */
	private void pausePlayback()
	{
		boolean playingSameTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		if (audioService != null && playlist != null && playingSameTrack)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The bar position in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * An empty string means no track is loaded; callers compare against it rather than testing for
	 * null.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				return currentItem.uri;
		}

		return "";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The goto item is visible only when the player holds this playlist but its current index
	 * differs from the track shown. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean enabled = gotoCurrentTrackItem.isVisible();
			boolean newEnabled = false;

			if (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isAtCurrentTrack())
				newEnabled = true;

			if (enabled != newEnabled)
			{
				gotoCurrentTrackItem.setVisible(newEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Download is visible for a remote, uncached item that canDownload accepts. Cancel is visible
	 * while it is DOWNLOADING. Delete is visible once a remote item is cached. While the cache or
	 * playlist is missing, all three are hidden. Changes are collected so the menu is invalidated
	 * at most once.
	 */
	private void updateDownloadMenu()
	{
		boolean invalidate = false;

		if (audioCacheService != null && playlist != null)
		{
			String encodedUrl = getCurrentFileUri();

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(encodedUrl);
			boolean enabled = false;

			if (downloadItem != null)
			{
				enabled = downloadable && canDownload(encodedUrl);
				if (downloadItem.isVisible() != enabled)
				{
					downloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				enabled = downloadable && isDownloading(encodedUrl);
				if (cancelDownloadItem.isVisible() != enabled)
				{
					cancelDownloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				enabled = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUri());
				if (deleteItem.isVisible() != enabled)
				{
					deleteItem.setVisible(enabled);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Mirrors the player's state onto the buttons, the blinking time and the status line. The time
	 * blinks while playing, stopped or preparing, and holds steady while paused. A stopped player
	 * also resets the bar to 0:00.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			boolean playing = audioService.isPlaying();
			updateButtons(playing);

			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing)
			{
				setupSeekBar();
				startBlink();

				String encodedUrl = getCurrentFileUri();
				CacheStatus fallbackStatus = CacheStatus.PLAYING;
				CacheStatus status = resolveStatus(encodedUrl, fallbackStatus);
				showStatus(status);
			}
			else if(playbackState == PlaybackState.Paused)
			{
				stopBlink();

				CacheStatus status = CacheStatus.PAUSED;
				showStatus(status);
			}
			else if(playbackState == PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();

				String encodedUrl = getCurrentFileUri();
				CacheStatus fallbackStatus = CacheStatus.STOPPED;
				CacheStatus status = resolveStatus(encodedUrl, fallbackStatus);
				showStatus(status);
			}
			else if(playbackState == PlaybackState.Preparing)
			{
				startBlink();

				if(playlist == null)
					return;

				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem == null)
					return;

				// Buffering is shown only for a remote item not yet in the cache; local and cached
				// items prepare without it.
				if (currentItem.isRemote())
				{
					String cacheFileName = currentItem.uri;
					boolean isCached = audioCacheService != null && audioCacheService.isCached(cacheFileName);
					if(!isCached)
						showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Moves the bar to 0 and shows 0:00; used whenever the shown track is not the one playing, and
	 * on stop.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up anew on each call. When the player is prepared on this track, the bar takes
	 * the player's duration and position in milliseconds, and progressUpdater is scheduled while
	 * playing. Otherwise the bar shows the progress stored in the cache for this track.
	 */
	private void setupSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
			return;

		boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

		if (audioService.isPrepared() && isCurrent)
		{
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();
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

			// One delayed tick is posted here; progressUpdater reposts itself only while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);

		}
		else
		{
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null)
			{
				int secondsElapsed = audioCacheService.getProgress(item.uri);
				if (secondsElapsed > 0)
				{
					seekBar.setProgress(secondsElapsed);
					setCurrentTimeText(TimeFormatter.format(secondsElapsed));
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

		// Only user drags act. The player seeks only when it is on this track, but the position is
		// always shown and stored in the cache. For example, dragging to 60000 on another track
		// stores 60000, and the next play sends SEEK_TO 60000.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if (isCurrent)
						audioService.seekTo(progress);

					setCurrentTimeText(TimeFormatter.format(progress));
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The pause button shows only when the player is playing this very track.
		updateButtons(audioService.isPlaying() && isCurrent);
	}

	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Does nothing until the current-time text has been looked up. The text is shown at once so a
	 * blink cycle never starts hidden.
	 */
	private void startBlink()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isHomeActivity()
	{
		return true;
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24828_activity_title);
	}

	/**
	 * The decision is delegated to the shared ad gate.
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return Podcast24828_Episode.featureChecker.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * finish is called before the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Download-and-play breaks out of the switch to the analytics log, but only when an item
	 * exists; otherwise it returns true unlogged. Stream and Play also break out to it. All other
	 * entries return directly. Commands go to the bound cache service, or as start intents when it
	 * is unbound; cancel has no intent fallback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CTX_MNU_DOWNLOAD_AND_PLAY_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Each request gets a new request code, so this pending intent is kept
						// apart from earlier ones. The cache service can fire it to play the track
						// once the download completes.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast24828.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
						else
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case CTX_MNU_DOWNLOAD_ID:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false);
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CTX_MNU_CANCEL_DOWNLOAD_ID:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case CTX_MNU_STREAM_ID:
				playWithMode(PlayMode.STREAM);
				break;

			case CTX_MNU_PLAY_ID:
				playWithMode(playMode);
				break;

			case CTX_MNU_PAUSE_ID:
				if (isPlayingThisTrack())
				{
					pausePlayback();
				}
				return true;

			case CTX_MNU_STOP_ID:
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Seeks the player to 0 and clears the stored progress of the playlist's current item,
			// which may differ from the shown track. The bar here is reset only when the shown
			// track is the one playing.
			case CTX_MNU_REWIND_ID:
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null)
								audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case CTX_MNU_DELETE_ID:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// only the playback-starting entries reach this point
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24828");
		return true;
	}

	/**
	 * Inflates the episode controls into the stub and wires play, pause and the button container
	 * to both clicks and long-press context menus. It also restores the saved track index and
	 * applies the theme colour. Loading the playlist and binding services are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24828_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);

		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if(inflated == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24828");

		// The saved index is picked up again by onStart, which loads it once a playlist is
		// available.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1)
		{
			final Intent intent = getIntent();

			if (intent != null)
			{
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24828_PlaylistManager.getCurrentPlaylist();

				loadTrack(i);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 applies the toolbar theme's text colour to the controls.
		applyThemeColor(-1);
	}

	/**
	 * Adds entries only while both the cache service and a playlist are present. A remote,
	 * uncached item gets download, cancel, stream, pause and stop entries as its status allows.
	 * Other items get play, pause and stop. Rewind needs a bar position above zero, and delete
	 * needs a cached file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, CTX_MNU_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CTX_MNU_DOWNLOAD_ID, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, CTX_MNU_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);

				String encodedUrl = getCurrentFileUri();
				boolean enable = false;
				if ((audioCacheService != null))
				{
					CacheStatus status = audioCacheService.getStatus(encodedUrl);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded, playing or paused.
					enable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				}
				if (enable)
					addMenuItem(menu, CTX_MNU_STREAM_ID, R.string.audio_context_menu_stream);

				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, CTX_MNU_PAUSE_ID, R.string.audio_context_menu_pause);


				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CTX_MNU_STOP_ID, R.string.audio_context_menu_stop);

			}
			else
			{
				// With the player unbound, isPlayingThisTrack is false, so Play is added without
				// touching the service.
				if (audioService == null)
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
						addMenuItem(menu, CTX_MNU_PLAY_ID, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
						addMenuItem(menu, CTX_MNU_PLAY_ID, R.string.audio_context_menu_play);


					if (isPlayingThisTrack() && audioService.isPlaying())
						addMenuItem(menu, CTX_MNU_PAUSE_ID, R.string.audio_context_menu_pause);


					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CTX_MNU_STOP_ID, R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, CTX_MNU_REWIND_ID, R.string.audio_context_menu_rewind);

			if (audioCacheService.isCached(getCurrentFileUri()))
				addMenuItem(menu, CTX_MNU_DELETE_ID, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps the goto, download, cancel and delete items so updateGotoItem, updateDownloadMenu and
	 * onPrepareOptionsMenu can toggle them later.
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

		if(showShareOption)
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

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops the blinker so its ticks no longer touch the time text after destruction.
	 */
	@Override
	public void onDestroy()
	{
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Takes the manager's current playlist when it has one, and loads TRACK_INDEX when given; -1
	 * keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			final Playlist currentPlaylist = Podcast24828_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int i = intent.getIntExtra("TRACK_INDEX", -1);

			if (i != -1) {
				loadTrack(i);
			}
		}
	}

	/**
	 * Only share and preferences leave an intent to start; the other entries act and fall through
	 * to return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.share:
				// The share text begins with the activity title, then becomes the item title with
				// optional artist, album and formatted date in parentheses, followed by the URI.
				// For example, artist A, album B and a parseable date give "Title (A, B, date)
				// uri". A missing item leaves an empty title.
				String title = Podcast24828_Episode.this.getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						title = currentItem.title;

						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;

								if (hasAlbum)
									title += ", " + album;

								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else
							{
								if (hasAlbum)
								{
									title += album;

									if (hasDate)
									{
										Date d = DateParser.parse(date);
										if (d != null)
											title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}

							if (hasDate && !hasArtist && !hasAlbum)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							title += ")";
						}

						title += " ";

						title += currentItem.uri;
					}
					else
						title = "";
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;

			case R.id.goto_current_track:
			{
				int messageId;
				if (playlist != null)
				{
					// A current index of -1 or a missing playlist shows a toast instead of moving.
					int playingTrack = playlist.getCurrentIndex();
					if (playingTrack != -1)
					{
						loadTrack(playingTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
					messageId = R.string.error_no_playlist;

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.rewind:
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null)
								audioCacheService.setProgress(audioItem.uri, 0);
						}
					}


					if (getSeekBar() != null && isPlayingThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileUri(), false);
				else
				{
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;

			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				break;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		if (intent != null)
			startActivity(intent);

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The goto item is visible when the player holds this playlist and its current index is set
	 * and differs from the shown track. Download entries follow the same rules as
	 * updateDownloadMenu, except cancel also shows while QUEUED. With downloads disabled or
	 * services missing, all are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoCurrentTrackItem != null)
		{
			if(playlist == null || audioService == null)
				gotoCurrentTrackItem.setVisible(false);
			else
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCurrentPlaylist && playingTrack != -1 && playingTrack != trackIndex);
			}
		}

		if (downloadEnabled)
		{
			if (audioCacheService != null && playlist != null)
			{
				String encodedUrl = getCurrentFileUri();

				AudioItem currentItem = playlist.getItem(trackIndex);
				boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(encodedUrl);

				if (downloadItem != null)
					downloadItem.setVisible(downloadable && canDownload(encodedUrl));

				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(encodedUrl));

				if (deleteItem != null)
					deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores trackIndex so onCreate can restore it under "Track".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and track before binding, so services may still be null there; their
	 * connection callbacks refresh status and menus again. It then reads the play mode, binds the
	 * player and starts and binds the cache, or re-merges the cache files if still bound.
	 * Receivers are registered only when their fields are null, which onStop restores, so each is
	 * registered once per start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			final Playlist currentPlaylist = Podcast24828_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					int i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1)
						loadTrack(i);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			AudioCacheService cacheService = audioCacheService;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24828_cache.dat");
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save is requested before the cache reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Flags and references are reset along with unbinding, so the next onStart binds again.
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

		// The cached views are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Moves the bar to the player's position while it is on this track. It reposts itself every
	 * second only while playing, so after a pause it updates once and stops.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (isCurrent)
				{
					int seekPosition = audioService.getPosition();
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
					seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Plays with the preferred mode and logs a play event for every tap, whether or not playback
	 * starts.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24828");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Ignores broadcasts whose URL is not the shown track.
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
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known size, both byte counts pass through the same unit conversion
					// for the bar, which hides itself once progress reaches the total. A total of
					// 0 means unknown size, so only text is shown.
					if (totalBytes > 0)
					{
						String progress = TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(progress);

						int progressValue = TimeFormatter.toProgressUnits(bytesDownloaded);
						int totalValue = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String progress = TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
						showStatusText(progress);
					}

					updateDownloadMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					showStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String statusText = context.getString(R.string.error_message, errorMessage);
						showStatusText(statusText);
					}
					else
						showStatus(CacheStatus.ERROR);

					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}

	}

	/**
	 * Like the downloader receiver, it reacts only to broadcasts for the shown track, except
	 * LOADED, which refreshes the menu for either of the two cache files.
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
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24828_cache.dat")))
					updateDownloadMenu();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
					updateDownloadMenu();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateDownloadMenu();
					showStatus(CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// keep the playback position with the new status when the player has one
						int position = isPlayingThisTrack() ? audioService.getPosition() : -1;

						if (position != -1)
							audioCacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					showStatusText(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// The deleted message stays for 4.5 seconds, then the status returns to
						// the player's playing or paused state, or else to the cache status.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									boolean isPlaying = audioService.isPlaying();
									boolean isPaused = audioService.isPaused();
									if (isPlaying)
										showStatus(CacheStatus.PLAYING);
									else if (isPaused)
										showStatus(CacheStatus.PAUSED);
									else
									{
										if (audioCacheService != null)
										{
											CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
											showStatus(status);
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
										showStatus(status);
									}
								}

								updateDownloadMenu();
							}

						}, 4500);
					}

					Toast.makeText(Podcast24828_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					showStatus(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String statusText = context.getString(R.string.error_message, errorMessage);
						showStatusText(statusText);
					}
					else
						showStatus(CacheStatus.ERROR);

					updateDownloadMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String encodedUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (encodedUrl != null && encodedUrl.length() > 0 && encodedUrl.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null)
					{
						// valueOf needs the extra to be an exact CacheStatus name; any other
						// string throws IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusString);
						showStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}

	}

	/**
	 * Mirrors player broadcasts onto the views when they concern this screen's track.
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
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// A broadcast from another player type, or about an item other than the playlist's
				// current one at the shown index, resets the views to idle: bar at 0:00, play
				// button, blinking time.
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetProgress();
					updateButtons(false);
					startBlink();
				}
				else
				{
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateButtons(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing)
					{
						setupSeekBar();
						startBlink();

						String encodedUrl = getCurrentFileUri();
						CacheStatus fallbackStatus = CacheStatus.PLAYING;
						CacheStatus status = resolveStatus(encodedUrl, fallbackStatus);
						showStatus(status);
					}
					else if(playbackState == PlaybackState.Paused)
					{
						stopBlink();

						CacheStatus status = CacheStatus.PAUSED;
						showStatus(status);
					}
					else if(playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();

						String encodedUrl = getCurrentFileUri();
						CacheStatus fallbackStatus = CacheStatus.STOPPED;
						CacheStatus status = resolveStatus(encodedUrl, fallbackStatus);
						showStatus(status);
					}
					else if(playbackState == PlaybackState.Preparing)
					{
						startBlink();


						if(playlist == null)
							return;

						AudioItem item = playlist.getItem(trackIndex);
						if(item == null)
							return;

						if (item.isRemote())
						{
							String cacheFileName = item.uri;
							boolean isCached = audioCacheService != null && audioCacheService.isCached(cacheFileName);
							if(!isCached)
								showStatusText(getString(R.string.buffering));
						}
					}

					// Entering Playing may make the player's track differ from the shown one, so
					// the goto item is refreshed.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
						updateGotoItem();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String encodedUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				boolean isCurrent = isCurrentTrack(encodedUrl);

				if (isCurrent)
				{
					// The position is in milliseconds, matching the bar, and is also stored so the
					// track resumes there later.
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(encodedUrl, seekPosition);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update on this screen
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int currentTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				// Follows the player to its new track only when it is playing this screen's
				// playlist.
				if (currentTrackIndex != trackIndex && isPlayingThisPlaylist())
				{
					loadTrack(currentTrackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the player is bound.
				if (audioService != null)
				{
					showStatus(CacheStatus.ERROR);
				}
			}
		}

	}

}
