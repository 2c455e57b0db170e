/*
 * Shows one podcast episode with play, pause, seek, download and share controls, and keeps that
 * screen in step with two bound services: AudioService plays audio, and AudioCacheService tracks
 * per-URI download status and saved positions. onStart loads the playlist, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so
 * the service references are non-null only between a completed connection and the next onStop.
 * showTrack is the central redraw for trackIndex, and most actions first check that the service
 * holds this playlist and this track.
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

public class Podcast24787_Episode extends AndromoActivity
{
	/**
	 * Created while the activity is constructed. It is used only to post the delayed status
	 * restore after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shared by every instance because it is static. shouldShowAds asks it whether ads may be
	 * shown.
	 */
	private static AndromoActivity.AdGate featureGate= new AndromoActivity.AdGate();

	/**
	 * No code in this class reassigns it. It gates the download entries in both the context menu
	 * and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
	 * that item.
	 */
	private boolean sharingEnabled = true;

	/**
	 * -1 means the index has not been looked up yet. onCreate resolves it once, and showTrack puts
	 * it in the analytics label.
	 */
	int sessionId = -1;

	/**
	 * Default tint until applyAccentColor replaces it with the given color or the toolbar theme's
	 * text color.
	 */
	private int accentColor= 0xDFFFFFFF;
	private int headerColor;

	/**
	 * Views from the inflated controls are found lazily and cached. onStop clears statusView and
	 * seekBar, so the next lookup finds the views again.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ProgressBar downloadProgress;
	private TextView statusView;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every code path that
	 * updates them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Connected means onServiceConnected has run. Pending is set before bindService so that
	 * onStart does not issue a second bind while one is in flight. onStop resets both.
	 */
	private boolean audioServiceConnected;
	private boolean serviceBindPending;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Same connected and pending pair as for the audio service, here for the cache service.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private PlayClickListener playClickListener= new PlayClickListener();
	private PauseClickListener pauseClickListener= new PauseClickListener();

	/**
	 * Comes from Podcast24787_PlaylistManager, or is adopted from the service when the service
	 * already plays this class's playlist. trackIndex is the item on screen, and -1 means none is
	 * shown yet.
	 */
	private Playlist playlist;
	/**
	 * Replaced in onStart from PodcastPreferences. The play button and context item 15 pass it to
	 * playTrack.
	 */
	private PlayMode playerType= PlayMode.STREAM;
	private int trackIndex= -1;

	/**
	 * Toggled on each blink tick: it holds the visibility to apply next.
	 */
	private boolean blinkVisible;

	// Alternates the current time label between visible and invisible
	private BlinkTimer blinker= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTimeText has looked the label up, because no other code
			// sets currentTimeView.
			if (currentTimeView != null)
			{
				// Applies the current flag and then inverts it, so the label flips between shown
				// and hidden on every tick the BlinkTimer runs.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible= !blinkVisible;
			}
		}
	});

	/**
	 * Local broadcasts stay inside the app process. All three receivers register and unregister
	 * through this manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private ServiceConnection audioServiceConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service. If that reference yields null, the
			// connection is ignored and audioServiceConnected stays false.
			audioService= (AudioService) ((ServiceBinder)binder).serviceRef.get();
			if (audioService == null) return;
			audioServiceConnected = true;
			// Runs only after audioService is set, so the seek bar can read the service's position
			// and duration.
			bindSeekBar();
			// When the activity has its own playlist, there are three cases. An empty service
			// takes this playlist. A service holding the same playlist hands its instance over, so
			// the shared current index and playback state are seen. A service holding a different
			// playlist takes this one only when it is idle.
			if (playlist != null)
			{
				Playlist servicePlaylist= audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The player type value 2 matches the PLAYER_TYPE extra sent in every intent
					// of this class and the value that STATE_CHANGED handling checks.
					audioService.setPlaylist(playlist);
					audioService.playerType= 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist= servicePlaylist;
				}
				else if ( (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Paused) )
				{
					// Replacement is allowed only when the service is not Preparing, Playing or
					// Paused, so another episode's active session is never interrupted.
					audioService.setPlaylist(playlist);
					audioService.playerType= 2;
				}

				// Menu visibility depends on which playlist the service now holds, so the menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
				{
					// If this episode is the playlist's current one and the service is paused on
					// the same item, the blinker stops, as in syncPlaybackState's Paused case.
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentPlaylistItem= playlist.getCurrentItem();
						if ( (currentPlaylistItem != null) && currentPlaylistItem.isSameAs(audioService.getCurrentItem()) )
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity adopts the service's non-empty
				// playlist when the player type is 2 and the playlist belongs to this class. It
				// belongs when the class name equals activityClassName or contains ownerName. The
				// activity then shows that playlist's current track.
				Playlist servicePlaylist= audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
				{
					if (audioService.getPlayerType() == 2)
					{
						String className_= getClass().getName();
						if (className_.equals(servicePlaylist.activityClassName) || className_.contains(servicePlaylist.ownerName))
						{
							playlist= servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the connection state is cleared. serviceBindPending stays as it was until
			// onStop resets it.
			audioServiceConnected = false;
			audioService= null;
		}
	};

	private ServiceConnection cacheServiceConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The connected flag is set even when the reference yields null; the work below is
			// then skipped.
			audioCacheService= (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheServiceConnected = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache first and then merges this podcast's own file into it.
				// onStart repeats the same pair when the service is already connected.
				audioCacheService.selectCache("audio_cache.dat");

				audioCacheService.loadAndMerge("Podcast24787_cache.dat");

				if (playlist != null)
				{
					AudioItem playlistItem= playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						// The status is always refreshed. The saved position is shown only when
						// the service is not on this track, because bindSeekBar and
						// progressUpdater drive the bar when it is.
						updateStatus(playlistItem.uri);

						boolean stopped= ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
						if (!stopped)
						{
							showCachedProgress(playlistItem.uri);
						}
					}
					// The options menu needs the cache to decide on download, cancel and delete,
					// so it is refreshed once the cache is available.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Prefers the cache's status and uses the fallback when the cache is unbound or reports NONE.
	 * For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED, and NONE gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status= audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
		return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
	}

	private void applyAccentColor(int color)
	{
		// -1 asks for the toolbar theme's text color. If the theme has no such attribute,
		// accentColor keeps its previous value.
		if (color == -1)
		{
			int attr= ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				color= ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				accentColor= color;
			}
		}
		else
		{
			accentColor= color;
		}

		ImageView v;

		v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			// SRC_IN keeps the icon's shape but replaces its color with the accent.
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t;

		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}

		t = (TextView) findViewById(R.id.status_text);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}

		t = (TextView) findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}

		t = (TextView) findViewById(R.id.track_text);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}

		t = (TextView) findViewById(R.id.date_text);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyThemeColors(int color, int textColor)
	{
		// -1 leaves both backgrounds unchanged. textColor is always passed on, so a -1 there
		// triggers the theme lookup in applyAccentColor.
		if (color != -1)
		{
			this.headerColor= color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(headerColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(headerColor);
			}
		}

		applyAccentColor(textColor);
	}

	private void startAudioService(Intent intent)
	{
		// Starting the service before binding keeps it running after onStop unbinds. A bind is
		// requested only when not yet connected; otherwise the seek bar is refreshed directly.
		startService(intent);
		if (!audioServiceConnected)
		{
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			bindSeekBar();
		}
	}

	private void updatePlayPauseButtons(boolean play)
	{
		// play means audio is playing: the pause icon shows, the play icon hides, and a tap
		// anywhere on the buttons area pauses. With false, each of these is reversed.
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
			buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// Skips an id that is already in the menu, so repeated adds leave a single entry.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	private boolean canDownload(String file)
	{
		// Without a bound cache nothing is downloadable. Otherwise any status except QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING allows a download; for example, CANCELLED or NONE
		// gives true.
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status= audioCacheService.getStatus(file);

		return
			(status != CacheItem.CacheStatus.QUEUED) &&
			(status != CacheItem.CacheStatus.DOWNLOADING) &&
			(status != CacheItem.CacheStatus.DOWNLOADED) &&
			(status != CacheItem.CacheStatus.PLAYING);
	}

	private boolean isDownloading(String file)
	{
		// Unlike isQueuedOrDownloading, this is false for QUEUED.
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status= audioCacheService.getStatus(file);

		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String file)
	{
		// True for a download that is waiting or running. It decides the cancel entries in the
		// context menu and in onPrepareOptionsMenu.
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheStatus status= audioCacheService.getStatus(file);

		return
			(status == CacheItem.CacheStatus.QUEUED) ||
			(status == CacheItem.CacheStatus.DOWNLOADING);
	}

	// [State]

	private String getCurrentFile()
	{
		// Returns the URI of the item at trackIndex, or an empty string when there is no playlist
		// or no item at that index.
		if (playlist != null)
		{
			AudioItem playlistItem= playlist.getItem(trackIndex);
			if (playlistItem != null)
			{
				return playlistItem.uri;
			}
		}
		return "";
	}

	private boolean isPlaylistLoaded()
	{
		// True when the service holds the same playlist as this activity, whichever track it is
		// on.
		return
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack()
	{
		// Reads the playlist's own current index, not the service's track.
		if (playlist != null)
		{
			return playlist.getCurrentIndex() == trackIndex;
		}
		return false;
	}

	private boolean isCurrentFile(String filename)
	{
		// Rejects null and empty names, so the empty string from getCurrentFile never counts as a
		// match.
		return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile()));
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist and sits on trackIndex, whatever its
		// playback state.
		return
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.trackIndex == trackIndex);
	}

	private int getProgress()
	{
		// The seek bar position becomes the SEEK_TO extra when playback starts; it is 0 when the
		// bar cannot be found.
		if (getSeekBar() != null) return seekBar.getProgress();
		return 0;
	}

	// [UI]

	private void showTrack(int index)
	{
		// An index with no item is ignored, and trackIndex keeps its old value. Otherwise
		// trackIndex is set first, because every helper called below reads it.
		if (playlist != null)
		{
			AudioItem playlistItem_= playlist.getItem(index);
			if (playlistItem_ != null)
			{
				trackIndex= index;

				String title= playlistItem_.title;
				String description= playlistItem_.description;
				String date= "";
				if ((playlistItem_.date != null) && (playlistItem_.date.length() > 0))
				{
					// A parseable date is shown relative to now with abbreviations, and a date
					// that cannot be parsed is shown as given.
					Date preciseDate= DateParser.parse(playlistItem_.date);
					Date now= new Date();
					if (preciseDate != null)
					{
						date= DateUtils.getRelativeTimeSpanString(preciseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date= playlistItem_.date;
					}
				}

				TextView t;
				String m;

				t = (TextView) findViewById(R.id.title_text);
				if (t != null)
				{
					t.setText(title);
				}

				t = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The label is 1-based. For example, trackIndex 0 in a 12-item playlist passes
					// 1 and 12 to the x_of_y string.
					m= getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (t != null)
					{
						t.setText(m);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				t = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					m= date;
					if (t != null)
					{
						t.setText(m);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				t = (TextView) findViewById(R.id.description_text);
				// A null description falls back to the no_description string.
				m= description != null ? description : getString(R.string.no_description);
				if (t != null)
				{
					t.setText(m);
				}

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				t = (TextView) findViewById(R.id.artist_text);
				// m is set to an empty string just before the check, so the artist heading, line
				// and text are always hidden here.
				m = "";
				if (m.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(m);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// URI.
				updateStatus(playlistItem_.uri);
				if (getCacheStatus(playlistItem_.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				int duration= playlistItem_.duration;
				// The duration is in seconds and the bar counts thousandths, so 1800 s gives a max
				// of 1,800,000. A zero duration leaves the previous total text and max untouched.
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(playlistItem_.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(duration * 1000);
					}
				}
				// The saved position is applied first, then the menus are refreshed, and
				// syncPlaybackState runs last so the live service state wins over cached values.
				showCachedProgress(playlistItem_.uri);
				updateGoToTrackItem();

				updateCacheMenuItems();

				syncPlaybackState();

				Analytics.logEvent(
					"Podcast (" + AppUtils.getActivityName(this, sessionId) + ")",
					"Show Track",
					title);
			}
		}
	}

	private CacheItem.CacheStatus getCacheStatus(String file)
	{
		// Returns NONE when no cache service is bound.
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(file);
		}

		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Only a positive stored progress is applied. 0 resets the bar to the start.
	 */
	private void showCachedProgress(String file)
	{
		// When the cache is unbound, nothing changes, including the seek bar.
		if (audioCacheService != null)
		{
			int progress= audioCacheService.getProgress(file);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		// Lazy lookup, because the view may not exist until the controls stub is inflated.
		if (totalTimeView == null)
		{
			totalTimeView= (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView= (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar= (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private Runnable progressUpdater= new Runnable()
	{
		@Override
		public void run()
		{
			// Runs only while the service is playing or paused. It moves the bar only when the
			// service is on this track, and reschedules itself every 1000 ms only while playing,
			// so pausing or stopping ends the chain.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playlistLoaded= (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack= playlistLoaded && (audioService.trackIndex == trackIndex);
				if (currentTrack)
				{
					int progress= audioService.getPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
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
	};

	private void bindSeekBar()
	{
		// Always looks the bar up again, because onStop clears the cached reference. Without a
		// service the method does nothing else.
		seekBar= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null)
		{
			boolean arePlaylistsIdentical= ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack= arePlaylistsIdentical && (audioService.trackIndex == trackIndex);
			// A prepared service on this track supplies the max, position and total time. In any
			// other case the position saved in the cache is shown, or 0 when there is no cache or
			// item.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int progress= audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration= audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying())
				{
					// Starts the progressUpdater chain one second later when the service is
					// already playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem playlistItem= (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (playlistItem != null))
				{
					int progress= audioCacheService.getProgress(playlistItem.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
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

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags count. The service seeks only when it is on this track, but
					// the position is stored in the cache either way, so a later play starts there
					// through getProgress.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean playlistLoaded= ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean currentFile= playlistLoaded && (audioService.trackIndex == trackIndex);
							if (currentFile)
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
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

			// The buttons show pause only when the service is playing this very track.
			boolean isPlaying= audioService.isPlaying() && isCurrentTrack;
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void startBlinking()
	{
		if (blinker == null) return;
		// Needs currentTimeView to be looked up already; otherwise the blinker is not started.
		if (currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	private void playTrack(PlayMode mode)
	{
		// An invalid trackIndex or a missing playlist does nothing. Otherwise the service gets
		// this playlist with autoplay before the source is chosen.
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType= 2;
			audioService.setAutoPlay(true);
		}

		AudioItem playlistItem= playlist.getItem(trackIndex);
		if (playlistItem == null) return;

		// Sources are tried in order. A local file or asset plays at once. A remote non-live item
		// with a cached copy plays that copy. STREAM mode streams. In any other mode, the item
		// starts downloading when canDownload allows it.
		boolean downloaded= playlistItem.isLocalFile();
		boolean playable= downloaded || playlistItem.isAsset();

		if (playable)
		{
			Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The seek bar position is both the start point and the saved progress, so the cache
			// and the service agree on where playback resumes.
			int seekPosition= getProgress();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) audioCacheService.setProgress(playlistItem.uri, seekPosition);
			showStatus(CacheItem.CacheStatus.PLAYING);

			startAudioService(intent);
		}
		else if (!playlistItem.isLiveStream() && playlistItem.isRemote())
		{
			AudioCacheService cache= audioCacheService;
			if (cache != null)
			{
				if (cache.hasLocalFile(playlistItem.uri))
				{
					Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition= getProgress();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					cache.setProgress(playlistItem.uri, seekPosition);
					// Shows STREAMING when the service is already streaming this same file, and
					// PLAYING otherwise.
					showStatus(
						((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
						CacheItem.CacheStatus.STREAMING :
						CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);
				}
				else if (mode == PlayMode.STREAM)
				{
					Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition= getProgress();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					cache.setProgress(playlistItem.uri, seekPosition);
					// The reverse choice: PLAYING when the service already plays this file from a
					// local copy, and STREAMING otherwise.
					showStatus(
						((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
						CacheItem.CacheStatus.PLAYING :
						CacheItem.CacheStatus.STREAMING);

					startAudioService(intent);
				}
				else if (canDownload(playlistItem.uri))
				{
					String uri= playlistItem.uri;
					if ((uri != null) && (uri.length() > 0))
					{
						boolean isExternalStorageWritable= StorageUtils.isExternalStorageAvailable();
						// External storage is checked before the download; if it is unavailable, a
						// toast reports it and nothing is queued.
						if (isExternalStorageWritable)
						{
							cache.setProgress(playlistItem.uri, getProgress());
							// This path passes preview=true, while the options-menu download
							// passes false.
							boolean preview= true;

							if (!cache.startDownload(uri, preview))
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
			else
			{
				// No bound cache means a remote item can neither be checked for a local copy nor
				// downloaded, so the user is told.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void pausePlayback()
	{
		if (audioService != null)
		{
			// Pauses only when the service holds this playlist and sits on this track. PAUSED is
			// written to the cache before the PAUSE intent is sent.
			boolean playlistLoaded= ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
			boolean currentTrack= playlistLoaded && (audioService.trackIndex == trackIndex);
			if (currentTrack)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	// [Status]

	private void setStatusMessage(String status)
	{
		// Shows free text such as buffering or byte counts, while showStatus shows the label of a
		// cache status.
		if (statusView == null)
		{
			statusView= (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null)
		{
			statusView.setText(status);
		}
	}

	private void updateStatus(String file)
	{
		if (audioCacheService != null)
		{
			showStatus(audioCacheService.getStatus(file));
		}
	}

	private void showStatus(CacheItem.CacheStatus status)
	{
		if (statusView == null)
		{
			statusView= (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null)
		{
			// STOPPED and READY clear the label; every other status shows its own label.
			boolean showEmptyStatus= (status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY);
			if (showEmptyStatus)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}

	// [Progress]

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			// Lazy lookup of the download bar, shared with the progress broadcast handler.
			downloadProgress= (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateGoToTrackItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean visibleNow= goToCurrentTrackItem.isVisible();
			// Visible only when the service holds this playlist and the playlist's current index
			// differs from the track on screen. The menu is invalidated only when visibility
			// actually changes.
			boolean visibleExpected= audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack();
			if (visibleNow != visibleExpected)
			{
				goToCurrentTrackItem.setVisible(visibleExpected);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Download and cancel apply only to remote items with no local file, delete only to remote
	 * items with one. The menu is rebuilt only if some visibility changed, and all three items
	 * are hidden when the cache or playlist is missing.
	 */
	private void updateCacheMenuItems()
	{
		boolean changed= false;

		boolean hasCacheAccess= (audioCacheService != null) && (playlist != null);
		if (hasCacheAccess)
		{
			String file= getCurrentFile();
			AudioItem playlistItem= playlist.getItem(trackIndex);
			boolean hasModifiableCache= (playlistItem != null) && playlistItem.isRemote() && !audioCacheService.hasLocalFile(file);

			if (downloadItem != null)
			{
				boolean enabledNow= downloadItem.isVisible();
				boolean enabledExpected= hasModifiableCache && canDownload(file);
				if (enabledNow != enabledExpected)
				{
					changed= true;
					downloadItem.setVisible(enabledExpected);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean enabledNow= cancelDownloadItem.isVisible();
				// Invalidating the menu leads to onPrepareOptionsMenu, which works out these same
				// visibilities again with its own conditions.
				boolean enabledExpected= hasModifiableCache && isDownloading(file);
				if (enabledNow != enabledExpected)
				{
					changed= true;
					cancelDownloadItem.setVisible(enabledExpected);
				}
			}
			if (deleteItem != null)
			{
				boolean enabledNow= deleteItem.isVisible();
				boolean enabledExpected= playlistItem != null && playlistItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFile());
				if (enabledNow != enabledExpected)
				{
					changed= true;
					deleteItem.setVisible(enabledExpected);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				changed= true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				changed= true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				changed= true;
				deleteItem.setVisible(false);
			}
		}

		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void syncPlaybackState()
	{
		// Reads the service state directly and applies the same mapping as the STATE_CHANGED
		// receiver. It is a no-op until the service is bound.
		if (audioService == null) return;
		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlaybackState state= audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			bindSeekBar();
			startBlinking();
			// Playing re-binds the bar to restart progress updates and prefers the cache's status,
			// so a DOWNLOADED status, for example, stays visible.
			showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlinking();
			showStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// Stopped rewinds the display to 0:00 and starts the blinker.
			resetProgress();
			startBlinking();
			showStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlinking();
			if (playlist != null)
			{
				AudioItem playlistItem= playlist.getItem(trackIndex);
				if (playlistItem != null)
				{
					// The buffering text shows only for a remote item with no cached copy.
					boolean showProgress= playlistItem.isRemote() && ((audioCacheService == null) || !audioCacheService.hasLocalFile(playlistItem.uri));
					if (showProgress)
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar= (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			// The time label resets even when the bar cannot be found.
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// [Event]

	@Override
	public final void loadAds()
	{
		// After the base ads, a banner is loaded into this screen's own content ad slot.
		super.loadAds();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched here, before onStart registers receivers through
		// it.
		super.onCreate(savedInstanceState);

		broadcastManager= android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24787_activity_title);

		View controls;
		ViewStub stub;

		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id from their own layout, so findViewById
			// can reach them afterwards.
			stub.setInflatedId(View.NO_ID);
			controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Each control is registered for the context menu, so a long press opens the playback
			// and download menu.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton= (ImageButton)findViewById(R.id.pause);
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

		// Resolved only once, because sessionId starts at -1 and is not reset.
		if (sessionId == -1) sessionId= AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24787");

		if (savedInstanceState != null)
		{
			// Restores the index that onSaveInstanceState stored under "Track".
			trackIndex= savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent= getIntent();
			if (intent != null)
			{
				int index= intent.getIntExtra("TRACK_INDEX", -1);
				playlist= Podcast24787_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes the accent follow the toolbar theme's text color.
		applyAccentColor(-1);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24787_activity_title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Menu items are kept so that updateGoToTrackItem and updateCacheMenuItems can toggle them
		// later without a full menu pass.
		goToCurrentTrackItem= menu.findItem(R.id.goto_current_track);
		downloadItem= menu.findItem(R.id.download);
		cancelDownloadItem= menu.findItem(R.id.cancel_download);
		deleteItem= menu.findItem(R.id.delete);
		if (sharingEnabled)
		{
			MenuItem shareMenuItem= menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads are shown when the shared gate allows the "none" key.
		return featureGate.isAllowed(this, "none");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Entries are added only when both the cache and the playlist are present; otherwise just
		// the header is set.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		AudioCacheService cache= audioCacheService;
		if ((cache != null) && (playlist != null))
		{
			AudioItem playlistItem= playlist.getItem(trackIndex);
			// A remote item without a local copy gets download, cancel and stream choices. Any
			// other item gets play, pause and stop choices.
			boolean hasModifiableCache= (playlistItem != null) && playlistItem.isRemote() && !cache.hasLocalFile(getCurrentFile());
			if (hasModifiableCache)
			{
				if (downloadEnabled && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status= getCacheStatus(getCurrentFile());
				// Streaming is offered only when the item is idle in the cache. For example, NONE
				// or CANCELLED shows it, while PAUSED or PLAYING hides it.
				boolean showTypicalMenu= (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
				if (showTypicalMenu)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService != null)
				{
					// Play is offered unless the service is actively playing this track; pause
					// only while it plays, and stop while it plays or is paused.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// With no service, isCurrentTrackPlaying is false, so play is always offered
					// and the service is never read.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}

			// Rewind appears only when the bar is past the start.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cache.hasLocalFile(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// Cases that break fall through to the "Play" analytics event: 11 once a download starts,
		// 14 and 15. Every other case returns early without logging.
		switch (item.getItemId())
		{
			case 11:
				if (playlist != null)
				{
					AudioItem playlistItem= playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						// The pending intent plays this track once the download finishes. It goes
						// through the bound cache when there is one, and otherwise through a
						// DOWNLOAD intent to the cache service.
						int requestCode= RequestCodes.next();
						PendingIntent playIntent= Podcast24787.buildPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
							break;
						}
						intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
						break;
					}
				}
				// Reached only without a playlist or an item, and then it returns without starting
				// anything.
				return true;

			case 12:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
					return true;
				}
				intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			case 13:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case 14:
				playTrack(PlayMode.STREAM);
				break;

			case 15:
				playTrack(playerType);
				break;

			case 16:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistLoaded())
				{
					intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlaylistLoaded())
				{
					// isPlaylistLoaded guarantees a service. The zero position is stored for the
					// playlist's current item, and the bar resets only when the service is on this
					// track.
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem playlistItem= playlist.getCurrentItem();
						if (playlistItem != null)
						{
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
					return true;
				}
				intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24787");
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved under "Track", the key onCreate restores.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item shows when the service holds this playlist and that
		// playlist's current index is set and differs from the track on screen.
		if (goToCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean arePlaylistsIdentical= playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex= playlist.getCurrentIndex();

				goToCurrentTrackItem.setVisible(
					arePlaylistsIdentical &&
					(playlistIndex != -1) &&
					(playlistIndex != trackIndex));
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String key= getCurrentFile();
			AudioItem playlistItem= playlist.getItem(trackIndex);
			// Download and cancel need a remote item without a local copy, delete needs one with a
			// copy, and all three hide when downloads are off or the cache or playlist is missing.
			boolean isModifiableItem= (playlistItem != null) && playlistItem.isRemote() && !audioCacheService.hasLocalFile(key);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isModifiableItem && canDownload(key));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isModifiableItem && isQueuedOrDownloading(key));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFile()));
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
		Intent intent= null;

		// Cases that break fall through to startActivity with the intent they built: share and
		// preferences. The other cases return on their own.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current item, or explains by toast why it cannot.
					int tempTrackIndex= playlist.getCurrentIndex();
					if (tempTrackIndex != -1)
					{
						showTrack(tempTrackIndex);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}

			case R.id.download:
			{
				if (audioCacheService != null)
				{
					boolean preview= false;
					// A plain download with preview=false. Without a bound cache, the same request
					// goes out as a DOWNLOAD intent.
					audioCacheService.startDownload(getCurrentFile(), preview);
				}
				else
				{
					intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}


			case R.id.stop:
				// The stop request is sent only when the service holds this playlist.
				if (isPlaylistLoaded())
				{
					startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;


			case R.id.rewind:
				if (isPlaylistLoaded())
				{
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem playlistItem= playlist.getCurrentItem();
						if (playlistItem != null)
						{
							audioCacheService.setProgress(playlistItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.share:
			{
				String message= "";
				String mediaTitle= getTitle().toString();
				String mediaUri= "";
				String artist= "";
				String album= "";
				String dateText= "";
				if (playlist != null)
				{
					AudioItem playlistItem= playlist.getItem(trackIndex);
					if (playlistItem != null)
					{
						mediaTitle= playlistItem.title;
						mediaUri= playlistItem.uri;
						artist= playlistItem.artist;
						album= playlistItem.album;
						dateText= playlistItem.date;
						boolean hasArtist= (artist != null) && (artist.length() > 0);
						boolean hasAlbum= (album != null) && (album.length() > 0);
						boolean hasDate= (dateText != null) && (dateText.length() > 0);
						// Builds "title (artist, album, date) uri". For example, title T with
						// artist A, album B and a parseable date gives "T (A, B, date) uri", and
						// only an album gives "T (B) uri". A date that cannot be parsed is left
						// out.
						if (hasArtist || hasAlbum || hasDate)
						{
							mediaTitle += " (";
							if (hasArtist)
							{
								mediaTitle += artist;
								if (hasAlbum)
								{
									mediaTitle += ", " + album;
								}
								if (hasDate)
								{
									Date preciseDate= DateParser.parse(dateText);
									if (preciseDate != null)
									{
										mediaTitle += ", " + DateUtils.formatDateTime(this, preciseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								mediaTitle += album;
								if (hasDate)
								{
									Date preciseDate= DateParser.parse(dateText);
									if (preciseDate != null)
									{
										mediaTitle += ", " + DateUtils.formatDateTime(this, preciseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date preciseDate= DateParser.parse(dateText);
								if (preciseDate != null)
								{
									mediaTitle += DateUtils.formatDateTime(this, preciseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							mediaTitle += ")";
						}
						mediaTitle += " ";
						mediaTitle += mediaUri;
						message= mediaTitle;
					}
					// message stays empty when there is no item at trackIndex, so the shared text
					// then gets an empty title.
					mediaTitle= message;
				}

				intent= new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The share text goes through the listening_to string as plain-text ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, mediaTitle));
				break;
			}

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
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// The new intent replaces the stored one, so onStart reads this TRACK_INDEX later. The
			// manager's playlist is taken when it has one, and an index of -1 leaves the shown
			// track unchanged.
			setIntent(intent);

			Playlist tempPlaylist= Podcast24787_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null)
			{
				playlist= tempPlaylist;
			}
			int index= intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before the default back handling.
		finish();

		super.onBackPressed();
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
	public void onStart()
	{
		super.onStart();

		// Order matters. The playlist and track are shown first, while services may still be
		// unbound, so the service-dependent parts of showTrack do nothing. The bindings made below
		// fill them in when onServiceConnected runs.
		if (playlist == null)
		{
			playlist= Podcast24787_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent= this.getIntent();
				if (intent != null)
				{
					int index= intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Read on every start, so preference changes take effect when the screen returns.
		playerType= PodcastPreferences.getPlayMode(this);

		if (!audioServiceConnected && !serviceBindPending)
		{
			// The audio service is only bound here, with a START intent; startAudioService starts
			// it when playback actually begins.
			serviceBindPending = true;
			Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is both started and bound, with BIND_IMPORTANT raising its
			// priority.
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected)
		{
			if (audioCacheService != null)
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24787_cache.dat");
			}
		}

		// Each receiver is created and registered only if it does not exist yet, and onStop sets
		// them back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver= new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver= new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver= new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Refreshes the bar from whatever state is known now; the service connection calls it
		// again later.
		bindSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved while its reference is still held, before the unbind below clears it.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);

			audioServiceConnected = false;
			serviceBindPending = false;
			audioService= null;
		}

		if (cacheServiceConnected)
		{
			unbindService(cacheServiceConnection);

			cacheServiceConnected = false;
			cacheBindPending = false;
			audioCacheService= null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver= null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver= null;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver= null;
		}

		// Dropping these view references makes the next lookup fetch them again.
		statusView= null;
		seekBar= null;
	}

	@Override
	public void onDestroy()
	{
		// The blinker must not keep running after the activity is gone.
		blinker.stop();
		super.onDestroy();
	}


	// [Receiver]

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// STATE_CHANGED acts only when the player type is 2, this playlist's current index
			// equals trackIndex, and the broadcast item matches that current item. Any other state
			// resets the bar, shows the play icon and starts blinking.
			String action= intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String info= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

				int playerType= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem playlistItem= (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				boolean sameItem= (playerType == 2) && (playlist != null) && (playlistItem != null) && (playlist.getCurrentIndex() == trackIndex) && playlistItem.isSameAs(playlist.getCurrentItem());

				if (sameItem)
				{
					// valueOf throws when the state name is null or not a PlaybackState constant.
					AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(info);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus status= null;

					if (state == AudioService.PlaybackState.Playing)
					{
						bindSeekBar();
						startBlinking();
						status= resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						status= CacheItem.CacheStatus.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						status= resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem playlistItem_= playlist.getItem(trackIndex);
							if (playlistItem_ != null)
							{
								boolean showProgress= playlistItem_.isRemote() && ((audioCacheService == null) || !audioCacheService.hasLocalFile(playlistItem_.uri));
								if (showProgress)
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (status != null)
					{
						showStatus(status);
					}

					// After a switch to Playing, the go-to-current-track item is rechecked.
					if (AudioService.PlaybackState.valueOf(info) == AudioService.PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Moves the bar and stores the position only for broadcasts about the file on
				// screen.
				boolean isCurrentFile= isCurrentFile(filename);
				if (isCurrentFile)
				{
					int progress= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(filename, progress);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				int index= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it holds this playlist and the
				// index differs.
				if (index != trackIndex && isPlaylistLoaded())
				{
					showTrack(index);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Only shown while a service is bound.
				if (audioService != null)
				{
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// With a known total, the label shows "x of y" and the bar shows the ratio. For
				// example, half the bytes gives a half-full bar, and the bar hides once progress
				// reaches max. An unknown total shows only the byte count.
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					long progressBytes= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
					long totalBytes= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
					if (totalBytes > 0)
					{
						String message= TimeFormatter.formatProgress(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						int progress= TimeFormatter.toProgressUnits(progressBytes);
						int max= TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress= (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String message= TimeFormatter.formatProgress(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String path= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Only a cancel for the file on screen updates the status, bar and menu.
				if ((path != null) && (path.length() > 0) && path.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					// Shows the service's own error text when there is one, and the generic ERROR
					// label otherwise.
					String errorMessage= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Refreshes the menu only for the two cache files this screen loads.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24787_cache.dat")))
				{
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String path= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				boolean isCurrentTrackDownloading= (path != null) && (path.length() > 0) && path.equals(getCurrentFile());
				if (isCurrentTrackDownloading)
				{
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				// Both "downloaded" and "already cached" mean a local copy now exists, so the
				// progress bar hides and the menu swaps download for delete.
				boolean isCurrentTrack= (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());

				if (isCurrentTrack)
				{
					hideDownloadProgress();
					updateCacheMenuItems();
					showStatus(CacheItem.CacheStatus.DOWNLOADED);

					if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
					{
						// The service position becomes the stored progress when the service is on
						// this track. -1 stands for "no service on this track", and in that case
						// only the DOWNLOADED status is written.
						int progress= isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (progress != -1)
						{
							audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String path= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((path != null) && (path.length() > 0) && path.equals(getCurrentFile()))
				{
					// The deleted text stays for 5 × 1000 − 500 = 4500 ms. The real status is then
					// restored: PLAYING or PAUSED from the service, or otherwise the cache's
					// status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									showStatus(CacheItem.CacheStatus.PLAYING);
								}
								else if (audioService.isPaused())
								{
									showStatus(CacheItem.CacheStatus.PAUSED);
								}
								else if (audioCacheService != null)
								{
									showStatus(audioCacheService.getStatus(getCurrentFile()));
								}
							}
							else if (audioCacheService != null)
							{
								showStatus(audioCacheService.getStatus(getCurrentFile()));
							}
							updateCacheMenuItems();
						}
					}, (5 * DateUtils.SECOND_IN_MILLIS) - 500);

					String msg = context.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast24787_Episode.this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String path= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Unlike the downloader's cancel, this leaves the download bar as it is.
				if ((path != null) && (path.length() > 0) && path.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile()))
				{
					String errorMessage= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String path= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Applies a status change only for the file on screen. valueOf throws on a name
				// that is not a CacheStatus constant.
				if ((path != null) && (path.length() > 0) && path.equals(getCurrentFile()))
				{
					String statusName= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusName != null)
					{
						CacheItem.CacheStatus status= CacheItem.CacheStatus.valueOf(statusName);
						showStatus(status);
						updateCacheMenuItems();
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
			// Uses the play mode read from preferences in onStart and logs a "Play" event on every
			// tap.
			playTrack(playerType);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24787");
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Pauses only if the service is on this episode; otherwise the tap does nothing.
			pausePlayback();
		}
	}
}
