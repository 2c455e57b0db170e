/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services. onStart loads the playlist, shows a track, binds the audio service and the
 * cache service, and registers three local broadcast receivers. onStop saves the cache, unbinds
 * the services and unregisters the receivers, so each start and stop pair is balanced. User
 * actions from the buttons, the context menu and the options menu reach the services by direct
 * calls while they are bound, or by intents when they are not. The services answer with broadcasts
 * that update the seek bar, status text, buttons and menu items. Every handler checks the shared
 * state first: the shown track index, the playlist and the two service references.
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

public class Podcast24803_Episode extends AndromoActivity {
	/**
	 * Intent actions sent to the audio service and the cache service. The audio actions go to
	 * AudioService and the cache actions go to AudioCacheService. Only the service addressed by
	 * the explicit component receives them.
	 */
	private static final String ACTION_START = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START";
	private static final String ACTION_PLAY = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY";
	private static final String ACTION_PAUSE = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE";
	private static final String ACTION_STOP = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP";
	private static final String ACTION_CACHE_START = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the services' intents and broadcasts. The screen's own launch intent
	 * is read with the plain key "TRACK_INDEX" instead, so the two track index keys must not be
	 * confused.
	 */
	private static final String EXTRA_TRACK_INDEX = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO";
	private static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION";
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS";
	private static final String EXTRA_PROGRESS_BYTES = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES";

	/**
	 * Broadcast actions from the audio service. All five are added to the filter that onStart
	 * registers for AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR";

	/**
	 * Broadcast actions from the cache service. The filter built in onStart contains DOWNLOADED,
	 * STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED and ERROR.
	 */
	private static final String CACHE_BROADCAST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED";
	private static final String CACHE_BROADCAST_DOWNLOADING = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING";
	private static final String CACHE_BROADCAST_DOWNLOADED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_BROADCAST_ALREADY_IN_CACHE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String CACHE_BROADCAST_DELETED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED";
	private static final String CACHE_BROADCAST_CANCELLED = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED";
	private static final String CACHE_BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR";
	private static final String CACHE_BROADCAST_STATUS_CHANGE = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Broadcast actions from the file downloader, which FileDownloaderReceiver handles. Each
	 * payload names its file with EXTRA_FROM_URI.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR";

	/**
	 * Player type tag written to the audio service and its intents. Broadcasts and playlists
	 * carrying any other type are not treated as this screen's playback.
	 */
	private static final int PLAYER_TYPE_STREAM = 2;

	// Context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Distinct ids let one switch in onContextItemSelected route every context menu choice.
	 */
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Static, so every instance of this screen shares one ad gate.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Static switch checked before download entries are shown in either menu. When it is false,
	 * the options menu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = true;

	private ServiceConnection audioServiceConnection, cacheServiceConnection;
	private BlinkTimer blinkTimer;
	private boolean blinkOn;
	/**
	 * Bound flags become true only when a connection callback runs. The matching requested flags
	 * stop onStart from issuing a second bind while the first is still pending. onStop clears
	 * both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	/**
	 * Index of this podcast screen among the app's activities; it is used only in the analytics
	 * event name. It is looked up in onCreate while it is still -1.
	 */
	int episodeId = -1;
	/**
	 * Index of the track shown on screen, or -1 before any track is shown. It can differ from the
	 * index the audio service is playing, and most checks compare the two.
	 */
	private int currentTrack = -1;
	private boolean showShare = true;

	/**
	 * Replaced from preferences on every onStart. It decides whether a download-only item streams
	 * or is downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;

	private int headerColor;
	/**
	 * Default tint until applyColors resolves a color from the toolbar theme or receives one from
	 * the caller.
	 */
	private int textColor = 0xDFFFFFFF;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private Runnable seekBarUpdater;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	/**
	 * Created on the main thread. Runnables posted to it, such as the delayed status restore after
	 * a delete, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The constructor only builds listeners, connections and runnables. No view exists yet, so
	 * each of them looks views up or checks them for null when it runs.
	 */
	public Podcast24803_Episode() {
		super();
		this.playClickListener = new PlayClickListener();
		this.pauseClickListener = new PauseClickListener();

		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference to the service. If that reference yields null,
				// the method returns early and the connection is not marked as bound.
				Podcast24803_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				if (Podcast24803_Episode.this.audioService == null) {
					return;
				}

				Podcast24803_Episode.this.audioBound = true;

				// Refreshes the bar now because the service's position and duration are only
				// readable once it is bound.
				Podcast24803_Episode.this.updateSeekBar();

				// With a playlist of our own, adopt the service's playlist if it is the same one, otherwise hand
				// ours to the service unless it is busy with another one.
				if (Podcast24803_Episode.this.playlist != null) {
					Playlist currentPlaylist = Podcast24803_Episode.this.audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (Podcast24803_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
							Podcast24803_Episode.this.playlist = currentPlaylist;
						} else if (currentPlaylist.playbackState != PlaybackState.Preparing
								&& currentPlaylist.playbackState != PlaybackState.Playing
								&& currentPlaylist.playbackState != PlaybackState.Paused) {
							Podcast24803_Episode.this.audioService.setPlaylist(Podcast24803_Episode.this.playlist);
							Podcast24803_Episode.this.audioService.playerType = PLAYER_TYPE_STREAM;
						}
					} else {
						Podcast24803_Episode.this.audioService.setPlaylist(Podcast24803_Episode.this.playlist);
						Podcast24803_Episode.this.audioService.playerType = PLAYER_TYPE_STREAM;
					}

					// The set of options menu items depends on the service, so the menu is
					// rebuilt.
					Podcast24803_Episode.this.supportInvalidateOptionsMenu();
					if (Podcast24803_Episode.this.audioService != null) {
						// If the service is paused on the track shown here, the time label stops
						// blinking.
						if (Podcast24803_Episode.this.playlist.getCurrentIndex() == Podcast24803_Episode.this.currentTrack
								&& Podcast24803_Episode.this.audioService.state == PlaybackState.Paused) {
							AudioItem audioItem = Podcast24803_Episode.this.playlist.getCurrentItem();
							if (audioItem != null
									&& audioItem.isSameAs(Podcast24803_Episode.this.audioService.getCurrentItem())) {
								Podcast24803_Episode.this.stopBlink();
							}
						}
					}
				} else {
					// Without a playlist of our own, the service's playlist is adopted only when
					// it is non-empty, of the stream type and owned by this screen. Ownership
					// means its activity class name equals ours, or our class name contains its
					// owner name. The adopted playlist's current track is then shown.
					Playlist currentPlaylist =
							Podcast24803_Episode.this.audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() <= 0
							|| Podcast24803_Episode.this.audioService.getPlayerType() != PLAYER_TYPE_STREAM) {
						return;
					}
					String className = Podcast24803_Episode.this.getClass().getName();
					if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
						Podcast24803_Episode.this.playlist = currentPlaylist;
						showTrack(Podcast24803_Episode.this.playlist.getCurrentIndex());
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// onStop clears these fields as well. This callback covers the service dying while
				// it is still bound.
				Podcast24803_Episode.this.audioBound = false;
				Podcast24803_Episode.this.audioService = null;
			}
		};

		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Podcast24803_Episode.this.audioCacheService =
						(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				// The bound flag is set even when the reference yields no service. Only the block
				// below depends on the service itself.
				Podcast24803_Episode.this.cacheBound = true;
				if (Podcast24803_Episode.this.audioCacheService != null) {
					// Selects the shared cache file and then merges this podcast's own cache file
					// into it. onStart repeats the same pair when the connection is already up.
					Podcast24803_Episode.this.audioCacheService.selectCache("audio_cache.dat");
					Podcast24803_Episode.this.audioCacheService
							.loadAndMerge("Podcast24803_cache.dat");

					if (Podcast24803_Episode.this.playlist != null) {
						AudioItem current =
								Podcast24803_Episode.this.playlist.getItem(Podcast24803_Episode.this.currentTrack);
						if (current != null) {
							refreshCacheStatus(current.uri);
							// The stored progress is restored only when the service is not playing
							// this track. When it is, the live position comes from the service
							// through updateSeekBar instead.
							if (Podcast24803_Episode.this.audioService == null
									|| !(
									Podcast24803_Episode.this.playlist.isSamePlaylist(Podcast24803_Episode.this.audioService.getPlaylist())
											&& Podcast24803_Episode.this.audioService.trackIndex == Podcast24803_Episode.this.currentTrack)) {
								refreshProgress(current.uri);
							}
						}
						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Podcast24803_Episode.this.cacheBound = false;
				Podcast24803_Episode.this.audioCacheService = null;
			}
		};

		// Each tick shows or hides the elapsed time label according to blinkOn and then flips the
		// flag. Example: blinkOn starts false, so the first tick hides the label and the second
		// shows it again.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Podcast24803_Episode.this.timeCurrent != null) {
					Podcast24803_Episode.this.timeCurrent
							.setVisibility(Podcast24803_Episode.this.blinkOn ? View.VISIBLE
									: View.INVISIBLE);
					Podcast24803_Episode.this.blinkOn = !Podcast24803_Episode.this.blinkOn;
				}
			}
		});

		// Moves the bar once per second while the service plays the track shown here. When the
		// service is paused or stopped, the runnable stops posting itself; updateSeekBar starts it
		// again on the next play.
		this.seekBarUpdater = new Runnable() {
			@Override
			public void run() {
				if (Podcast24803_Episode.this.seekBar != null
						&& Podcast24803_Episode.this.audioService != null
						&& (Podcast24803_Episode.this.audioService.isPlaying()
						|| Podcast24803_Episode.this.audioService.isPaused())) {
					boolean isPlaylistActive =
							(Podcast24803_Episode.this.playlist != null && Podcast24803_Episode.this.playlist
									.isSamePlaylist(Podcast24803_Episode.this.audioService.getPlaylist()));
					boolean isCurrentTrack = (isPlaylistActive
							&& Podcast24803_Episode.this.audioService.trackIndex == Podcast24803_Episode.this.currentTrack);
					if (isCurrentTrack) {
						int currentSeekPosition =
								Podcast24803_Episode.this.audioService.getPosition();
						// A position of zero or less resets the bar and the label to 0:00 instead
						// of formatting the value.
						if (currentSeekPosition > 0) {
							Podcast24803_Episode.this.seekBar.setProgress(currentSeekPosition);
							setCurrentTime(TimeFormatter.format(currentSeekPosition));
						} else {
							Podcast24803_Episode.this.seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (Podcast24803_Episode.this.audioService.isPlaying()) {
						Podcast24803_Episode.this.seekBar.postDelayed(this, 1000);
					}
				}
			}
		};
	}

	/**
	 * A toolbarTheme of -1 means the text color is taken from the theme's toolbar_theme attribute;
	 * any other value is used directly as the color. When the attribute resolves to 0, the
	 * previous textColor stays. The play and pause icons are tinted with SRC_IN, so only their
	 * shapes take the color.
	 */
	private void applyColors(int toolbarTheme) {
		if (toolbarTheme == -1) {
			int styleResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
			}
		} else {
			textColor = toolbarTheme;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(textColor);
		}

		TextView trackText =
				(TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText =
				(TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * Adds an entry only when its id is absent. Several branches of onCreateContextMenu can ask
	 * for the same entry, and this keeps it from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTitleResId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTitleResId);
		}
	}

	@Override
	protected final void applyThemeColors(int primaryColor, int toolbarTheme) {
		if (primaryColor != -1) {
			this.headerColor = primaryColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.headerColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.headerColor);
			}
		}

		applyColors(toolbarTheme);
	}

	@Override
	protected final boolean isHomeActivity() {
		// Tells the base activity to treat this screen as a home activity.
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24803_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The decision is delegated to the shared gate with the placement name "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Prefers the cache's status for the file and falls back to defaultStatus when the cache
	 * reports NONE or the service is not bound. Example: a downloaded file that starts playing
	 * shows DOWNLOADED, while a streamed one shows PLAYING.
	 */
	private CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
		CacheStatus status = audioCacheService != null
				? audioCacheService.getStatus(file) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * startService keeps the audio service running after this screen unbinds, so playback
	 * continues in the background. A new bind is requested only when none is active. When the
	 * service is already bound, onServiceConnected will not run again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns early without changing currentTrack when there is no playlist or the index has no
	 * item. This covers -1 and out-of-range values.
	 */
	private void showTrack(int track) {
		if (playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(track);
		if (audioItem == null) {
			return;
		}

		this.currentTrack = track;
		String trackTitle = audioItem.title;
		String trackDescription = audioItem.description;
		String publishedInfo = "";
		// The date becomes a relative span at minute resolution with abbreviated months, such as a
		// span in minutes or days. When parsing fails, the raw date text is shown unchanged.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date published = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (published != null) {
				CharSequence relativeTime = DateUtils
						.getRelativeTimeSpanString(
								published.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
				publishedInfo = relativeTime.toString();
			} else {
				publishedInfo = audioItem.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(trackTitle);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);

		if (this.currentTrack != -1 && this.playlist != null) {
			// The label is one-based. Example: index 0 in a playlist of 12 passes 1 and 12 to the
			// x_of_y string.
			String trackInfo =
					getString(R.string.x_of_y, this.currentTrack + 1,
							this.playlist.size());
			if (trackText != null) {
				trackText.setText(trackInfo);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView publishedText = (TextView) findViewById(R.id.date_text);
		if (publishedInfo != null && publishedInfo.length() > 0) {
			if (publishedText != null) {
				publishedText.setText(publishedInfo);
				publishedText.setVisibility(View.VISIBLE);
			}
		} else {
			if (publishedText != null) {
				publishedText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description text, while an empty one is
			// shown as it is.
			descriptionText.setText(
					trackDescription == null ? getString(R.string.no_description)
							: trackDescription);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String trackArtist = "";
		if (trackArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// The download progress bar is hidden unless this file is currently downloading. This
		// stops the bar of a previous track from staying on screen.
		refreshCacheStatus(audioItem.uri);
		CacheStatus status = getStatus(audioItem.uri);
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The item's duration is in seconds, while the bar works in milliseconds. Example: 90
		// seconds gives a maximum of 90000. The maximum is set before refreshProgress because a
		// progress bar clamps progress to its maximum, and a smaller old maximum would cut the
		// restored position.
		if (audioItem.duration > 0) {
			String durationText =
					TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTime(durationText);
			if (getSeekBar() != null) {
				getSeekBar().setMax(audioItem.duration * 1000);
			}
		}
		refreshProgress(audioItem.uri);

		// The go-to item, the download items and the buttons all depend on which track is shown,
		// so they are refreshed after every change of track.
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", trackTitle);
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text, such as a download error or a buffering notice, in place of a status label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The bar is looked up again on every call because onStop clears the reference. With a
	 * prepared service on the shown track, the maximum and position come from the service.
	 * Otherwise the position stored in the cache is shown, and 0 is used when neither service nor
	 * item is available.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistActive =
					(playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()));
			boolean isCurrentTrack = (isPlaylistActive && this.audioService.trackIndex == this.currentTrack);
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentSeekPosition = this.audioService.getPosition();
				if (currentSeekPosition > 0) {
					seekBar.setProgress(currentSeekPosition);
					setCurrentTime(TimeFormatter.format(currentSeekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = this.audioService.getDuration();
				String durationLabel =
						duration > 0 ? TimeFormatter.format(duration) : "0:00";
				setTotalTime(durationLabel);
				if (this.audioService.isPlaying()) {
					// Starts the once-per-second updater. It keeps posting itself only while the
					// service is playing.
					this.seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem current = this.playlist != null ? this.playlist
						.getItem(this.currentTrack) : null;
				if (audioCacheService != null && current != null) {
					int currentSeekPosition = audioCacheService.getProgress(current.uri);
					if (currentSeekPosition > 0) {
						this.seekBar.setProgress(currentSeekPosition);
						setCurrentTime(TimeFormatter.format(currentSeekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			final SeekBar.OnSeekBarChangeListener seekBarChangeListener =
					new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekbar, int progress,
													  boolean fromUser) {
							// Only drags by the user act. A drag seeks the service only when it is
							// on the shown track, but the position is always stored in the cache.
							// The next play of this track starts from that stored position.
							if (fromUser && audioService != null) {
								boolean isPlaylistActive =
										(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
								boolean isCurrentTrack = (isPlaylistActive && audioService.trackIndex == currentTrack);
								if (isCurrentTrack) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
								if (audioCacheService != null) {
									audioCacheService.setProgress(getCurrentFile(), progress);
								}
							}
						}

						public void onStartTrackingTouch(SeekBar slider) {
						}

						public void onStopTrackingTouch(SeekBar slider) {
						}
					};
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			// The pause button shows only when the service is playing the track shown here.
			setButtonVisibility(audioService.isPlaying() && isCurrentTrack);
		}
	}

	@Override
	public void onBackPressed() {
		// finish runs before the default back handling, so the activity closes even if the base
		// class handles back differently.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
			// Builds a pending play intent for the shown track and downloads the file with
			// autoplay. It calls the service directly when bound, or sends an ACTION_DOWNLOAD
			// intent otherwise. Only this path, when the item exists, and the stream and play
			// cases break out of the switch to the analytics event. Every other case returns
			// first.
			case CONTEXT_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(currentTrack);
					if (itemToPlay != null) {
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent =
								Podcast24803.buildPlayPendingIntent(this, playlist,
										currentTrack, itemToPlay.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true,
									autoplayIntent);
						} else {
							Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			case CONTEXT_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					intent.putExtra(EXTRA_AUTOPLAY, false);
					startService(intent);
				}
				return true;
			}
			case CONTEXT_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case CONTEXT_STREAM:
				startPlayback(PlayMode.STREAM);
				break;
			case CONTEXT_PLAY:
				startPlayback(playMode);
				break;
			case CONTEXT_PAUSE: {
				// The pause is ignored unless the service is on the shown track of the same
				// playlist.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case CONTEXT_STOP: {
				if (isPlaylistActive()) {
					Intent intent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item. The bar moves only if the service is on the shown track.
			case CONTEXT_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case CONTEXT_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFile());
				} else {
					Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24803");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and listeners are set up here, but the playlist and the services are attached in
		// onStart. This is why a restored track is shown now only when a playlist already exists.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24803_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of taking the stub's id. If nothing is inflated, the stub is hidden.
			stub.setInflatedId(-1);
			final View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(playClickListener);
			// Long presses on the play button, the pause button and the buttons area all open the
			// same context menu.
			registerForContextMenu(this.playButton);
		}

		this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		this.buttonsView = findViewById(R.id.buttons);
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		if (this.episodeId == -1) {
			this.episodeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803");
		}

		if (savedInstanceState != null) {
			// The saved index is kept even without a playlist, so onStart can show it once the
			// playlist is loaded.
			this.currentTrack = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.currentTrack != -1) {
				showTrack(this.currentTrack);
			}
		}

		if (this.playlist != null && this.currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// The launch intent uses the plain "TRACK_INDEX" key. An index of -1 or one
				// outside the playlist leaves the screen without a track.
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast24803_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo options) {
		super.onCreateContextMenu(menu, v, options);

		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Only the header is set until both the cache service and a playlist exist.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(currentTrack);
		// A downloadable item with no local copy offers download, cancel and stream choices. Any
		// other item offers play. A stream choice is offered only when the file is not already
		// streaming, downloading, downloaded, playing or paused.
		if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile())) {
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			CacheStatus status = getStatus(getCurrentFile());
			boolean canStream =
					status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;

			if (canStream) {
				addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
			}

			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
			}
		} else {
			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
			}
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered whenever the bar shows a position, whether that position comes from
		// the service or was stored in the cache.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.hasLocalFile(getCurrentFile())) {
			addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Menu items are kept in fields so that updateMenuItems and onPrepareOptionsMenu can show
		// or hide them later without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped before teardown so that its runnable stops toggling the time
		// label of a destroyed screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// The new intent replaces the old one, so a later onStart that reads getIntent sees the
		// new track index.
		setIntent(intent);
		Playlist currentPlaylist = Podcast24803_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
			this.playlist = currentPlaylist;
		}

		// Missing or -1 indexes keep the track already shown.
		int track = intent.getIntExtra("TRACK_INDEX", -1);
		if (track != -1) {
			showTrack(track);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.rewind: {
				if (isPlaylistActive()) {
					// Same steps as the context menu rewind. The progress cleared belongs to the
					// playlist's current item, which can differ from the track shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent(ACTION_STOP, null, getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index. A toast tells the user when the
					// playlist has no current track or there is no playlist at all.
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share: {
				// Builds the shared text as the title, then an optional parenthesis holding
				// artist, album and date joined by commas, then the URI. Example: title T, artist
				// Ar and a parsable date give "T (Ar, date) uri". With a playlist, the activity
				// title is replaced by this message, which stays empty when no item is at
				// currentTrack.
				AudioItem audioItem;
				String message = "";
				String activityName = getTitle().toString();
				if (playlist != null) {
					audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						String track = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							track = track + " (";
							if (hasArtist) {
								track = track + artist;
								if (hasAlbum) {
									track = track + ", " + album;
								}
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										track = track + ", " + DateUtils
												.formatDateTime(this, d.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								track = track + album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										track = track + ", " + DateUtils
												.formatDateTime(this, d.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									track = track + DateUtils
											.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							track = track + ")";
						}
						track = track + " ";
						track = track + audioItem.uri;
						message = track;
					}
					activityName = message;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, activityName));
				startActivity(intent);
				return true;
			}
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
					startService(downloadIntent);
				}
				return true;
			// Cancelling needs the bound cache service and sends no fallback intent.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFile());
				} else {
					intent = new Intent(ACTION_DELETE, null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the go-to-current-track item only while another track of this playlist is the current one
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int pageToShow = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isAudioServicePlaylist && pageToShow != -1
						&& pageToShow != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download and cancel require a downloadable item with no local copy. Cancel also covers a
		// queued file. Delete requires a local copy. All three are hidden when downloads are
		// disabled or the cache or playlist is missing.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isDownloadable = audioItem != null && audioItem.isDownloadable()
					&& !audioCacheService.hasLocalFile(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable()
						&& audioCacheService.hasLocalFile(getCurrentFile()));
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);
		// The shown track index is saved under the key "Track", which onCreate reads back. -1 is
		// saved when no track is shown.
		outState.putInt("Track", this.currentTrack);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the playlist manager when this screen has none yet. An existing
		// shown track takes priority over the index in the launch intent.
		if (this.playlist == null) {
			this.playlist = Podcast24803_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			int showTrack =
					this.currentTrack != -1 ? this.currentTrack : -1;
			if (showTrack != -1) {
				showTrack(showTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					showTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (showTrack != -1) {
						showTrack(showTrack);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound here without being started, so it lives only as long as some
		// binding exists. It keeps running on its own only after startAndBind sends it a start
		// intent.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			final Intent intent = new Intent(ACTION_START, null,
					getApplicationContext(), AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. When it is already
		// bound, the two cache files are selected and merged again. This picks up changes made
		// while the screen was stopped.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent audioCacheIntent = new Intent(
					ACTION_CACHE_START, null,
					getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			bindService(audioCacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24803_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so registrations never pile up over several starts.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(BROADCAST_STATE_CHANGED);
			broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
			broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
			broadcastFilter.addAction(BROADCAST_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			broadcastFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			broadcastFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			broadcastFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver,
						broadcastFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(CACHE_BROADCAST_DOWNLOADED);
			broadcastFilter
					.addAction(CACHE_BROADCAST_STATUS_CHANGE);
			broadcastFilter
					.addAction(CACHE_BROADCAST_ALREADY_IN_CACHE);
			broadcastFilter.addAction(CACHE_BROADCAST_DELETED);
			broadcastFilter.addAction(CACHE_BROADCAST_CANCELLED);
			broadcastFilter.addAction(CACHE_BROADCAST_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
						broadcastFilter);
			}
		}

		// Without a bound service this only finds the bar. The connection callbacks refresh it
		// once the services arrive.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before the cache service reference is cleared below, so progress and
		// statuses from this session are kept.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);

		if (this.audioBound) {
			unbindService(this.audioServiceConnection);
			this.audioBound = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Both lazily found views are cleared, so the next start looks them up again.
		this.statusText = null;
		this.seekBar = null;
	}

	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Returns the shown item's URI, which serves as the cache key. When no item is shown, it
	 * returns an empty string.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			final AudioItem current = this.playlist
					.getItem(this.currentTrack);
			if (current != null) {
				return current.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String file) {
		// Requires a non-empty name, so an empty file in a broadcast never matches the empty
		// result of getCurrentFile when no track is shown.
		return (file != null) && (file.length() > 0) && file.equals(getCurrentFile());
	}

	private boolean isDownloading(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		return this.audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Allows a download for every status except queued, downloading, downloaded and playing, and
	 * returns false when the cache service is unbound. Example: a CANCELLED or ERROR file can be
	 * downloaded again.
	 */
	private boolean canDownload(String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(file);
		return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}

	private CacheStatus getStatus(String file) {
		return this.audioCacheService != null ? this.audioCacheService
				.getStatus(file) : CacheStatus.NONE;
	}

	private void refreshCacheStatus(String file) {
		if (this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}

	/**
	 * Only a positive stored progress moves the bar. Zero resets it to the start.
	 */
	private void refreshProgress(String file) {
		// Does nothing when the cache service is unbound.
		if (this.audioCacheService != null) {
			int seekPosition =
					this.audioCacheService.getProgress(file);
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					this.seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this
					.findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The shared buttons area switches its click listener along with the icons, so a tap anywhere
	 * on it pauses while playing and plays otherwise.
	 */
	private void setButtonVisibility(boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			this.blinkTimer.stop();
		}
	}

	private void startBlink() {
		// Blinking starts only after the time label has been found by setCurrentTime, and the
		// label is made visible when it starts.
		if (this.blinkTimer != null && this.timeCurrent != null) {
			this.blinkTimer.start();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike onPrepareOptionsMenu, this offers cancel only while the file is downloading. The menu
	 * is rebuilt only when some visibility actually changes, so frequent progress broadcasts do
	 * not rebuild it on every call.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		} else {
			String file = getCurrentFile();
			AudioItem current = playlist.getItem(currentTrack);
			boolean isDownloadable = current != null && current.isDownloadable()
					&& !audioCacheService.hasLocalFile(file);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = isDownloadable && canDownload(file);
				if (visible != show) {
					downloadItem.setVisible(show);
					invalidateMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = isDownloadable && isDownloading(file);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidateMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = current != null && current.isDownloadable()
						&& audioCacheService.hasLocalFile(getCurrentFile());
				if (visible != show) {
					deleteItem.setVisible(show);
					invalidateMenu = true;
				}
			}
		}

		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Supplies the start position for play requests. It is 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the shown track with the playlist's current index. isPlayingCurrentTrack compares
	 * it with the index the service reports instead.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == currentTrack;
	}

	/**
	 * Does nothing unless the shown index is valid. First it hands the playlist to the service
	 * with autoplay. Local, asset and live items are played directly. A downloadable item plays
	 * its local copy if there is one, streams it in STREAM mode, and otherwise is downloaded and
	 * played afterwards. Items that are none of these are ignored.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(true);
			}
			AudioItem itemToPlay = playlist.getItem(currentTrack);
			if (itemToPlay != null) {
				if (itemToPlay.isLocalFile() || itemToPlay.isAsset() || itemToPlay.isLiveStream()) {
					Intent playIntent = new Intent(ACTION_PLAY, null, getApplicationContext(),
							AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
					// The bar's position is sent as the seek target and stored in the cache, so a
					// resumed play starts where the bar stands.
					int seekToPosition = getSeekPosition();
					playIntent.putExtra(EXTRA_SEEK_TO, seekToPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(itemToPlay.uri, seekToPosition);
					}
					setStatusText(CacheStatus.PLAYING);
					startAndBind(playIntent);
				} else if (!itemToPlay.isLiveStream() && itemToPlay.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasLocalFile(itemToPlay.uri)) {
							Intent playIntent = new Intent(ACTION_PLAY, null, getApplicationContext(),
									AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
							int seekToPosition = getSeekPosition();
							playIntent.putExtra(EXTRA_SEEK_TO, seekToPosition);
							audioCacheService.setProgress(itemToPlay.uri, seekToPosition);
							// The status reads STREAMING only when the service is already
							// streaming this same file. Otherwise it reads PLAYING.
							CacheStatus cacheStatus =
									(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
											|| !audioService.isStreaming())
											? CacheStatus.PLAYING
											: CacheStatus.STREAMING;
							setStatusText(cacheStatus);
							startAndBind(playIntent);
						} else if (mode == PlayMode.STREAM) {
							Intent playIntent = new Intent(ACTION_PLAY, null, getApplicationContext(),
									AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
							int seekToPosition = getSeekPosition();
							playIntent.putExtra(EXTRA_SEEK_TO, seekToPosition);
							audioCacheService.setProgress(itemToPlay.uri, seekToPosition);
							// The reverse of the local case: the status reads PLAYING only when
							// the service already plays this file from a local copy. Otherwise it
							// reads STREAMING.
							CacheStatus cacheStatus =
									(audioService == null || !isCurrentFile(audioService.getCurrentItem().uri)
											|| !audioService.isPlayingLocalFile())
											? CacheStatus.STREAMING
											: CacheStatus.PLAYING;
							setStatusText(cacheStatus);
							startAndBind(playIntent);
						} else {
							if (canDownload(itemToPlay.uri)) {
								String localFile = itemToPlay.uri;
								// The URI is handed to the cache service as the download key. The
								// bar's position is stored first, so the playback that follows the
								// download can start there.
								if (localFile != null && localFile.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService
												.setProgress(itemToPlay.uri, getSeekPosition());
										boolean wantToPlayAfterDownload = true;
										if (!audioCacheService.startDownload(
												localFile, wantToPlayAfterDownload)) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG)
													.show();
										}
									} else {
										Toast.makeText(this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// A downloadable item cannot be played without the cache service, so a
						// toast tells the user instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pausePlayback() {
		if (this.audioService != null && this.playlist != null) {
			boolean isPlaylistActive =
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			boolean isCurrentTrack = (isPlaylistActive && this.audioService.trackIndex == this.currentTrack);
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					// The file's cache status is set to PAUSED before the service is asked to
					// pause, so the cache status changes at once.
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				final Intent intent = new Intent(ACTION_PAUSE, null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Called from showTrack to match the buttons, blinking and status to the service's current
	 * state. It mirrors the state handling in AudioServiceReceiver and returns early when the
	 * service is unbound.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		boolean playing = audioService.isPlaying();
		setButtonVisibility(playing);
		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
			setStatusText(status);
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			CacheStatus status = CacheStatus.PAUSED;
			setStatusText(status);
		} else if (state == PlaybackState.Preparing) {
			this.startBlink();
			AudioItem itemToPlay = playlist != null ? playlist.getItem(currentTrack) : null;
			if (itemToPlay != null) {
				if (itemToPlay.isDownloadable() && (audioCacheService == null
						|| !audioCacheService.hasLocalFile(itemToPlay.uri))) {
					// The buffering text is shown only for a downloadable item that has no local
					// copy, or when the cache service is unbound.
					setStatusMessage(this.getString(R.string.buffering));
				}
			}
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
			setStatusText(status);
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) {
		if (this.timeCurrent == null) {
			this.timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrent != null) {
			this.timeCurrent.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.timeTotal == null) {
			this.timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (this.timeTotal != null) {
			this.timeTotal.setText(time);
		}
	}

	/**
	 * The menu is rebuilt only when the go-to item's visibility changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean isShown = gotoTrackItem.isVisible();
			boolean showMenuItem = audioService != null && currentTrack != -1
					&& isPlaylistActive() && !isCurrentTrack();
			if (isShown != showMenuItem) {
				gotoTrackItem.setVisible(showMenuItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Receives cache service broadcasts and acts only on those about the file of the shown track.
	 * Each branch updates the status line and the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (CACHE_BROADCAST_LOADED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast24803_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if (CACHE_BROADCAST_DOWNLOADING.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_DOWNLOADED.equals(action)
					|| CACHE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					// A finished download, or a file already cached, hides the bar and marks the
					// file DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// The service's live position is stored with the DOWNLOADED status. -1
						// marks a service not on this track, and then only the status is set.
						int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (seekPosition != -1) {
							audioCacheService
									.setProgressWithStatus(file, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(file, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if (CACHE_BROADCAST_DELETED.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays for 4500 ms. After that, the status falls back
						// to playing or paused from the service, or to the cache status when the
						// service is idle or unbound.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast24803_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if (CACHE_BROADCAST_CANCELLED.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_ERROR.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					String errorMessage = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_STATUS_CHANGE.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILE);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					String statusDescriptor = intent.getStringExtra(EXTRA_STATUS);
					if (statusDescriptor != null) {
						// valueOf needs the exact name of an enum constant and throws an
						// IllegalArgumentException for any other text.
						CacheStatus status =
								CacheStatus.valueOf(statusDescriptor);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives audio service broadcasts. State changes refresh the controls only for the stream
	 * player type and only when the playlist's current index is the shown track and the sent item
	 * matches it. Every other state change resets the bar, shows the play button and starts
	 * blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String audioStateName = intent.getStringExtra(EXTRA_STATE);
				int playerType =
						intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
				if (playerType == PLAYER_TYPE_STREAM
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == currentTrack
						&& item
						.isSameAs(playlist.getCurrentItem())) {
					PlaybackState audioState = PlaybackState
							.valueOf(audioStateName);
					setButtonVisibility(audioState == PlaybackState.Playing);
					if (audioState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						CacheStatus status =
								resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
						updateGotoItem();
					} else if (audioState == PlaybackState.Paused) {
						stopBlink();
						CacheStatus status =
								CacheStatus.PAUSED;
						setStatusText(status);
					} else if (audioState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem itemToPlay =
									playlist.getItem(currentTrack);
							if (itemToPlay != null) {
								if (itemToPlay.isDownloadable() && (audioCacheService == null
										|| !audioCacheService.hasLocalFile(itemToPlay.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					} else if (audioState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					}
				} else {
					resetSeekBar();
					setButtonVisibility(false);
					startBlink();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates for the shown file move the bar and are also stored in the
				// cache, so the stored resume point follows the live position.
				String file = intent.getStringExtra(EXTRA_FILE);
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// The now-playing text is not shown on this screen.
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Follows the service to a new track only while it plays our playlist, and ignores
				// a repeat of the track already shown.
				int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				if (track != currentTrack && isPlaylistActive()) {
					showTrack(track);
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				// Errors change the status line only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays the shown track in the mode read from preferences and logs a play event.
			startPlayback(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24803");
		}
	}


	/**
	 * Receives progress, cancel and error broadcasts from the file downloader for the shown file.
	 * Each one updates the status line, hides or moves the download bar and refreshes the menu
	 * items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					long progressBytes = intent.getLongExtra(
							EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES,
							0);
					// A known total drives the progress bar, which is hidden once progress reaches
					// the maximum. An unknown total, sent as 0 or missing, shows only the
					// downloaded byte count.
					if (totalBytes > 0) {
						String message = TimeFormatter.formatProgress(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						// Both values are converted to progress units before they reach the bar,
						// so the maximum is not taken from the raw byte counts.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ?
									View.VISIBLE : View.GONE);
						}
					} else {
						String message = TimeFormatter.formatProgress(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}

					updateMenuItems();
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FROM_URI);
				boolean isSameFile = (file != null && file.length() > 0 && file
						.equals(getCurrentFile()));
				if (isSameFile) {
					String errorMessage = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					// On an error, the download bar is hidden as well. The error text comes from
					// the broadcast when one is sent, and the generic ERROR label is shown
					// otherwise.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
