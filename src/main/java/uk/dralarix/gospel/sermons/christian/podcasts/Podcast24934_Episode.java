/*
 * Shows one podcast episode of a shared playlist and lets the user play, pause, stop, rewind,
 * seek, share, download or delete it. In onStart the activity binds to AudioService for playback
 * and to AudioCacheService for downloaded copies, statuses and saved positions, and registers
 * three local broadcast receivers; onStop undoes all of it. The shown episode is trackIndex within
 * playlist, and most helpers compare that pair with the service's playlist and trackIndex to
 * decide whether the player is on this episode. loadTrack fills the views for an index, while
 * syncWithService, refreshProgressUi and the receivers keep the buttons, seek bar, time labels,
 * status line and menu items in step with both services.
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

public class Podcast24934_Episode extends AndromoActivity {
	/**
	 * Starts at -1 and is set once in onCreate from AppUtils.getActivityIndex; loadTrack passes it
	 * to AppUtils.getActivityName to label the Show Track analytics event.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown episode in playlist, -1 until loadTrack accepts an index that resolves to
	 * an item. It survives recreation through the "Track" entry of the saved state, and is
	 * compared with AudioService.trackIndex to tell whether the player is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of configuring it.
	 */
	private boolean showShareOption = true;
	/**
	 * Mode used by the play button and the Play context item; onStart replaces it with
	 * PodcastPreferences.getPlayMode each time. playEpisode streams an uncached remote track only
	 * for STREAM and otherwise tries to download it.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Playlist the episode belongs to, taken from Podcast24934_PlaylistManager in onStart or
	 * onNewIntent, or from the service when it connects. It stays null until then, so almost every
	 * helper tests it before use.
	 */
	private Playlist playlist;
	/**
	 * Bound playback service, null before the connection completes, after a disconnect and after
	 * onStop; each use checks it first, directly or through isPlaylistActive or isActiveTrack.
	 */
	private AudioService audioService;
	/**
	 * True only while audioConnection holds a live service; startAudioService uses it to choose
	 * between binding and simply refreshing the progress views.
	 */
	private boolean serviceConnected;
	private final Handler handler = new Handler();
	private int accentColor = -536870913;
	/**
	 * In-process broadcast manager; the three receivers are registered with it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, so the null
	 * checks in onStart and onStop register and unregister each one at most once per start.
	 */
	private Podcast24934_Episode.AudioServiceReceiver audioServiceReceiver;
	private Podcast24934_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast24934_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set when a bind to AudioService is issued and cleared in onStop, so a repeated onStart does
	 * not issue a second bind while the first connection is still pending.
	 */
	private boolean audioBindRequested;
	/**
	 * Single listener instances; updatePlayPauseButtons swaps them onto the buttons container so a
	 * tap there plays or pauses according to the current state.
	 */
	private Podcast24934_Episode.PlayClickListener playClickListener = new Podcast24934_Episode.PlayClickListener();
	private Podcast24934_Episode.PauseClickListener pauseClickListener = new Podcast24934_Episode.PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Receives the bound AudioService and reconciles the playlist held here with the one the
	 * service holds, so both sides point at the same list before any play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through serviceRef; when that yields null the
			// method returns with serviceConnected still false, and a later startAudioService will
			// bind again.
			AudioService result = (AudioService)((ServiceBinder)service).serviceRef.get();
			Podcast24934_Episode.this.audioService = result;
			if (Podcast24934_Episode.this.audioService == null) {
				return;
			} else {
				Podcast24934_Episode.this.serviceConnected = true;
				// Refreshes the seek bar before the playlists are reconciled, so it reflects
				// whatever the service is doing at connect time.
				Podcast24934_Episode.this.refreshProgressUi();
				// With a playlist of its own, the activity adopts the service's instance when both
				// describe the same list, so shared state such as the current index is read from
				// one object.
				if (Podcast24934_Episode.this.playlist != null) {
					Playlist svcPlaylist = Podcast24934_Episode.this.audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						if (Podcast24934_Episode.this.playlist.isSamePlaylist(svcPlaylist)) {
							Podcast24934_Episode.this.playlist = svcPlaylist;
						} else if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing && svcPlaylist.playbackState != AudioService.PlaybackState.Playing && svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
							Podcast24934_Episode.this.audioService.setPlaylist(Podcast24934_Episode.this.playlist);
							// Player type 2 is also the value the state-change receiver and the
							// no-playlist branch below require before treating the service as this
							// screen's player.
							Podcast24934_Episode.this.audioService.playerType = 2;
						}
					} else {
						Podcast24934_Episode.this.audioService.setPlaylist(Podcast24934_Episode.this.playlist);
						Podcast24934_Episode.this.audioService.playerType = 2;
					}

					// The options menu is rebuilt so the go-to-current-track item can reflect the
					// newly shared playlist.
					Podcast24934_Episode.this.supportInvalidateOptionsMenu();
					// If the player is paused on exactly this episode, the elapsed time starts
					// blinking at once instead of waiting for the next state broadcast.
					if (Podcast24934_Episode.this.audioService != null && Podcast24934_Episode.this.playlist.getCurrentIndex() == Podcast24934_Episode.this.trackIndex && Podcast24934_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = Podcast24934_Episode.this.playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(Podcast24934_Episode.this.audioService.getCurrentItem())) {
							Podcast24934_Episode.this.startTitleBlink();
						}
					}
				} else {
					// Without a playlist of its own, the activity takes over the service's list
					// only when it has items, runs with player type 2 and is owned by this class.
					Playlist svcPlaylist = Podcast24934_Episode.this.audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() > 0 && (Podcast24934_Episode.this.audioService.getPlayerType() == 2)) {
						String podcast = Podcast24934_Episode.this.getClass().getName();
						// The owner check passes when this class name contains ownerName; for
						// example an ownerName equal to the class name with the trailing _Episode
						// removed still matches, while any other owner leaves the screen without a
						// track.
						if (!podcast.equals(svcPlaylist.ownerName) && !podcast.contains(svcPlaylist.ownerName)) {
							return;
						}

						Podcast24934_Episode.this.playlist = svcPlaylist;
						// Shows the track the service is currently on.
						Podcast24934_Episode.this.loadTrack(Podcast24934_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears both fields so later checks treat the player as absent until the service connects
		// again.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Podcast24934_Episode.this.serviceConnected = false;
			Podcast24934_Episode.this.audioService = null;
		}
	};
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the bound AudioCacheService, opens the cache files and then updates the status,
	 * saved position and download menu for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			AudioCacheService result = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Podcast24934_Episode.this.audioCacheService = result;
			// The bound flag is set even when serviceRef yields null, so onStop still unbinds;
			// audioCacheService then stays null and each cache lookup takes its null branch.
			Podcast24934_Episode.this.cacheServiceBound = true;
			if (Podcast24934_Episode.this.audioCacheService != null) {
				// The shared cache file is selected before this podcast's own cache file is
				// loaded; onStart repeats the same pair when the service is already bound.
				Podcast24934_Episode.this.audioCacheService.selectCache("audio_cache.dat");
				Podcast24934_Episode.this.audioCacheService.loadCache("Podcast24934_cache.dat");
				if (Podcast24934_Episode.this.playlist != null) {
					AudioItem trackAt = Podcast24934_Episode.this.playlist.getItem(Podcast24934_Episode.this.trackIndex);
					if (trackAt != null) {
						Podcast24934_Episode.this.updateCacheStatus(trackAt.uri);
						boolean isPlaying = false;
						if (Podcast24934_Episode.this.audioService != null && Podcast24934_Episode.this.playlist.isSamePlaylist(Podcast24934_Episode.this.audioService.getPlaylist()) && Podcast24934_Episode.this.audioService.trackIndex == Podcast24934_Episode.this.trackIndex) {
							isPlaying = true;
						}

						// The saved position is shown only when the player is not on this episode;
						// otherwise refreshProgressUi and progressUpdater own the seek bar and the
						// live position would be overwritten with a stale one.
						if (!isPlaying) {
							Podcast24934_Episode.this.updateProgressFromCache(trackAt.uri);
						}
					}

					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Podcast24934_Episode.this.cacheServiceBound = false;
			Podcast24934_Episode.this.audioCacheService = null;
		}
	};
	/**
	 * Static switch checked by onCreateContextMenu and onPrepareOptionsMenu before offering
	 * download items; it is true here and nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;
	private ProgressBar downloadProgress;
	private int controlsBackgroundColor;
	/**
	 * Static gate shared by every instance of this activity; shouldShowAds asks it with the key
	 * "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Phase of the blink; the blink runnable reads it and then flips it.
	 */
	private boolean titleVisible;
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current phase and then flips it, so ticks alternate; because
			// titleVisible starts false, the first tick hides the elapsed time. Ticks do nothing
			// while the time label has not been looked up yet.
			if (Podcast24934_Episode.this.currentTimeText != null) {
				if (Podcast24934_Episode.this.titleVisible) {
					Podcast24934_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
				} else {
					Podcast24934_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
				}

				Podcast24934_Episode.this.titleVisible = !Podcast24934_Episode.this.titleVisible;
			}

		}
	});
	/**
	 * Self-rescheduling task that copies the player position into the seek bar and elapsed-time
	 * label once a second while playback runs.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs only when the seek bar exists and the player is playing or paused; in any other
			// state the loop ends without rescheduling.
			if (Podcast24934_Episode.this.seekBar != null && Podcast24934_Episode.this.audioService != null && (Podcast24934_Episode.this.audioService.isPlaying() || Podcast24934_Episode.this.audioService.isPaused())) {
				boolean isPlaying = false;
				if (Podcast24934_Episode.this.playlist != null && Podcast24934_Episode.this.playlist.isSamePlaylist(Podcast24934_Episode.this.audioService.getPlaylist()) && (Podcast24934_Episode.this.audioService.trackIndex == Podcast24934_Episode.this.trackIndex)) {
					isPlaying = true;
				}

				// The position is shown only when the player is on this playlist and track, so
				// playback of another episode never moves this seek bar; a getPosition of 65000
				// sets progress 65000 and formats the label from the same value.
				if (isPlaying) {
					int progressPos = Podcast24934_Episode.this.audioService.getPosition();
					// A zero or negative position shows 0:00 rather than going through the
					// formatter.
					if (progressPos > 0) {
						Podcast24934_Episode.this.seekBar.setProgress(progressPos);
						Podcast24934_Episode.this.setCurrentTimeText(TimeFormatter.format(progressPos));
					} else {
						Podcast24934_Episode.this.seekBar.setProgress(0);
						Podcast24934_Episode.this.setCurrentTimeText("0:00");
					}
				}

				// Reposts itself after 1000 ms only while playing; a pause lets the loop lapse,
				// and refreshProgressUi starts it again once playback resumes.
				if (Podcast24934_Episode.this.audioService.isPlaying()) {
					Podcast24934_Episode.this.seekBar.postDelayed(Podcast24934_Episode.this.progressUpdater, 1000L);
				}
			}

		}
	};
	/**
	 * Options menu items kept from onCreateOptionsMenu; they are null until the menu is first
	 * created, and every visibility helper checks them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views looked up lazily by the getters and setters below; onStop nulls seekBar and statusText
	 * so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Prefers the cache service's status for uri and falls back when that is NONE or the service
	 * is unbound; for example DOWNLOADED stays DOWNLOADED, while NONE with fallback PLAYING gives
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus svcStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		return svcStatus != CacheItem.CacheStatus.NONE ? svcStatus : fallback;
	}

	/**
	 * An argument of -1 means no explicit colour: the text colour of the toolbar_theme attribute
	 * is used when that attribute resolves, else accentColor keeps its previous value. The
	 * resulting colour then tints the play and pause icons and the five text labels.
	 */
	private void applyAccentColor(int accent) {
		if (accent == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.accentColor = accent;
			}
		} else {
			this.accentColor = accent;
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps each icon's shape and replaces its colours with the accent.
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		TextView status = (TextView)this.findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(this.accentColor);
		}

		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}

		TextView trackText = (TextView)this.findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}

		TextView dateText = (TextView)this.findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	/**
	 * Starts the service with the given command so it keeps running independently of the binding,
	 * then binds if no connection exists yet; with a live connection only the progress views are
	 * refreshed.
	 */
	private void startAudioService(Intent audioIntent) {
		this.startService(audioIntent);
		if (!this.serviceConnected) {
			this.audioBindRequested = true;
			this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.refreshProgressUi();
		}
	}

	/**
	 * Adds an item only when none with that id exists, so each action id appears once in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its own label from
	 * getLabel. The view is looked up on first use.
	 */
	private void setStatusFromCache(CacheItem.CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED) {
				this.statusText.setText("");
			} else if (status == CacheItem.CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}

	}

	/**
	 * Starts playback of the shown episode or, for an uncached remote track outside streaming
	 * mode, a download. Local files and assets play directly; remote tracks need the cache
	 * service, play from a cached copy when one exists, and otherwise stream or download depending
	 * on mode.
	 */
	private void playEpisode(PlayMode mode) {
		String uri;
		Intent playIntent;
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			// The service receives this playlist first so the TRACK_INDEX extra of the play intent
			// indexes into the same list.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
			}

			AudioItem trackAt = this.playlist.getItem(this.trackIndex);
			if (trackAt == null) {
				return;
			}

			if (trackAt.isLocalFile() || trackAt.isAsset()) {
				playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				// The start point is the seek bar position, which may hold a saved position from
				// the cache, so playback resumes where the listener left off; the same value is
				// written back to the cache.
				int localPos = this.getSeekPosition();
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", localPos);
				if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(trackAt.uri, localPos);
				}

				this.setStatusFromCache(CacheItem.CacheStatus.PLAYING);
				this.startAudioService(playIntent);
				return;
			}

			// Remote tracks that are not live streams go through the cache.
			if (!trackAt.isLiveStream() && trackAt.isRemote()) {
				// Without the cache service no remote playback or download is attempted and a
				// toast explains why.
				if (this.audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				if (this.audioCacheService.isCached(trackAt.uri)) {
					playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int cachedPos = this.getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", cachedPos);
					this.audioCacheService.setProgress(trackAt.uri, cachedPos);
					CacheItem.CacheStatus cachedStatus = CacheItem.CacheStatus.PLAYING;
					// The status reads STREAMING rather than PLAYING when the service is already
					// streaming this same file.
					if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
						cachedStatus = CacheItem.CacheStatus.STREAMING;
					}

					this.setStatusFromCache(cachedStatus);
					this.startAudioService(playIntent);
					return;
				}

				// Streams when the mode is STREAM and no cached copy exists.
				if (mode == PlayMode.STREAM) {
					playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPos = this.getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
					this.audioCacheService.setProgress(trackAt.uri, seekPos);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
					// The label switches to PLAYING if the service is already playing a local file
					// for this same uri.
					if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
						status = CacheItem.CacheStatus.PLAYING;
					}

					this.setStatusFromCache(status);
					this.startAudioService(playIntent);
					return;
				}

				// Any other mode downloads instead, but only when the status allows a new download
				// and external storage is available; the seek position is stored first so later
				// playback can resume there.
				if (this.canDownload(trackAt.uri)) {
					uri = trackAt.uri;
					if (uri != null && uri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							this.audioCacheService.setProgress(trackAt.uri, this.getSeekPosition());
							// startDownload reports failure with false, which the user sees as a
							// toast.
							if (!this.audioCacheService.startDownload(uri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}

					return;
				}
			}
		}

	}

	/**
	 * Shows exactly one of play and pause and points the buttons container at the matching
	 * listener; for example true shows pause and makes a tap on the container pause playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * A new download is allowed unless the uri is already queued, downloading, downloaded or
	 * playing; NONE, STOPPED, ERROR and any other status allow it. Without the cache service
	 * nothing is allowed.
	 */
	private boolean canDownload(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
			return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		}
	}

	/**
	 * Fills every view for the track at index and makes it the shown episode; an index that
	 * resolves to no item leaves both the views and trackIndex unchanged.
	 */
	private void loadTrack(int index) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parseable date is shown relative to now at minute resolution with abbreviated
				// units and months; a date DateParser cannot read is shown as given, and a missing
				// one hides the date line.
				if (item.date != null && item.date.length() > 0) {
					Date dateValue = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (dateValue != null) {
						date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleText = (TextView)this.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)this.findViewById(R.id.track_text);
				String shownText;
				if (this.trackIndex != -1 && this.playlist != null) {
					// Positions are shown one-based; for example trackIndex 2 in a playlist of 10
					// formats x_of_y with 3 and 10.
					shownText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (trackText != null) {
						trackText.setText(shownText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)this.findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string; an empty one is shown as
					// is.
					shownText = description == null ? this.getString(R.string.no_description) : description;
					descriptionText.setText(shownText);
				}

				TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.findViewById(R.id.artist_text);
				// The artist block is shown only when hasArtist is true; otherwise its heading,
				// divider and text are all hidden.
				boolean hasArtist = "".length() > 0;
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText("");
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

				// The status line comes from the cache; the download bar is hidden unless this uri
				// is currently downloading, so it does not linger from a previous track.
				this.updateCacheStatus(item.uri);
				CacheItem.CacheStatus cacheStatus = this.getCacheStatus(item.uri);
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// The duration is formatted with formatSeconds and multiplied by 1000 for the seek
				// bar maximum, matching the positions the player reports; for example 1800 gives a
				// maximum of 1800000. A duration of 0 leaves the previous maximum in place.
				if (item.duration > 0) {
					this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}

				// The saved cache position is shown first; syncWithService then overrides it from
				// the player when the player is playing this episode.
				this.updateProgressFromCache(item.uri);

				this.updateGotoCurrentTrackItem();
				this.updateDownloadMenuItems();
				this.syncWithService();
				// Logs a Show Track event labelled with the activity name and the episode title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.sourceId) + ")", "Show Track", title);
			}
		}

	}

	/**
	 * Only the DOWNLOADING status counts; a queued download does not.
	 */
	private boolean isDownloading(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
			return status == CacheItem.CacheStatus.DOWNLOADING;
		}
	}

	/**
	 * Counts both queued and running downloads, which is what offering a cancel item needs.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheStatus status = this.audioCacheService.getStatus(uri);
			return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
	}

	/**
	 * Null and empty uris never match, so the empty string that getCurrentFileUri returns without
	 * a track never counts as the current file.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFileUri());
	}

	/**
	 * Without the cache service every uri reads as NONE.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri) {
		return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
	}

	private void setStatusText(String text) {
		if (this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(text);
		}

	}

	/**
	 * Leaves the status line untouched while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri) {
		if (this.audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
			this.setStatusFromCache(cacheStatus);
		}

	}

	/**
	 * Shows the saved position when it is positive and the seek bar exists, otherwise resets to
	 * zero; without the cache service nothing changes.
	 */
	private void updateProgressFromCache(String uri) {
		if (this.audioCacheService != null) {
			int cachedPosition = this.audioCacheService.getProgress(uri);
			if (cachedPosition > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(cachedPosition);
				this.setCurrentTimeText(TimeFormatter.format(cachedPosition));
			} else {
				this.resetProgress();
			}
		}

	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}

	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}

	}

	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * True when the service is working on the same playlist as this screen, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * True only when the service has this playlist and is on the shown track; this is the test for
	 * controls that act on the player.
	 */
	private boolean isActiveTrack() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
	}

	/**
	 * Acts only when the player is on this episode; the cache status is set to PAUSED before the
	 * PAUSE command so the status line and download checks see it at once.
	 */
	private void pausePlayback() {
		if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}

			this.startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}

	}

	/**
	 * Reads the seek bar, or 0 when it is missing; the value is in the same units as player
	 * positions.
	 */
	private int getSeekPosition() {
		return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
	}

	/**
	 * Returns the uri of the shown track, or an empty string when no playlist or track is loaded;
	 * callers compare it with broadcast extras.
	 */
	private String getCurrentFileUri() {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}

	}

	/**
	 * The go-to-current-track item is offered when the service plays this playlist but the
	 * playlist's current index differs from the shown track; the menu is invalidated only when
	 * visibility actually flips.
	 */
	private void updateGotoCurrentTrackItem() {
		if (this.gotoCurrentTrackItem != null) {
			boolean visible = this.gotoCurrentTrackItem.isVisible();
			boolean shouldShow = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
			if (visible != shouldShow) {
				this.gotoCurrentTrackItem.setVisible(shouldShow);
				this.supportInvalidateOptionsMenu();
			}
		}

	}

	/**
	 * Recomputes download, cancel and delete visibility for the shown track and invalidates the
	 * menu once if any item changed. Without the cache service or a playlist all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String currentFileUri = this.getCurrentFileUri();
			AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
			// Remote here means remote and not yet cached; for example an uncached remote track
			// with status NONE shows download and hides cancel and delete, while a cached one
			// shows only delete.
			boolean isRemote = currentTrack != null && currentTrack.isRemote() && !this.audioCacheService.isCached(currentFileUri);
			boolean visible;
			if (this.downloadItem != null) {
				visible = this.downloadItem.isVisible();
				boolean shouldShow = isRemote && this.canDownload(currentFileUri);
				if (visible != shouldShow) {
					this.downloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				visible = this.cancelDownloadItem.isVisible();
				boolean shouldShow = isRemote && this.isDownloading(currentFileUri);
				if (visible != shouldShow) {
					this.cancelDownloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}

			if (this.deleteItem != null) {
				visible = this.deleteItem.isVisible();
				boolean shouldShow = currentTrack != null && currentTrack.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri());
				if (visible != shouldShow) {
					this.deleteItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged) {
			this.supportInvalidateOptionsMenu();
		}

	}

	/**
	 * Mirrors the current player state into the buttons, status line, progress and blink; it does
	 * nothing while the service is unbound.
	 */
	private void syncWithService() {
		if (this.audioService != null) {
			this.updatePlayPauseButtons(this.audioService.isPlaying());
			AudioService.PlaybackState state = this.audioService.getState();
			CacheItem.CacheStatus status;
			if (state == AudioService.PlaybackState.Playing) {
				this.refreshProgressUi();
				this.stopTitleBlink();
				// While playing, the cache status wins over PLAYING when it has one, so a track
				// that is still downloading or streaming keeps that label.
				status = this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
				this.setStatusFromCache(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				this.startTitleBlink();
				status = CacheItem.CacheStatus.PAUSED;
				this.setStatusFromCache(status);
			} else if (state == AudioService.PlaybackState.Stopped) {
				this.resetProgress();
				this.stopTitleBlink();
				CacheItem.CacheStatus cacheStatus = this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
				this.setStatusFromCache(cacheStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				this.stopTitleBlink();
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(this.trackIndex);
					// Buffering is shown only for remote tracks without a cached copy, since a
					// cached copy plays from local storage.
					if (track != null && track.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(track.uri))) {
						this.setStatusText(this.getString(R.string.buffering));
					}

					return;
				}
			}

		}
	}

	/**
	 * Zeroes the seek bar and elapsed time; the seek bar is looked up if it has not been yet.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up afresh on every call, fills it from the player when the player is
	 * prepared on this episode and from the saved cache position otherwise, installs the seek
	 * listener and updates the play and pause buttons.
	 */
	private void refreshProgressUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			boolean isThisTrack = false;
			if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
				isThisTrack = true;
			}

			if (this.audioService.isPrepared() && isThisTrack) {
				// The maximum comes from the player's duration, replacing the value loadTrack
				// derived from the item.
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int duration = this.audioService.getDuration();
				// A zero or negative duration shows 0:00.
				this.setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				if (this.audioService.isPlaying()) {
					// Starts the once-a-second progress loop while playing.
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.trackIndex);
				}

				// Not on this episode: the saved position is shown instead, or zero when nothing
				// is saved or the cache is unavailable.
				if (this.audioCacheService != null && item != null) {
					int cachedPosition = this.audioCacheService.getProgress(item.uri);
					if (cachedPosition > 0) {
						this.seekBar.setProgress(cachedPosition);
						this.setCurrentTimeText(TimeFormatter.format(cachedPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Reacts to user drags only, so progress set by code never feeds back into seekTo.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Podcast24934_Episode.this.audioService != null) {
						boolean isThis = false;
						if (Podcast24934_Episode.this.playlist != null && Podcast24934_Episode.this.playlist.isSamePlaylist(Podcast24934_Episode.this.audioService.getPlaylist()) && Podcast24934_Episode.this.audioService.trackIndex == Podcast24934_Episode.this.trackIndex) {
							isThis = true;
						}

						// The player seeks only when it is on this episode, but the label and
						// saved position update in every case; a drag on a track that is not
						// playing therefore sets where the next play starts, through
						// getSeekPosition.
						if (isThis) {
							Podcast24934_Episode.this.audioService.seekTo(progress);
						}

						Podcast24934_Episode.this.setCurrentTimeText(TimeFormatter.format(progress));
						if (Podcast24934_Episode.this.audioCacheService != null) {
							Podcast24934_Episode.this.audioCacheService.setProgress(Podcast24934_Episode.this.getCurrentFileUri(), progress);
						}
					}

				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is offered only when the player is playing this episode.
			boolean showPause = this.audioService.isPlaying() && isThisTrack;
			this.updatePlayPauseButtons(showPause);
		}
	}

	/**
	 * Starts the blink; the runnable itself does nothing until the time label has been looked up.
	 */
	private void startTitleBlink() {
		if (this.titleBlinker != null) {
			this.titleBlinker.start();
		}

	}

	/**
	 * Stops the blink and forces the label visible so a tick that hid it does not leave it hidden;
	 * skipped until the time label exists.
	 */
	private void stopTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeText != null) {
			this.titleBlinker.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * A background of -1 leaves the controls and header as they are; the foreground is passed to
	 * applyAccentColor, where -1 means resolve the colour from the theme.
	 */
	@Override
	protected final void applyThemeColors(int toolbarBg, int toolbarFg) {
		if (toolbarBg != -1) {
			this.controlsBackgroundColor = toolbarBg;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsBackgroundColor);
			}

			LinearLayout header = (LinearLayout)this.findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		this.applyAccentColor(toolbarFg);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Podcast24934_activity_title);
	}

	/**
	 * Ads are shown only when the shared gate allows them for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * After the base loading, a banner is loaded into the content ad layout, as onCreate also
	 * does.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Finishes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context menu built in onCreateContextMenu, whose items use ids 11 to 19. Ids 14
	 * and 15, and id 11 once a track is found, leave the switch and log a Play event; every other
	 * handled id returns at once, and unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent downloadIntent;
		switch(item.getItemId()) {
		case 11:
			if (this.playlist != null) {
				AudioItem trackAt = this.playlist.getItem(this.trackIndex);
				if (trackAt != null) {
					// Each download-and-play request gets a fresh request code so its pending
					// intent, which later starts playback of this track, stays distinct from
					// earlier ones.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast24934.buildPlayPendingIntent(this, this.playlist, this.trackIndex, trackAt.title, requestCode);
					if (this.audioCacheService != null) {
						this.audioCacheService.startDownloadWithAutoplay(this.getCurrentFileUri(), false, true, pendingIntent);
					} else {
						// With the cache service unbound, the same request is sent as a DOWNLOAD
						// command carrying the uri, the autoplay flag and the pending intent.
						downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
						this.startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		case 12:
			if (this.audioCacheService != null) {
				this.audioCacheService.startDownload(this.getCurrentFileUri(), false);
			} else {
				downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				this.startService(downloadIntent);
			}
			return true;
		case 13:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this.getCurrentFileUri());
			}
			return true;
		case 14:
			// Streams whatever the preferred mode is.
			this.playEpisode(PlayMode.STREAM);
			break;
		case 15:
			// Plays in the preferred mode, which for an uncached remote track in a non-stream mode
			// starts a download.
			this.playEpisode(this.playerType);
			break;
		case 16:
			if (this.isActiveTrack()) {
				this.pausePlayback();
			}
			return true;
		case 17:
			if (this.isPlaylistActive()) {
				downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				this.startService(downloadIntent);
			}
			return true;
		case 18:
			// Rewinds the player and clears the saved position of the playlist's current item; the
			// seek bar resets only when the player is on the shown episode.
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem cacheTrack = this.playlist.getCurrentItem();
					if (cacheTrack != null) {
						this.audioCacheService.setProgress(cacheTrack.uri, 0);
					}
				}

				if (this.getSeekBar() != null && this.isActiveTrack()) {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteItem(this.getCurrentFileUri());
			} else {
				downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
				this.startService(downloadIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24934");
		return true;
	}

	/**
	 * Inflates the episode controls into their stub, wires the play and pause buttons to their
	 * listeners and the context menu, restores trackIndex and applies the theme accent. Playback
	 * services are not touched here; onStart binds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Podcast24934_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Both buttons and their container open the context menu on long press as well as acting
		// on tap.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		// The activity index is looked up by the podcast's class name only while sourceId is still
		// -1; it labels analytics events.
		if (this.sourceId == -1) {
			this.sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24934");
		}

		// Restores the index saved in onSaveInstanceState; the track views are filled here only if
		// a playlist is already set, otherwise onStart loads trackIndex once it has fetched the
		// playlist.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast24934_PlaylistManager.getCurrentPlaylist();
				this.loadTrack(intentTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		this.setVolumeControlStream(3);
		// Resolves the accent colour from the toolbar theme and tints the controls.
		this.applyAccentColor(-1);
	}

	/**
	 * Adds actions only when both the cache service and a playlist are present; otherwise the menu
	 * holds just its header. An uncached remote track gets download, cancel, stream, pause and
	 * stop as its state allows; other tracks get play, pause and stop; rewind and delete are added
	 * in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.audioCacheService != null && this.playlist != null) {
				AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
				if (currentTrack != null && currentTrack.isRemote() && !this.audioCacheService.isCached(this.getCurrentFileUri())) {
					if (downloadEnabled && this.canDownload(this.getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String currentUri = this.getCurrentFileUri();
					boolean canStream = false;
					CacheItem.CacheStatus status;
					if (this.audioCacheService != null) {
						status = this.audioCacheService.getStatus(currentUri);
						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
					}

					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (this.isActiveTrack() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (this.audioService == null) {
					if (!this.isActiveTrack() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!this.isActiveTrack() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (this.isActiveTrack() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

				// Rewind appears only when the seek bar shows a position past zero.
				if (this.seekBar != null && this.seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete appears whenever a cached copy exists.
				if (this.audioCacheService.isCached(this.getCurrentFileUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}

			}
		}
	}

	/**
	 * Inflates the options menu and keeps the four items whose visibility is managed later; with
	 * sharing enabled the share item gets a show-as-action setting and its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (this.showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Ends with the base class's createOptionsMenu, whose result becomes the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops the blink so its runnable does not keep toggling a view of a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		this.titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * A new intent replaces the current one, refreshes the playlist from the manager when it has
	 * one and loads the requested track; a missing TRACK_INDEX (-1) keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist currentPlaylist = Podcast24934_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				this.loadTrack(index);
			}
		}

	}

	/**
	 * Download and delete target the shown track's uri and fall back to service commands when the
	 * cache service is unbound; cancel acts only through a bound cache service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(this.getCurrentFileUri());
			}
			break;
		case R.id.delete:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteItem(this.getCurrentFileUri());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
				this.startService(intent);
			}
			break;
		case R.id.download:
			if (this.audioCacheService != null) {
				this.audioCacheService.startDownload(this.getCurrentFileUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				this.startService(intent);
			}
			break;
		// Jumps to the playlist's current track; a toast reports when the playlist has no current
		// track or there is no playlist.
		case R.id.goto_current_track:
			int messageRes;
			if (this.playlist != null) {
				int currentTrack = this.playlist.getCurrentIndex();
				if (currentTrack != -1) {
					this.loadTrack(currentTrack);
					return true;
				}

				messageRes = R.string.no_current_track;
			} else {
				messageRes = R.string.error_no_playlist;
			}

			Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			this.startActivity(intent);
			break;
		// As with the context menu rewind, the player and the current item's saved position go to
		// zero, and the seek bar only if the player is on this episode.
		case R.id.rewind:
			if (this.isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem currentTrack = this.playlist.getCurrentItem();
					if (currentTrack != null) {
						this.audioCacheService.setProgress(currentTrack.uri, 0);
					}
				}

				if (this.getSeekBar() != null && this.isActiveTrack()) {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		// Builds the shared text from the title, any artist, album and parseable date, then the
		// uri; for example title T, artist A, no album and a date gives "T (A, date) uri", and a
		// track with none of the three gives "T uri". Without a playlist the activity title is
		// shared; the result is wrapped by the listening_to string.
		case R.id.share:
			String playingText = "";
			String nowPlaying = this.getTitle().toString();
			String trackTitle;
			if (this.playlist != null) {
				AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
				if (currentTrack != null) {
					trackTitle = currentTrack.title;
					String trackArtist = currentTrack.artist;
					String trackAlbum = currentTrack.album;
					String trackDate = currentTrack.date;
					boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
					boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
					boolean hasDate = trackDate != null && trackDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						String details = trackTitle + " (";
						if (hasArtist) {
							details = details + trackArtist;
							if (hasAlbum) {
								details = details + ", " + trackAlbum;
							}

							if (hasDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							details = details + trackAlbum;
							if (hasDate) {
								Date date = DateParser.parse(trackDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(trackDate);
							if (date != null) {
								details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackTitle = details + ")";
					}

					playingText = trackTitle + " " + currentTrack.uri;
				}

				nowPlaying = playingText;
			}

			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			trackTitle = this.getString(R.string.listening_to, nowPlaying);
			intent.putExtra("android.intent.extra.TEXT", trackTitle);
			this.startActivity(intent);
			break;
		// Stops the player only when it is working on this playlist.
		case R.id.stop:
			if (this.isPlaylistActive()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				this.startService(intent);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes item visibility whenever the menu is shown. The go-to item appears when the
	 * service has this playlist, the playlist has a current index and it is not the shown track;
	 * download items follow the rules of updateDownloadMenuItems, except that cancel also covers
	 * queued downloads and all three are hidden when downloads are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoCurrentTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int playIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible(isPlaying && playIndex != -1 && playIndex != this.trackIndex);
			} else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
			String currentFileUri = this.getCurrentFileUri();
			AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
			boolean isRemote = currentTrack != null && currentTrack.isRemote() && !this.audioCacheService.isCached(currentFileUri);
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(isRemote && this.canDownload(currentFileUri));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(isRemote && this.isQueuedOrDownloading(currentFileUri));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri()));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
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

	/**
	 * Saves the shown index under "Track" for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	/**
	 * On each start the playlist and track are loaded, the play mode is read, both services are
	 * bound (the cache service is also started), the three receivers are registered and the
	 * progress views are refreshed. Track loading comes before binding, so the service connections
	 * find a playlist and trackIndex to reconcile with.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (this.playlist == null) {
			this.playlist = Podcast24934_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						this.loadTrack(intentTrackIndex);
					}
				}
			}
		}

		this.playerType = PodcastPreferences.getPlayMode(this);
		Intent serviceIntent;
		// The audio service is only bound here, with a START command; a play request later starts
		// it through startAudioService.
		if (!this.serviceConnected && !this.audioBindRequested) {
			this.audioBindRequested = true;
			serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT; if it is already
		// bound, the cache files are selected and loaded again instead.
		if (!this.cacheServiceBound && !this.cacheServiceBindRequested) {
			this.cacheServiceBindRequested = true;
			serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(serviceIntent);
			this.bindService(serviceIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.audioCacheService != null) {
			this.audioCacheService.selectCache("audio_cache.dat");
			this.audioCacheService.loadCache("Podcast24934_cache.dat");
		}

		if (this.audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track and error.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast24934_Episode.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			// Downloader broadcasts: done, progress, cancelled and error.
			IntentFilter downloadFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new Podcast24934_Episode.FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			// Cache broadcasts: downloaded, status change, already cached, deleted, cancelled and
			// error.
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new Podcast24934_Episode.AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
			}
		}

		// Right after a bind the service has not connected yet, so this only looks up the seek
		// bar; the audio connection calls it again once the service arrives.
		this.refreshProgressUi();
	}

	/**
	 * Requests a cache save while the service reference is still set, then unbinds both services,
	 * clears the request flags so the next onStart binds again, unregisters the receivers and
	 * drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if (this.serviceConnected) {
			this.unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.audioCacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Tap handler for pause; pausePlayback itself ignores taps when the player is not on this
	 * episode.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View v) {
			Podcast24934_Episode.this.pausePlayback();
		}
	}

	/**
	 * Tap handler for play in the preferred mode; it logs a Play event on every tap, including
	 * taps that end up starting a download.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View v) {
			Podcast24934_Episode.this.playEpisode(Podcast24934_Episode.this.playerType);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24934");
		}
	}

	/**
	 * Reacts to cache broadcasts for the shown track's uri and ignores those for other uris, apart
	 * from cache-file loads, which refresh the download menu.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sourceUri;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (sourceUri != null && (sourceUri.equals("audio_cache.dat") || sourceUri.equals("Podcast24934_cache.dat"))) {
					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
					sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
					if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
						Podcast24934_Episode.this.setStatusText(context.getString(R.string.status_deleted));
						if (Podcast24934_Episode.this.handler != null) {
							// After 4.5 seconds the deleted notice gives way to the live state:
							// PLAYING or PAUSED from the player, otherwise the cache status,
							// followed by a menu refresh.
							Podcast24934_Episode.this.handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (Podcast24934_Episode.this.audioService != null) {
										if (Podcast24934_Episode.this.audioService.isPlaying()) {
											Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.PLAYING);
										} else if (Podcast24934_Episode.this.audioService.isPaused()) {
											Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.PAUSED);
										} else if (Podcast24934_Episode.this.audioCacheService != null) {
											Podcast24934_Episode.this.setStatusFromCache(Podcast24934_Episode.this.audioCacheService.getStatus(Podcast24934_Episode.this.getCurrentFileUri()));
										}
									} else if (Podcast24934_Episode.this.audioCacheService != null) {
										Podcast24934_Episode.this.setStatusFromCache(Podcast24934_Episode.this.audioCacheService.getStatus(Podcast24934_Episode.this.getCurrentFileUri()));
									}
									Podcast24934_Episode.this.updateDownloadMenuItems();
								}
							}, 4500L);
						}

						Toast.makeText(Podcast24934_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
					sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
					if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
						Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
						Podcast24934_Episode.this.updateDownloadMenuItems();
					}
				} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
					sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
					if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Podcast24934_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.ERROR);
						}

						Podcast24934_Episode.this.updateDownloadMenuItems();
					}
				} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
					if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
						String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusStr != null) {
							// valueOf throws IllegalArgumentException when the extra names no
							// CacheStatus constant.
							CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(statusStr);
							Podcast24934_Episode.this.setStatusFromCache(newStatus);
							Podcast24934_Episode.this.updateDownloadMenuItems();
						}
					}
				}
			} else {
				// Downloaded and already-cached broadcasts both mark the track DOWNLOADED, hide
				// the download bar and refresh the menu before the cache entry is updated.
				sourceUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
					Podcast24934_Episode.this.hideDownloadProgress();
					Podcast24934_Episode.this.updateDownloadMenuItems();
					Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
					if (Podcast24934_Episode.this.audioCacheService != null && Podcast24934_Episode.this.playlist != null) {
						// The player's position, or -1 when no player is on this track. With -1 only
						// the status is stored and the saved position is kept.
						int currentPosition = isActiveTrack() ? Podcast24934_Episode.this.audioService.getPosition() : -1;
						if (currentPosition != -1) {
							Podcast24934_Episode.this.audioCacheService.setProgressWithStatus(sourceUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							Podcast24934_Episode.this.audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}

		}
	}

	/**
	 * Shows download progress for the shown track in the status line and progress bar, and clears
	 * the bar on cancel or error; broadcasts for other uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
					long bytesReceived = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
					// With a known total, text and bar show received against total, both converted
					// by toProgressUnits; the bar hides once received units reach the total.
					// Without a total only the received amount is shown.
					if (totalBytes > 0L) {
						Podcast24934_Episode.this.setStatusText(TimeFormatter.formatProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressSoFar = TimeFormatter.toProgressUnits(bytesReceived);
						int downloadSize = TimeFormatter.toProgressUnits(totalBytes);
						if (Podcast24934_Episode.this.downloadProgress == null) {
							Podcast24934_Episode.this.downloadProgress = (ProgressBar)Podcast24934_Episode.this.findViewById(R.id.download_progress);
						}

						if (Podcast24934_Episode.this.downloadProgress != null) {
							Podcast24934_Episode.this.downloadProgress.setMax(downloadSize);
							Podcast24934_Episode.this.downloadProgress.setProgress(progressSoFar);
							Podcast24934_Episode.this.downloadProgress.setVisibility(progressSoFar < downloadSize ? View.VISIBLE : View.GONE);
						}
					} else {
						Podcast24934_Episode.this.setStatusText(TimeFormatter.formatProgress(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
					}

					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
					Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
					Podcast24934_Episode.this.hideDownloadProgress();
					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(Podcast24934_Episode.this.getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast24934_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast24934_Episode.this.setStatusFromCache(CacheItem.CacheStatus.ERROR);
					}

					Podcast24934_Episode.this.hideDownloadProgress();
					Podcast24934_Episode.this.updateDownloadMenuItems();
				}
			}

		}
	}

	/**
	 * Mirrors player broadcasts into this screen: state changes for this episode update buttons,
	 * status and blink, positions for the shown file move the seek bar and are saved, and a track
	 * change on this playlist loads the new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;
			CacheItem.CacheStatus status;
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playMode = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// This episode counts only when the player type is 2, the broadcast item matches
				// the playlist's current item and that current index is the shown track.
				boolean isCurrentEpisode = playMode == 2 && Podcast24934_Episode.this.playlist != null && currentItem != null && Podcast24934_Episode.this.playlist.getCurrentIndex() == Podcast24934_Episode.this.trackIndex && currentItem.isSameAs(Podcast24934_Episode.this.playlist.getCurrentItem());
				if (isCurrentEpisode) {
					state = AudioService.PlaybackState.valueOf(statusValue);
					Podcast24934_Episode.this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						Podcast24934_Episode.this.refreshProgressUi();
						Podcast24934_Episode.this.stopTitleBlink();
						status = Podcast24934_Episode.this.resolveCacheStatus(Podcast24934_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
						Podcast24934_Episode.this.setStatusFromCache(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						Podcast24934_Episode.this.startTitleBlink();
						status = CacheItem.CacheStatus.PAUSED;
						Podcast24934_Episode.this.setStatusFromCache(status);
					} else if (state == AudioService.PlaybackState.Stopped) {
						Podcast24934_Episode.this.resetProgress();
						Podcast24934_Episode.this.stopTitleBlink();
						status = Podcast24934_Episode.this.resolveCacheStatus(Podcast24934_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
						Podcast24934_Episode.this.setStatusFromCache(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						Podcast24934_Episode.this.stopTitleBlink();
						if (Podcast24934_Episode.this.playlist != null) {
							AudioItem item = Podcast24934_Episode.this.playlist.getItem(Podcast24934_Episode.this.trackIndex);
							if (item != null && item.isRemote() && (Podcast24934_Episode.this.audioCacheService == null || !Podcast24934_Episode.this.audioCacheService.isCached(item.uri))) {
								Podcast24934_Episode.this.setStatusText(Podcast24934_Episode.this.getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track item is recomputed only on Playing.
					if (AudioService.PlaybackState.valueOf(statusValue) == AudioService.PlaybackState.Playing) {
						Podcast24934_Episode.this.updateGotoCurrentTrackItem();
					}
				} else {
					// A state change for any other episode resets this screen to zero with play
					// shown and no blink.
					Podcast24934_Episode.this.resetProgress();
					Podcast24934_Episode.this.updatePlayPauseButtons(false);
					Podcast24934_Episode.this.stopTitleBlink();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for the shown file update the seek bar and are stored as the resume
				// point; the extra defaults to 0 when absent.
				if (Podcast24934_Episode.this.isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (Podcast24934_Episode.this.getSeekBar() != null) {
						Podcast24934_Episode.this.seekBar.setProgress(position);
						Podcast24934_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
					}

					if (Podcast24934_Episode.this.audioCacheService != null) {
						Podcast24934_Episode.this.audioCacheService.setProgress(fileUri, position);
					}
				}
			} else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
					int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
					// Follows the player to its new track only while it plays this playlist and
					// the index differs.
					if (isPlaylistActive() && newTrackIndex != Podcast24934_Episode.this.trackIndex) {
						Podcast24934_Episode.this.loadTrack(newTrackIndex);
					}
				} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && Podcast24934_Episode.this.audioService != null) {
					status = CacheItem.CacheStatus.ERROR;
					Podcast24934_Episode.this.setStatusFromCache(status);
				}
			}

		}
	}
}
