/*
 * Drives a screen for one podcast episode: it shows one item of a Playlist taken from
 * Podcast24843_PlaylistManager and lets the user play, pause, seek, stream or download it.
 * AudioService does the playback and AudioCacheService tracks each file's status, saved position
 * and download; both are bound in onStart and released in onStop. Buttons, the seek bar and the
 * menus call those services directly or by startService intents. Three local broadcast receivers
 * feed state, position, track, download and cache events back into the same view helpers.
 * trackIndex names the shown item, and most helpers read it through getCurrentFile, so showTrack
 * must set it before status, progress or menu updates mean anything.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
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
 * Overrides AndromoActivity hooks for layout, title, ads and theme colours. audioService and
 * cacheService are null whenever their service is unbound, so nearly every method checks them
 * first.
 */
public class Podcast24843_Episode extends AndromoActivity
{
	/**
	 * Index of this screen among the app's activities, used in analytics event names; -1 means it
	 * has not been looked up yet, and onCreate fills it from AppUtils.getActivityIndex.
	 */
	int prefId = -1;

	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu. When it is false the
	 * download entries are not offered there; updateMenuItems does not read it, but
	 * onPrepareOptionsMenu recomputes those items whenever the menu is redrawn.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * One AdGate shared by every instance of this screen; shouldShowAds asks it on each call.
	 */
	private static AndromoActivity.AdGate policy = new AndromoActivity.AdGate();

	// Menu items
	private MenuItem gotoCurrentItem;
	/**
	 * These menu items are set in onCreateOptionsMenu and stay null until the menu exists, so
	 * every update helper skips an item while it is null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Playlist
	private Playlist playlist;
	/**
	 * Position in the playlist of the episode on screen, with -1 for none. It survives recreation
	 * through the Track key written in onSaveInstanceState.
	 */
	private int trackIndex = -1;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons. updatePlayPauseButtons swaps its click listener
	 * between play and pause, so a tap anywhere in it does what the visible button would.
	 */
	private View buttonsView;

	// seekbar
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by their setters and then cached. onStop clears statusText
	 * and seekBar so they are found again after the screen restarts.
	 */
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	private boolean timeVisible; // toggled by the blinker to make the current time blink while paused

	/**
	 * When false, onCreateOptionsMenu removes the share item altogether.
	 */
	private boolean shareEnabled = true;

	/**
	 * True only between onServiceConnected and the next unbind or disconnect. The matching
	 * BindRequested flags stop onStart from binding a second time while the first bind is still
	 * pending.
	 */
	private boolean serviceBound;
	private boolean cacheBound;

	/**
	 * In-process broadcast bus; onStart registers all three receivers with it and onStop removes
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Default action for the play button. onStart replaces it with the saved preference from
	 * PodcastPreferences on every start, so a changed preference applies on return.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	// Used to show a status message for a while and then restore the current file status
	private final Handler handler = new Handler();

	/**
	 * Last accent colour given to applyThemeColors; it is only set when a colour other than -1
	 * arrives.
	 */
	private int accentColor;
	/**
	 * Tint for the controls and the time labels. It keeps this value if applyColors(-1) finds no
	 * toolbar theme.
	 */
	private int textColor = 0xDFFFFFFF;

	// Event handlers
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap them on buttonsView without
	 * creating new objects each time.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static boolean isEmpty(String s)
	{
		// Treats null and zero-length strings alike.
		return s == null || s.length() == 0;
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Reads the activity class list from resources on every call; nothing is cached.
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24843_activity_title);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared AdGate with the fixed argument "none".
		return policy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final void applyThemeColors(int accentColor, int textColor)
	{
		// An accentColor of -1 leaves the current backgrounds as they are; any other value becomes
		// the background of both the controls bar and the episode header. The text colour is
		// always passed on, and there -1 tells applyColors to resolve the colour from the toolbar
		// theme.
		if (accentColor != -1)
		{
			this.accentColor = accentColor;

			LinearLayout lyt = (LinearLayout) findViewById(R.id.music_controls);

			if (lyt != null)
			{
				lyt.setBackgroundColor(this.accentColor);
			}

			lyt = (LinearLayout) findViewById(R.id.episode_header);

			if (lyt != null)
			{
				lyt.setBackgroundColor(this.accentColor);
			}
		}

		this.applyColors(textColor);
	}

	@Override
	public final void loadAds()
	{
		// After the base class loads its ads, this also loads a banner into the contentAdLayout
		// slot.
		super.loadAds();

		// Load the content ad
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * Makes index the shown episode and refreshes the whole screen from it: title, position label,
	 * date, description, cache status, download bar, duration, saved progress, menus and play
	 * state. It returns without changes when there is no playlist or no item at index, so an
	 * invalid index keeps the previous episode on screen.
	 */
	private void showTrack(int index)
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

		// Set before any helper runs, because getCurrentFile and the status and menu helpers below
		// all read trackIndex.
		trackIndex = index;

		String title = item.title;
		String description = item.description;

		String releaseDate = "";

		// A parseable date becomes a relative span such as "3 days ago", measured against now in
		// minute steps. An unparseable date is shown as its raw string, and an empty one hides the
		// date line.
		if (!isEmpty((item.date)))
		{
			Date dt = DateParser.parse(item.date);
			Date now = new Date();

			if (dt != null)
			{
				releaseDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			}
			else
			{
				releaseDate = item.date;
			}
		}

		TextView txt;

		txt = (TextView) findViewById(R.id.title_text);

		if (txt != null)
		{
			txt.setText(title);
		}

		txt = (TextView) findViewById(R.id.track_text);

		String trackText;

		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown one-based, so index 2 in a 10-item playlist passes 3 and 10 to
			// the x_of_y string.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (txt != null)
			{
				txt.setText(trackText);
				txt.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (txt != null)
			{
				txt.setVisibility(View.GONE);
			}
		}

		txt = (TextView) findViewById(R.id.date_text);

		if (releaseDate != null && releaseDate.length() > 0)
		{
			if (txt != null)
			{
				txt.setText(releaseDate);
				txt.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (txt != null)
			{
				txt.setVisibility(View.GONE);
			}
		}

		txt = (TextView) findViewById(R.id.description_text);

		if (txt != null)
		{
			// A null description shows the no_description string; an empty one is shown as empty.
			txt.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView lblArtist = (TextView) findViewById(R.id.artist_heading);
		View viewArtistLine = findViewById(R.id.artist_line);
		TextView txtArtist = (TextView) findViewById(R.id.artist_text);

		String artist = "";

		if (artist.length() > 0)
		{
			if (lblArtist != null)
			{
				lblArtist.setVisibility(View.VISIBLE);
			}

			if (viewArtistLine != null)
			{
				viewArtistLine.setVisibility(View.VISIBLE);
			}

			if (txtArtist != null)
			{
				txtArtist.setText(artist);
				txtArtist.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (lblArtist != null)
			{
				lblArtist.setVisibility(View.GONE);
			}

			if (viewArtistLine != null)
			{
				viewArtistLine.setVisibility(View.GONE);
			}

			if (txtArtist != null)
			{
				txtArtist.setVisibility(View.GONE);
			}
		}

		// The cached status label is shown first. The download bar is then hidden unless this file
		// is downloading, so a bar left over from another episode does not stay on screen.
		updateStatus(item.uri);

		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// Update duration
		if (item.duration > 0)
		{
			// The seek bar maximum is the item duration times 1000, so a duration of 90 sets a
			// maximum of 90000. A zero or negative duration leaves the previous range and
			// total-time text in place.
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Shows the saved position for this file, or 0:00 when there is none. If the service is
		// playing, updatePlaybackState then replaces it with the live position through
		// setupSeekBar.
		updateProgress(item.uri);

		updateGotoItem();
		updateMenuItems();
		updatePlaybackState();

		//Analytics
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, prefId) + ")", "Show Track", title);
	}

	private boolean isCurrentFile(String filename)
	{
		// True only for a non-empty name equal to the shown item's uri. Null or empty names never
		// match, even when nothing is shown and getCurrentFile returns an empty string.
		return (filename != null && filename.length() > 0 && (filename.equals(getCurrentFile())));
	}

	/**
	 * Copies the service's state onto the buttons, seek bar, blinking time and status text, and
	 * does nothing until the audio service is bound. It uses the service's global state, while the
	 * STATE_CHANGED receiver first checks that the broadcast is about the shown track.
	 */
	private void updatePlaybackState()
	{
		if (audioService == null)
		{
			return;
		}

		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getState();

		if (state == PlaybackState.Playing)
		{
			setupSeekBar();
			stopBlinking();

			// For Playing and Stopped, a specific cache status such as DOWNLOADED takes
			// precedence; the given status is used only when the cache reports NONE.
			showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == PlaybackState.Paused)
		{
			// In the Paused state the current time blinks until playback resumes or stops.
			startBlinking();

			showStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();

			showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == PlaybackState.Preparing)
		{
			stopBlinking();

			// While preparing, "buffering" is shown only for a remote item with no local copy;
			// local and cached items leave the status text unchanged.
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);

				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						boolean isCached = false;

						if (cacheService != null)
						{
							isCached = cacheService.hasLocalFile(currentItem.uri);
						}

						if (!isCached)
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the seek bar and the current time back to the start, looking the seek bar up again if
	 * onStop cleared it.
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

		setCurrentTimeText("0:00");
	}

	/**
	 * A textColor of -1 means the colour is taken from a themed context built from the
	 * toolbar_theme attribute; if that attribute resolves to 0, the existing textColor is kept.
	 * Because -1 is also the int value of opaque white, that exact colour is always treated as a
	 * request to resolve. The chosen colour tints the play and pause icons with SRC_IN, which
	 * keeps each icon's shape and replaces its colours, and it colours five labels.
	 */
	private void applyColors(int textColor)
	{
		if (textColor == -1)
		{
			int uiThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (uiThemeId != 0)
			{
				Context styledAttributes = ThemeUtils.getThemedContext(this, uiThemeId);

				textColor = ThemeUtils.getTextColor(styledAttributes);

				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}

		ImageView img;

		img = (ImageView) findViewById(R.id.play);

		if (img != null)
		{
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);

		if (img != null)
		{
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}

		tv = (TextView) findViewById(R.id.status_text);

		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}

		tv = (TextView) findViewById(R.id.track_text);

		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}

		tv = (TextView) findViewById(R.id.date_text);

		if (tv != null)
		{
			tv.setTextColor(this.textColor);
		}
	}

	/**
	 * Shows the go-to-current item only when a track is shown, the audio service holds this
	 * playlist, and the playlist's current index differs from the shown track. The options menu is
	 * invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem == null)
		{
			return;
		}

		boolean isVisible = gotoCurrentItem.isVisible();
		boolean visibilityChanged = false;
		boolean shouldBeVisible = false;

		if (audioService != null && trackIndex != -1)
		{
			shouldBeVisible = isPlayingThisPlaylist() && !isCurrentTrack();
		}

		if (isVisible != shouldBeVisible)
		{
			gotoCurrentItem.setVisible(shouldBeVisible);
			visibilityChanged = true;
		}

		if (visibilityChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sets the visibility of download, cancel and delete from the cache state of the shown file,
	 * and invalidates the options menu once per branch when something changed. Without a cache
	 * service or a playlist all three are hidden. Invalidation runs onPrepareOptionsMenu, which
	 * recomputes these items, also applies downloadsEnabled and shows cancel for queued files, so
	 * its result is what the user finally sees.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if (cacheService != null && playlist != null)
		{
			String filename = getCurrentFile();

			AudioItem currentItem = playlist.getItem(trackIndex);

			// isUrl means remote and not yet stored locally. A remote episode that has finished
			// downloading gives false here, so download and cancel are hidden and delete can show.
			boolean isUrl = false;

			if (currentItem != null && currentItem.isRemote())
			{
				if (cacheService == null || cacheService.hasLocalFile(filename) == false)
				{
					isUrl = true;
				}
			}

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = false;

				if (isUrl && canStartDownload(filename))
				{
					shouldBeVisible = true;
				}

				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = false;

				if (isUrl && isDownloading(filename))
				{
					shouldBeVisible = true;
				}

				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = false;

				if (currentItem != null && currentItem.isRemote() && cacheService.hasLocalFile(getCurrentFile()))
				{
					shouldBeVisible = true;
				}

				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			boolean invalidOptionsMenu = false;
			boolean visible;

			if (downloadItem != null)
			{
				visible = downloadItem.isVisible();

				if (visible)
				{
					downloadItem.setVisible(false);
					invalidOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				visible = cancelDownloadItem.isVisible();

				if (visible)
				{
					cancelDownloadItem.setVisible(false);
					invalidOptionsMenu = true;
				}
			}

			if (deleteItem != null)
			{
				visible = deleteItem.isVisible();

				if (visible)
				{
					deleteItem.setVisible(false);
					invalidOptionsMenu = true;
				}
			}

			if (invalidOptionsMenu)
			{
				supportInvalidateOptionsMenu();
			}
		}

		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE,
	 * PAUSED, STREAMING, CANCELLED or ERROR can start a new one. Without a cache service the
	 * result is false.
	 */
	private boolean canStartDownload(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheStatus status = cacheService.getStatus(filename);

		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
			status == CacheStatus.DOWNLOADED ||
			status == CacheStatus.PLAYING);
	}

	/**
	 * Only DOWNLOADING counts; a queued file gives false, unlike isQueuedOrDownloading below.
	 */
	private boolean isDownloading(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheStatus status = cacheService.getStatus(filename);

		return (status == CacheStatus.DOWNLOADING);
	}


	private boolean isQueuedOrDownloading(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheStatus status = cacheService.getStatus(filename);

		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	private CacheStatus getCacheStatus(String filename)
	{
		// Returns NONE when no cache service is bound, which showTrack then treats as not
		// downloading.
		if (cacheService != null)
		{
			return cacheService.getStatus(filename);
		}

		return CacheStatus.NONE;
	}

	/**
	 * Shows the position the cache saved for filename. It resets to 0:00 when that position is 0
	 * or less or the seek bar cannot be found, and it leaves the display untouched when there is
	 * no cache service.
	 */
	private void updateProgress(String filename)
	{
		if (cacheService != null)
		{
			int seekPosition = cacheService.getProgress(filename);

			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void updateStatus(String filename)
	{
		// Without a cache service the status text is left as it is.
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(filename);

			showStatus(status);
		}
	}

	/**
	 * Starts the service with the intent so the play command is delivered, then binds only if not
	 * already bound; a started service keeps running after this screen unbinds. When already
	 * bound, the seek bar is refreshed right away because no new onServiceConnected will come.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		if (serviceBound == false)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
	{
		// Skips ids already in the menu, so adding the same id twice leaves one entry.
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleResourceId);
		}
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setTotalTimeText(String time)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalText != null)
		{
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(time);
		}
	}

	private void setStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(status);
		}
	}

	private void stopBlinking()
	{
		// Does nothing if the time label was never looked up. Otherwise it stops the timer and
		// forces the label visible, because a blink may have left it INVISIBLE.
		if (blinker == null || timeCurrentText == null)
		{
			return;
		}

		blinker.stop();

		timeCurrentText.setVisibility(View.VISIBLE);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * On each tick the current time is shown or hidden according to timeVisible, which is then
	 * flipped, so visibility alternates from one tick to the next.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the service's position while it plays or is paused, but only
	 * when the service is on the shown track of this playlist. It reposts itself every 1000 ms
	 * while playing, so pausing ends the loop after one last update, and setupSeekBar starts it
	 * again. Posting through seekBar runs it on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isThisPlaylist = false;

					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						isThisPlaylist = true;
					}

					boolean isCurrentTrack = false;

					if (isThisPlaylist && audioService.trackIndex == trackIndex)
					{
						isCurrentTrack = true;
					}

					if (isCurrentTrack)
					{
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

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void showStatus(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Uses the cache's status for filename and falls back to backupStatus when the cache reports
	 * NONE or is unbound. For example, with backup PLAYING and a cache that reports DOWNLOADED,
	 * DOWNLOADED is shown.
	 */
	private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus backupStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		
		if (cacheService != null)
		{
			status = cacheService.getStatus(filename);
		}
		
		if (status == CacheItem.CacheStatus.NONE)
		{
			status = backupStatus;
		}
		
		return status;
	}
	
	/**
	 * The seek bar's current progress, or 0 without a seek bar; playWithMode sends it as the start
	 * position.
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
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True when the service holds this playlist and its trackIndex equals the shown one; it does
	 * not check whether audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack()
	{
		boolean isPlaying = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isPlaying = (audioService.trackIndex == trackIndex);
				}
			}
		}

		return isPlaying;
	}

	/**
	 * Compares the playlist's own current index with the shown index, without consulting the audio
	 * service.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null)
		{
			return (playlist.getCurrentIndex() == trackIndex);
		}

		return false;
	}

	/**
	 * The shown item's uri, or an empty string when nothing is shown. Cache calls and broadcast
	 * filters throughout this class key on this value.
	 */
	private String getCurrentFile()
	{
		String filename = "";

		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null)
			{
				filename = currentItem.uri;
			}
		}

		return filename;
	}

	/**
	 * Shows exactly one of play or pause and gives the surrounding buttons view the matching
	 * listener, so a tap on that area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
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
	 * Acts only when the service is on the shown track of this playlist. The cache entry is marked
	 * PAUSED before the PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null)
		{
			boolean isPlaying = false;

			if (playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isPlaying = (audioService.trackIndex == trackIndex);
				}
			}

			if (isPlaying)
			{
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}

				Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

				startService(intent);
			}
		}
	}


	/**
	 * Starts the shown track according to its kind. Local files and assets play directly. A remote
	 * item that is not a live stream plays from its local copy if the cache has one, streams if
	 * playMode is STREAM, and otherwise asks the cache to download it. Each play path starts at
	 * the seek bar's position and first saves that position to the cache. Nothing happens without
	 * a playlist or when trackIndex is not valid for it.
	 */
	private void playWithMode(PlayMode playMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			boolean isCached = false;

			if (audioService != null)
			{
				// The service is given this playlist and autoplay before any PLAY intent, so the
				// TRACK_INDEX extra refers to the same list. When the service is not bound yet,
				// only the intent carries the request.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null)
			{
				if (currentItem.isLocalFile() || currentItem.isAsset())
				{
					// Not a remote item, so it can be played directly
					Intent startIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

					// The user may have dragged the seek bar while stopped, and its value becomes
					// the SEEK_TO start: progress 30000 starts there instead of at 0.
					int seekPosition = getSeekPosition();

					startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

					// Save the play position to the cache
					if (cacheService != null)
					{
						cacheService.setProgress(currentItem.uri, seekPosition);
					}

					// The local play path always shows PLAYING.
					showStatus(CacheStatus.PLAYING);

					startAndBindService(startIntent);
				}
				else if (!currentItem.isLiveStream() && currentItem.isRemote())
				{
					if (cacheService != null)
					{
						isCached = cacheService.hasLocalFile(currentItem.uri);

						if (isCached)
						{
							// Download exists, we can play it
							Intent startIntent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();

							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

							// Save the play position to the cache
							cacheService.setProgress(currentItem.uri, seekPosition);

							// If the service is already streaming this very file, STREAMING stays
							// on screen even though a local copy now exists.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								showStatus(CacheStatus.STREAMING);
							}
							else
							{
								showStatus(CacheStatus.PLAYING);
							}

							startAndBindService(startIntent);

						}
						else if (playMode == PlayMode.STREAM)
						{
							// Requested to just stream the file

							Intent startIntent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();

							startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

							// Save the play position to the cache
							cacheService.setProgress(currentItem.uri, seekPosition);

							// The reverse case: if the service already plays this file from a
							// local copy, PLAYING is shown rather than STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
							{
								showStatus(CacheStatus.PLAYING);
							}
							else
							{
								showStatus(CacheStatus.STREAMING);
							}

							startAndBindService(startIntent);
						}
						else
						{
							// The download path needs a status that allows a download, a non-empty
							// uri and available external storage, and it saves the current
							// position first. A refused request or missing storage is reported
							// with a toast; a status that does not allow a download is skipped
							// without a message.
							String filename = currentItem.uri;

							if (canStartDownload(filename))
							{
								if (filename != null && filename.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setProgress(currentItem.uri, getSeekPosition());

										boolean accepted = cacheService.startDownload(filename, true);

										if (!accepted)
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
						// Without a cache service a remote item cannot be checked or downloaded,
						// so the user is told and nothing plays.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		// Looks up and caches the bar on first use, then hides it.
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
	 * Syncs the seek bar with the service and installs the drag listener. When the service is
	 * prepared and on the shown track, the range, position and total time come live from the
	 * service, and the progress loop starts if it is playing. Otherwise the position saved in the
	 * cache is shown. Nothing happens until both the seek bar and the audio service exist.
	 */
	private void setupSeekBar()
	{
		// Looked up again on every call rather than through getSeekBar, so a view replaced since
		// the last call is picked up.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isCurrentTrack = false;
			boolean isPlaying = false;

			if (playlist != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isThisPlaylist)
				{
					isPlaying = audioService.isPlaying();

					if (audioService.trackIndex == trackIndex)
					{
						isCurrentTrack = true;
					}
				}
			}

			if (audioService.isPrepared() && isCurrentTrack)
			{
				// The range here is the service's duration, which replaces the scaled item
				// duration set by showTrack.
				int max = audioService.getDuration();

				seekBar.setMax(max);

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

				max = audioService.getDuration();

				String duration = "0:00";

				if (max > 0)
				{
					duration = TimeFormatter.format(max);
				}

				setTotalTimeText(duration);

				if (isPlaying)
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem = null;

				if (playlist != null)
				{
					currentItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && currentItem != null)
				{
					int seekPosition = cacheService.getProgress(currentItem.uri);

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

			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. On the playing track the service seeks at once; on any
					// other track only the label and the cached position change, and that stored
					// position becomes the start point of the next play.
					if (fromUser && audioService != null)
					{
						boolean isThisPlaylist = false;

						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							isThisPlaylist = true;
						}

						boolean isCurrentTrack = false;

						if (isThisPlaylist && audioService.trackIndex == trackIndex)
						{
							isCurrentTrack = true;
						}

						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));

						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			};

			seekBar.setOnSeekBarChangeListener(listener);

			// Play and pause reflect this track only: when the service plays another track, this
			// screen still shows the play button.
			isPlaying = false;

			if (audioService.isPlaying() && isCurrentTrack)
			{
				isPlaying = true;
			}

			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Set when a bind to the audio service is issued and cleared in onStop; it blocks a second
	 * bind before the connection arrives.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * On connect, takes the AudioService from the binder's reference and reconciles playlists.
	 * With a playlist on screen, an empty service gets ours. A service on the same playlist passes
	 * us its own instance, so both share one object. A different playlist is replaced only when it
	 * is not preparing, playing or paused. With no playlist on screen, this screen adopts the
	 * service's playlist when it belongs to this activity class or its owner name is part of the
	 * class name, then shows its current track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;

			audioService = (AudioService) serviceBinder.serviceRef.get();

			// The binder's reference may already be cleared; the connection is then ignored and
			// serviceBound stays false.
			if (audioService == null) return;

			serviceBound = true;

			setupSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else
					{
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Update the UI
				supportInvalidateOptionsMenu();

				boolean isCurrentTrack = false;

				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					isCurrentTrack = true;
				}

				// Restarts the blinking when the shown episode is the playlist's current item, the
				// service is paused, and the service holds that same item.
				if (isCurrentTrack && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.isSameAs(audioService.getCurrentItem()))
						{
							startBlinking();
						}
					}
				}
			}
			else
			{
				// We should connect this activity to the now playing playlist

				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String activityClass = getClass().getName();

						if (activityClass.equals(servicePlaylist.activityClassName) || activityClass.contains(servicePlaylist.ownerName))
						{
							playlist = servicePlaylist;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Set when the cache service is bound in onStart and cleared in onStop; it blocks a second
	 * bind before the connection arrives.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * On connect, selects the shared cache file, merges this podcast's cache file into it, then
	 * refreshes the status, saved progress and menus for the shown item. The saved progress is
	 * skipped when the audio service is on the shown track, so the cached value does not overwrite
	 * the position the seek bar already shows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheBound = true;

			ServiceBinder downloaderBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) downloaderBinder.serviceRef.get();

			if (cacheService != null)
			{
				// This selection runs on every connect and again on later onStart calls while
				// bound, so the screen reads the shared cache with this podcast's entries merged
				// in.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24843_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						updateStatus(currentItem.uri);

						boolean isCurrentTrack = false;

						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						{
							isCurrentTrack = true;
						}

						if (!isCurrentTrack)
						{
							updateProgress(currentItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Handles the AudioService broadcasts registered in onStart: state, position, track changes
	 * and errors. Each updates the screen only when it concerns the shown item or this playlist.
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
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				boolean isCurrentTrack = false;

				// A state broadcast counts only for player type 2, when the playlist's current
				// index is the shown track and the broadcast item is that same item; any other
				// broadcast resets this screen to a stopped look.
				if (playerType == 2 &&
					(playlist != null) &&
					(currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					currentItem.isSameAs(playlist.getCurrentItem()))
				{
					isCurrentTrack = true;
				}

				if (isCurrentTrack)
				{
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other string, including null.
					PlaybackState playerState = PlaybackState.valueOf(state);

					updatePlayPauseButtons(playerState == PlaybackState.Playing);

					if (playerState == PlaybackState.Playing)
					{
						setupSeekBar();

						stopBlinking();

						showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));

						updateGotoItem();
					}
					else if (playerState == PlaybackState.Paused)
					{
						startBlinking();

						showStatus(CacheStatus.PAUSED);
					}
					else if (playerState == PlaybackState.Stopped)
					{
						resetProgress();

						stopBlinking();

						showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (playerState == PlaybackState.Preparing)
					{
						stopBlinking();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null)
							{
								if (item.isRemote())
								{
									boolean isCached = false;

									if (cacheService != null)
									{
										isCached = cacheService.hasLocalFile(item.uri);
									}

									if (!isCached)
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
					// A state change for another track or player means this episode is not
					// playing: the position goes back to 0:00, the play button shows and the
					// blinking stops.
					resetProgress();

					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// A position update for the shown file moves the seek bar and label and is stored
				// in the cache, so the last position heard is kept after leaving the screen.
				boolean isCurrentFile = isCurrentFile(filename);

				if (isCurrentFile)
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

					if (cacheService != null)
					{
						cacheService.setProgress(filename, position);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update on this screen
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra(
					"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only when the service holds this playlist
				// and the index differs from the shown one.
				if (trackIndex != Podcast24843_Episode.this.trackIndex && Podcast24843_Episode.this.isPlayingThisPlaylist())
				{
					showTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the screen is bound to the service.
				if (audioService != null)
				{
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Every branch except LOADED acts only when the file
	 * named in the broadcast is the shown one, and each of those branches refreshes the menu
	 * items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String name = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if (name != null)
				{
					// Reacts only to loads of the two cache files this screen selects and merges.
					if (name.equals("audio_cache.dat") || name.equals("Podcast24843_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						// A finished download, or one already present, hides the progress bar,
						// shows DOWNLOADED and writes that status into the cache as well.
						hideDownloadProgress();

						updateMenuItems();

						showStatus(CacheStatus.DOWNLOADED);

						if (cacheService != null && playlist != null)
						{
							// -1 marks "no position known" when the audio service is not on this
							// track; then only the status is set, and the stored position is kept.
							int positionToSave = -1;

							if (isPlayingCurrentTrack())
							{
								positionToSave = audioService.getPosition();
							}

							if (positionToSave != -1)
							{
								cacheService.setProgressWithStatus(filename, positionToSave, CacheStatus.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// Shows the deleted text for 4500 ms (1000 * 4 + 500), then restores
							// the real status: the service's playing or paused state comes first,
							// otherwise the cache status of the shown file. The handler outlives
							// onStop, when both services are null, and the runnable then only
							// refreshes the menu items.
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatus(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showStatus(CacheStatus.PAUSED);
										}
										else
										{
											if (cacheService != null)
											{
												showStatus(cacheService.getStatus(getCurrentFile()));
											}
										}
									}
									else
									{
										if (cacheService != null)
										{
											showStatus(cacheService.getStatus(getCurrentFile()));
										}
									}

									updateMenuItems();
								}
							}, 1000 * 4 + 500);
						}

						Toast.makeText(Podcast24843_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					// A cancelled cache download of the shown file shows CANCELLED and refreshes
					// the menu, since a new download becomes possible.
					if (filename.equals(getCurrentFile()))
					{
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

						// A message from the service is shown through error_message; without one,
						// the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

						if (statusName != null)
						{
							// The STATUS extra must be the exact name of a CacheStatus constant,
							// or valueOf throws.
							CacheStatus status = CacheStatus.valueOf(statusName);

							showStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the shown file,
	 * driving the status text and the download bar.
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

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

						// With a known size the text reads x of y, and the bar is visible only
						// while progress is below total, so it hides once the last bytes arrive;
						// unit values of 50 and 100 show the bar half full. With an unknown size
						// of 0, only the bytes so far are shown and the bar is left as it is.
						if (totalBytes > 0)
						{
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusText(TimeFormatter.formatProgress(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						showStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showStatus(CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Plays with the mode from preferences, then logs a play event.
			playWithMode(playerMode);


			Analytics.logEvent("Podcast Episode", "Play", "Podcast24843");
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


	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer before teardown so its callback no longer touches the time label.
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Inflates the control bar into its stub, wires the play button, pause button and buttons area
	 * to click listeners and context menus, looks up prefId, and restores trackIndex from saved
	 * state. Most of the playback display is filled later: onStart loads the playlist and shows
	 * the track, and the service connections fill in the rest.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setActivityTitle(R.string.Podcast24843_activity_title);

		ViewStub stubMediaControls = (ViewStub) findViewById(R.id.music_controls);

		if (stubMediaControls != null)
		{
			stubMediaControls.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stubMediaControls.setInflatedId(-1);

			View view = stubMediaControls.inflate();

			if (view == null)
			{
				stubMediaControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the episode context menu built
			// in onCreateContextMenu.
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

		if (prefId == -1)
		{
			prefId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24843");
		}

		if (savedInstanceState != null)
		{
			// The saved index survives recreation, and onStart shows it once the playlist is
			// loaded.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast24843_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		// Load the content ad
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

		AdLoader.loadBanner(this, adLayout);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColors(-1);
	}

	/**
	 * Reuses this instance for a new episode request. The intent replaces getIntent for later use,
	 * the manager's current playlist replaces ours when it has one, and a TRACK_INDEX of -1 or no
	 * extra keeps the episode already shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		// We are being created again with a new intent so we need to get properties out of it manually
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast24843_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stores the shown index under Track, which onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the saved or requested track, reads the play mode, binds both
	 * services and registers the three receivers. A stored trackIndex takes precedence over the
	 * intent's TRACK_INDEX, so returning to the screen keeps the episode last shown.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast24843_PlaylistManager.getCurrentPlaylist();
		}

		int trackIndex = -1;

		if (playlist != null)
		{
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();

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

		playerMode = PodcastPreferences.getPlayMode(this);

		// With BIND_AUTO_CREATE the audio service is created for the binding alone; playing starts
		// it separately through startAndBindService.
		if (serviceBound == false && audioBindRequested == false)
		{
			audioBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);

			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindRequested == false)
		{
			// The cache service is started as well as bound, and BIND_IMPORTANT raises its process
			// priority to match this screen's. If it is still bound, the cache files are selected
			// and merged again instead.
			cacheBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
				Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24843_cache.dat");
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it to null, so this null check keeps a repeated onStart from registering it twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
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

			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// While the audio service is not yet connected, this only looks up the seek bar;
		// onServiceConnected calls it again.
		setupSeekBar();
	}

	/**
	 * Asks the cache to save, then unbinds both services, unregisters the receivers and clears the
	 * cached views, undoing onStart so the next start begins fresh. The save is requested before
	 * cacheService is set to null.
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

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * Builds the context menu for the shown episode from cache and playback state; without a cache
	 * service and a playlist only the header title is set. Ids 11 to 19 match the cases in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
	                                View v,
	                                ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);

			boolean isUrl = false;

			if (currentItem != null && currentItem.isRemote())
			{
				if (cacheService == null || cacheService.hasLocalFile(getCurrentFile()) == false)
				{
					isUrl = true;
				}
			}

			if (isUrl)
			{
				if (downloadsEnabled && canStartDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;

				String filename = getCurrentFile();

				if (cacheService != null)
				{
					CacheStatus status = cacheService.getStatus(filename);

					// Stream is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused, so NONE, QUEUED and CANCELLED allow it.
					canStream = (status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED);
				}

				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the seek bar is past the start, and delete only when the
			// cache holds a local copy.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.hasLocalFile(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Performs the chosen context action. Cases that return directly skip the analytics call at
	 * the end. Stream, play and download-and-play (when an item is found) leave the switch with
	 * break, so those three log a play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent startIntent = null;
		PendingIntent autoplayIntent;
		int autoplayIntentRequestCode;

		switch (item.getItemId())
		{
			case 11: // download and play
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);

						if (currentItem != null)
						{
							// Each autoplay PendingIntent gets a new request code, so it is not
							// merged with an earlier one that differs only in its extras.
							autoplayIntentRequestCode = RequestCodes.next();
							autoplayIntent = Podcast24843.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, autoplayIntentRequestCode);

							if (cacheService != null)
							{
								cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
							}
							else
							{
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent that also starts the service.
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(intent);
							}
							break;
						}
					}
				}
				return true;

			case 12: // download
				{
					if (cacheService != null)
					{
						cacheService.startDownload(getCurrentFile(), false);
					}
					else
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

						startService(intent);
					}
					return true;
				}

			case 13: // cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}

				return true;

			case 14: // stream
				playWithMode(PlayMode.STREAM);
				break;

			case 15: // play
				playWithMode(playerMode);
				break;


			case 16: // pause
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;

			case 18: // rewind
				// Rewinds whatever the service plays while it holds this playlist. The cache reset
				// targets the playlist's current item, and the seek bar resets only if that item
				// is the shown track.
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case 17: // stop
				// Stop is sent through a STOP intent only when the service holds this playlist,
				// even if it is on another track of it.
				if (isPlayingThisPlaylist())
				{
					startIntent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(startIntent);
				}
				return true;

			case 19: // delete
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					startCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(startCacheIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		//Analytics
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24843");

		return true;
	}

	/**
	 * Keeps references to the four items that the update helpers toggle later; their visibility is
	 * then set in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			// Show "Share" button (with action)
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{// In the event that Show Share Button is 'off', then don't show nor allow this feature
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch (item.getItemId())
		{
			// Jumps to the playlist's current index. When the playlist has no current index,
			// no_current_track is shown; when there is no playlist, error_no_playlist is shown.
			case R.id.goto_current_track:
				int trackIndex = -1;
				int messageId = 0;

				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();

					if (trackIndex == -1)
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
				else
				{
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.download:
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					startCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(startCacheIntent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					startCacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(startCacheIntent);
				}
				return true;

			case R.id.rewind:
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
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

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
				// Builds text such as "T (A, B, date) uri" from the title, artist, album and a
				// parsed date, leaving out the parts that are missing; without a playlist the
				// screen title is shared instead. The result is wrapped in the listening_to string
				// and sent as plain text with ACTION_SEND.
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(this.trackIndex);

					if (currentItem != null)
					{
						shareText = currentItem.title;

						String artist = currentItem.artist;

						String album = currentItem.album;

						String date = currentItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							shareText += " (";

							if (hasArtist)
							{
								shareText += artist;

								if (hasAlbum)
								{

									shareText += ", " + album;
								}

								if (hasDate)
								{
									Date releaseDate = DateParser.parse(date);

									if (releaseDate != null)
									{
										shareText += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								shareText += album;

								if (hasDate)
								{
									Date releaseDate = DateParser.parse(date);

									if (releaseDate != null)
									{
										shareText += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date releaseDate = DateParser.parse(date);

								if (releaseDate != null)
								{
									shareText += DateUtils.formatDateTime(this, releaseDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							shareText += ")";
						}

						shareText += " ";

						shareText += currentItem.uri;
					}

					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;

			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs each time the menu is shown or invalidated and sets the final visibility. Go-to-current
	 * shows when the service holds this playlist and its current index is set and differs from the
	 * shown track. Download, cancel and delete follow the shown file's cache state as in
	 * updateMenuItems, except that downloads also need downloadsEnabled and cancel also appears
	 * for queued files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistIndex = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(isThisPlaylist && currentPlaylistIndex != -1 && currentPlaylistIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String filename = getCurrentFile();

			AudioItem currentItem = playlist.getItem(trackIndex);

			boolean isUrl = false;

			if (currentItem != null && currentItem.isRemote())
			{
				if (cacheService == null || cacheService.hasLocalFile(filename) == false)
				{
					isUrl = true;
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isUrl && canStartDownload(filename));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isUrl && isQueuedOrDownloading(filename));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.hasLocalFile(getCurrentFile()));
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
}
