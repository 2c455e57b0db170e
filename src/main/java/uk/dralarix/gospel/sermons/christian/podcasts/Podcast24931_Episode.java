/*
 * Shows a single podcast episode from a playlist, with play and pause controls, a seek bar, a
 * status line and menu entries for streaming, downloading and deleting. onStart binds an audio
 * playback service and an audio cache service, and registers three local broadcast receivers.
 * onStop unbinds both services, unregisters the receivers and drops the cached view references, so
 * every helper null-checks audioService, audioCacheService, playlist and the views. User actions
 * go to the playback service through playTrack, pausePlayback or STOP/PAUSE intents. The services'
 * STATE_CHANGED, POSITION_CHANGED, download and cache broadcasts return to the receivers, which
 * update the UI and record progress only when the broadcast's file or item matches the episode at
 * trackIndex.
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

public class Podcast24931_Episode extends AndromoActivity {

	/**
	 * Shared by every instance of this screen. When false, the context menu offers no download
	 * entries and onPrepareOptionsMenu hides the download, cancel and delete options items.
	 */
	private static boolean downloadsAllowed = true;

	/**
	 * Shared consent gate that shouldShowAds consults with the key "none" for every instance.
	 */
	private static AndromoActivity.AdGate adConsent = new AndromoActivity.AdGate();

	// Fields
	int sourceId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 before one is chosen. showTrack sets it,
	 * onSaveInstanceState stores it under "Track", and it is compared with audioService.trackIndex
	 * to tell whether the service is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu forces the share item into the action bar with an icon; when
	 * false the item is removed.
	 */
	private boolean showShare = true;
	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart. playTrack uses it
	 * to choose between streaming and downloading a remote episode that is not cached yet.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Handlers
	private final Handler handler = new Handler();

	// Menu item references
	private MenuItem gotoTrackItem;
	/**
	 * The options items below are captured in onCreateOptionsMenu and stay null until the menu has
	 * been created, so updateMenuItems and updateGotoTrackItem check them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Text views
	private TextView statusText;

	// Text views
	private TextView currentTimeText;
	private TextView totalTimeText;

	// Seek bar
	private SeekBar seekBar;

	// Audio service reference
	private Playlist playlist;
	/**
	 * Set only by audioConnection, and cleared by onServiceDisconnected and onStop. Any code path
	 * can therefore see null here between onStop and the next connection.
	 */
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set when bindService is called and cleared in onStop together with audioBound. It stops
	 * onStart from binding a second time while the first connection is still pending.
	 */
	private boolean audioBindPending;
	private AudioServiceReceiver audioReceiver; // Used to receive state change
												// broadcasts
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons. updatePlayPauseButtons swaps its click listener
	 * so a tap on the area pauses while playing and plays otherwise.
	 */
	private View buttonsView;

	// Cache service reference
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cache counterpart of audioBindPending. It stops a second cache bind while one is already in
	 * flight.
	 */
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver; // Used to receive download
														// / cache change
														// broadcasts

	// Header background colour
	private int headerColor;

	// Blinking effect for current time
	private boolean blinkVisible;
	/**
	 * Assigned in the instance initializer below. While the service plays this episode, it reposts
	 * itself on the seek bar every 1000 ms.
	 */
	private Runnable progressUpdater;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// File downloader receiver
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Colour used for the toolbar text and icons until applyToolbarColor replaces it.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	// Check ad consent
	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared consent gate allows them for this activity.
		return Podcast24931_Episode.adConsent.isAllowed(this, "none");
	}

	// Common utility to set and apply toolbar text/icon color
	private void applyToolbarColor(int color) {
		// A colour of -1 means the text colour is taken from the theme that the toolbar_theme
		// attribute names. If that attribute resolves to 0, the previous toolbarColor is kept.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			toolbarColor = color;
		}
		// Each control is tinted only if the layout contains it, because the episode_controls stub
		// may not have been inflated.
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView timeCurrentTextView = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrentTextView != null)
			timeCurrentTextView.setTextColor(toolbarColor);
		TextView statusTextView = (TextView) this.findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarColor);
		TextView timeTotalTextView = (TextView) this.findViewById(R.id.time_total);
		if (timeTotalTextView != null)
			timeTotalTextView.setTextColor(toolbarColor);
		TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(toolbarColor);
		TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(toolbarColor);
	}

	// Apply the header background colour and the text/icon colour
	@Override
	protected final void applyThemeColors(int primary, int text) {
		// A primary colour of -1 leaves both header backgrounds unchanged, but the text colour is
		// still applied below.
		if (primary != -1) {
			headerColor = primary;
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(headerColor);
			}
			ll = (LinearLayout) this.findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(headerColor);
			}
		}
		applyToolbarColor(text);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	// Cache status of the given file, or the fallback when the cache knows none
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
		// NONE from the cache, or no cache service bound, yields the fallback. For example, a
		// cache status of DOWNLOADED is returned as is, while NONE with the fallback PLAYING
		// returns PLAYING.
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		return status != CacheItem.CacheStatus.NONE ? status : fallback;
	}

	// Service connection for the audio service - used to manage playback of the
	// podcast
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. If it yields null the connection is
			// ignored, audioBound stays false and the rest of this setup is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			// Set up the audio service, preferring the current playlist if it
			// matches
			setupSeekBar();
			// Three cases follow. If this screen has its own playlist, it is matched against or
			// handed to the service. If it has none, it may adopt the service's playlist.
			if (playlist != null) {
				// Check the service's current playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is missing or empty is treated as no playlist, so this
				// screen's playlist is installed directly.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// For the same playlist, the service's own object is adopted so that this
					// screen and the service share one current index and playback state.
					if ((playlist.isSamePlaylist(servicePlaylist) == true)) {
						// Same playlist, so use existing playlist to play the
						// additional tracks
						playlist = servicePlaylist;
					} else {
						// Service has a different playlist, so replace it
						// unless it is busy with it
						if (((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
								&& (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))) {
							// The service's playlist is replaced only when it is not Preparing,
							// Playing or Paused. If another playlist is Playing, the service keeps
							// it, isSamePlaylist checks in this class fail, and the controls here
							// stay in their idle state.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// Audio service has no current playlist so help it out
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The goto-current-track item depends on the service, so the options menu is
				// rebuilt once the service is known.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// Check if we are paused on the relevant episode, so that
					// we can start blinking
					if (playlist.getCurrentIndex() == trackIndex) {
						// After a rebind, a service that is paused on this very episode restarts
						// the blinking time display. This needs both the index match and an item
						// match between playlist and service.
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) { // Current item must match
														// the service's item
								if (audioItem.isSameAs(audioService.getCurrentItem()) == true) {
									startBlinking();
								}
							}
						}
					}
				}
			} else {
				// No playlist, so get audio service playlist and try to
				// synchronise
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					// Without its own playlist, this screen adopts the service's playlist only for
					// player type 2 and only when it was created by this class. The class name
					// must equal activityClassName or contain ownerName.
					if (audioService.getPlayerType() == 2) {
						String className = Podcast24931_Episode.this.getClass().getName();
						if ((className.equals(servicePlaylist.activityClassName)) || className.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called when the service connection is lost. Later calls then see a null service and
			// fall back to cached progress and status.
			audioBound = false;
			audioService = null;
		}
	};

	// Start the audio service, binding to it if not yet bound, otherwise
	// refresh the seekbar from the bound service
	private void startAudioService(Intent intent) {
		// startService comes before bindService, so the service stays started when onStop unbinds
		// and playback carries on without this screen.
		startService(intent);
		if (!audioBound) {
			// On a first bind, the seek bar is set up later by onServiceConnected. Once bound, it
			// is refreshed immediately instead.
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	// service connection for the audio cache service - used to track the
	// download and cache status for each podcast
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even if the reference is null. In that case everything after the
			// null check is skipped and audioCacheService stays null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// The shared cache file is selected and then the podcast-specific file is merged
				// into it. onStart repeats the same two calls when the service is already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24931_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						// Stored progress is applied only when the audio service is not on this
						// episode. Otherwise setupSeekBar already shows the live position, and the
						// stored value would overwrite it.
						if (audioService == null || playlist.isSamePlaylist(audioService.getPlaylist()) == false
								|| audioService.trackIndex != trackIndex) {
							refreshProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private static void addMenuItem(ContextMenu menu, int id, int textId) {
		// Checking the id first means repeated calls for the same id leave a single entry. Every
		// item goes into group 0 with order 0.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textId);
		}
	}

	// Helper method to update status text where possible
	private void setStatusText(CacheItem.CacheStatus status) {
		// Looked up lazily because onStop nulls the reference.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// Top level status text view exists, so update to a suitable status
			// value
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	// Helper method to play the specified track, whether previously cached or
	// not
	private void playTrack(PlayMode mode) {
		// Nothing happens without a playlist or with a trackIndex the playlist rejects, including
		// the initial -1.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
				// A bound service first receives this playlist with autoplay on and player type 2.
				// When it is not bound, only the PLAY intent's extras identify the episode.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Check if streaming or local file
				if (item.isLocalFile() || item.isAsset()) {
					// Local file, so just play it from its current location
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", 
							null, this.getApplicationContext(), AudioService.class);
					// The track index and player type 2 are what the STATE_CHANGED receiver later
					// matches against.
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
							2);

					// Autostart
					int seekTo = getSeekPosition();
					// The seek bar position in milliseconds is the start point, so 65000 resumes
					// at 1:05. It is also recorded as the episode's progress so a reopened screen
					// shows the same point.
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}

					// Start audio service
					setStatusText(CacheItem.CacheStatus.PLAYING);
					// Local files and assets play without a cache check, so the status is set to
					// PLAYING before the service is even bound.
					startAudioService(intent);
				} else if (item.isLiveStream()) {
					// No playback action for this item type
				} else if (item.isRemote()) {
					// Remote file, so check if present in cache
					if (audioCacheService != null) {
						// A remote episode already in the cache plays from the cache, whatever the
						// play mode is.
						if (audioCacheService.isCached(item.uri)) {
							// Start playback of cached file, recovering from
							// previous position if appropriate
							Intent intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", 
									null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
									2);

							// Autostart
							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);

							// Start audio service
							CacheItem.CacheStatus status;
							// The status follows the service when it is already on this file:
							// STREAMING if it streams, PLAYING otherwise. Any other file shows
							// PLAYING.
							if ((audioService != null) && 
									(isCurrentTrack(audioService.getCurrentItem().uri))) {
								// Audio service currently playing/streaming the
								// same file so update state
								// accordingly
								if (audioService.isStreaming()) {
									status = CacheItem.CacheStatus.STREAMING;
								} else {
									status = CacheItem.CacheStatus.PLAYING;
								}
							} else {
								status = CacheItem.CacheStatus.PLAYING;
							}
							setStatusText(status);
							startAudioService(intent);
						} else {
							// Track not yet cached so stream and/or start
							// download
							if (mode == PlayMode.STREAM) {
								// Start streaming of remote file, recovering
								// from previous position if appropriate
								Intent intent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", 
										null, this.getApplicationContext(), AudioService.class);
								// Streaming path, taken only for an uncached remote episode when
								// the mode is STREAM.
								intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
										trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
										2);

								// Autostart
								int seekTo = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								// Start audio service
								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
								// The status starts as STREAMING and becomes PLAYING only when the
								// service is already on this file and reports a local file.
								if ((audioService != null)
										&& (isCurrentTrack(audioService.getCurrentItem().uri))) {
									// Audio service currently playing/streaming
									// the same file so update state
									// accordingly
									if (audioService.isPlayingLocalFile()) {
										status = CacheItem.CacheStatus.PLAYING;
									} else {
										status = CacheItem.CacheStatus.STREAMING;
									}
								}
								setStatusText(status);
								startAudioService(intent);
							} else {
								// Start download of file if possible
								if (isDownloadable(item.uri)) {
									// Download path for any mode other than STREAM. It needs an
									// allowed cache status, a non-empty uri and available external
									// storage, and otherwise does nothing or shows a toast.
									final String fromUri = item.uri;
									if (fromUri != null && fromUri.length() > 0) {
										// The current seek position is recorded before the
										// download starts, so playback after the download can
										// resume from the same point.
										if (StorageUtils.isExternalStorageAvailable()) {
											// Record start waypoint
											audioCacheService.setProgress(
													item.uri, getSeekPosition());
												
												// Start download!
												if(audioCacheService.startDownload(fromUri, true) == false) {
													// A false result from startDownload is reported only
													// through this toast. No status text is changed.
													Toast.makeText(this, R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG).show();
												}		
										} else {
											Toast.makeText(this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Without a bound cache service, a remote episode cannot be checked or
						// downloaded, so only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	// Specialized onClickListener to handle start of streaming
	final class PlayClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays with the play mode from the preferences, unlike the context menu's stream
			// entry, which always streams.
			playTrack(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24931");
		}
	}

	/**
	 * A single shared instance, so updatePlayPauseButtons can swap the container listener without
	 * creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	// Specialized onClickListener to handle pausing of streaming
	final class PauseClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Shared in the same way as playClickListener and installed on the pause button and, while
	 * playing, on the container.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Helper method to show either the play or the pause button, and to route
	// clicks on the button area accordingly
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is made visible. Buttons missing from the layout are
		// skipped, but the container listener is still swapped if the container exists.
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

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// Seekbar change listener to update the seek position in the audio service
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Ignore programmatic updates
			if (fromUser) {
				// Only changes made by the user are handled, and only while a service is bound.
				// Calls to setProgress from code report fromUser as false and are ignored.
				if (audioService != null) {
					// Check that this is the correct file for the audio
					// service's current playlist
					boolean isMatchingTrack = false;
					// The service is asked to seek only when it holds this playlist and is on this
					// track. Otherwise the drag just sets where the next play will start.
					if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))) {
						isMatchingTrack = true;
					}

					if (isMatchingTrack == true && (audioService.trackIndex == trackIndex)) {
						audioService.seekTo(progress);
					}
					// The label and the stored progress follow the drag even when the service is
					// on another episode. For example, dragging to 30000 shows 0:30 and records
					// 30000 for the shown file.
					setCurrentTime(TimeFormatter.format(progress));
					if (audioCacheService != null) {
						// Update stored progress
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	// Determine if the specified track is eligible for download
	private boolean isDownloadable(String uri) {
		// Returns false when no cache service is bound. Otherwise, every status except QUEUED,
		// DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable, including NONE, STREAMING
		// and PAUSED.
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
			return ((state != CacheItem.CacheStatus.QUEUED) && (state != CacheItem.CacheStatus.DOWNLOADING)
					&& (state != CacheItem.CacheStatus.DOWNLOADED) && (state != CacheItem.CacheStatus.PLAYING));
		}
	}

	// Helper method to update UI and status variables with details of new track
	private void showTrack(int trackIndex) {
		// When the index yields no item nothing changes, trackIndex included, so a bad index
		// leaves the previous episode on screen.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// The field is assigned first because getCurrentFile, refreshStatus,
				// refreshProgress and the menu helpers all read it.
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";

				String pubDate = item.date;

				if (pubDate != null) {
					if (pubDate.length() > 0) {
						// A date that parses is shown as a relative span against now, with minute
						// resolution and abbreviated units. A date that fails to parse is shown as
						// it is, and an empty or missing date hides the view.
						Date d = DateParser.parse(pubDate);
						Date now = new Date();
						if (d != null) {
							date = DateUtils
									.getRelativeTimeSpanString(
											d.getTime(),
											now.getTime(),
											DateUtils.MINUTE_IN_MILLIS,
											DateUtils.FORMAT_ABBREV_RELATIVE
													| DateUtils.FORMAT_ABBREV_MONTH)
									.toString();
						} else {
							date = pubDate;
						}
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					// The position shown is one-based. Index 0 in a playlist of five passes the
					// arguments 1 and 5 to the x_of_y string.
					String trackDetail = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackDetail);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);

					}
				}

				TextView descView = (TextView) findViewById(R.id.description_text);
				if (descView != null) {
					String notAvailable = getString(R.string.no_description);
					// A null description shows the no_description text. An empty description is
					// shown as empty.
					descView.setText(description == null ? notAvailable
							: description);
				}

				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				// The artist heading, divider and text are shown or hidden together, depending on
				// whether artistName is non-empty.
				if (artistName.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
						}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
						}

					if (artistView != null) {
						artistView.setText(artistName);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
						}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
						}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
						}
				}

				// Ensure status displayed correctly
				refreshStatus(item.uri);

				// The download bar is hidden unless the cache reports DOWNLOADING for this file.
				// The FileDownloaderReceiver then shows it again on progress.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
					}

				// Update duration if present
				if (item.duration > 0) {
					// The item duration is in seconds while the seek bar works in milliseconds. A
					// duration of 90 shows the formatted 90 seconds and sets the maximum to 90000.
					// A duration of zero leaves both unchanged.
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Stored progress is applied first, and syncPlaybackState then overrides it with
				// the service's live values when the service is Playing.
				refreshProgress(item.uri);

				updateGotoTrackItem();
				this.updateMenuItems();

				syncPlaybackState();


				// The event category carries the activity name looked up from sourceId.
				Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(
						this, sourceId) + ")",
						"Show Track", title);
			}

		}

	}

	// Determine if specified file is currently downloading
	private boolean isDownloading(String uri) {
		// Only DOWNLOADING counts here, and no bound cache service counts as false.
		// isQueuedOrDownloading below also accepts QUEUED.
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
		return (state == CacheItem.CacheStatus.DOWNLOADING);
	}

	// Determine if specified file is queued or currently downloading
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
		return ((state == CacheItem.CacheStatus.QUEUED) || (state == CacheItem.CacheStatus.DOWNLOADING));
	}

	// Check if specified file is the file of the currently shown track
	private boolean isCurrentTrack(String uri) {
		// A null or empty uri never matches. This matters because getCurrentFile returns an empty
		// string when nothing is shown.
		if ((uri == null) || (uri.length() <= 0)) {
			return false;
		}
		return uri.equals(getCurrentFile());
	}

	// File downloader receiver is used to handle download progress,
	// cancellation and errors
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action here is ignored unless FROM_URI names the shown episode's file, so
			// downloads of other episodes do not touch this screen.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Handle progress action (update the status text accordingly
				// with progress values where available)
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						long progress = intent.getLongExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows progress out of total and the bar
						// uses both values converted to progress units. The bar stays visible
						// while the converted progress is below the total and is hidden once it
						// reaches it. With an unknown total of 0, only the downloaded amount is
						// shown and the bar is left as it is.
						if (total > 0) {
							setStatusMessage(TimeFormatter
									.formatProgress(context, progress, total,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							int p = TimeFormatter.toProgressUnits(progress);
							int t = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(t);
								downloadProgress.setProgress(p);
								downloadProgress
										.setVisibility(p < t ? View.VISIBLE
												: View.GONE);
							}
						} else {
							// No total means the text shows only the bytes received so far, and
							// the download bar is not touched.
							setStatusMessage(TimeFormatter
									.formatProgress(context, progress, context
											.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				// Handle cancellation action
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				// Handle error
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if ((errorMessage != null)
								&& (errorMessage.length() > 0)) {
							// A non-empty error message from the broadcast is shown in full.
							// Otherwise the generic ERROR status label is used.
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	// Helper methods for handling the playback state, downloads etc

	private CacheItem.CacheStatus getCacheStatus(String uri) {
		// Returns NONE when no cache service is bound, which callers treat the same as an unknown
		// file.
		CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		return state;
	}

	private void setStatusMessage(String statusText) {
		// Shows arbitrary text, unlike setStatusText, which maps a status to a label or a blank.
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

	// Helper method to update the status text view
	private void refreshStatus(String uri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	// Helper method to update the seek bar from cached progress
	private void refreshProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			// Only values above zero are applied. Zero or a negative stored value resets the bar
			// and shows 0:00. Nothing happens when no cache service is bound.
			if (progress > 0) {
				// Update seekbar and labels from cache
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private ProgressBar downloadProgress;

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			// Looked up lazily because the progress bar lives in the inflated episode controls.
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Convenience method to determine if this playlist is the audio service's
	// playlist
	private boolean isPlaylistActive() {
		boolean isActive = false;
		// Compares playlists only, not tracks. The service may be on a different episode of the
		// same playlist.
		if (audioService != null) {
			if (playlist != null) {
				isActive = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isActive;
	}

	// Check if currently selected track is the playlist's current track
	private boolean isAtCurrentTrack() {
		// Compares against the playlist's own current index, not the service's track index.
		if ((playlist != null) && (playlist.getCurrentIndex() == this.trackIndex)) {
			return true;
		}
		return false;
	}

	// Update goto current track menu item
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean showItem = false;
			// Visible only when a service is bound, an episode is shown, the playlist is the
			// service's, and the shown episode is not the playlist's current one. For example,
			// current index 2 and shown index 4 makes it visible.
			if ((audioService != null) && (this.trackIndex != -1)
					&& isPlaylistActive() && !isAtCurrentTrack()) {
				showItem = true;
			}
			// The menu is invalidated only when visibility actually flips, which avoids rebuilding
			// it on every call.
			if (isVisible != showItem) {
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Check if the audio service is on this track
	private boolean isPlayingThisTrack() {
		if ((audioService != null) && (playlist != null)) {
			// Requires both the same playlist and the same track index. It does not check whether
			// the service is actually playing.
			if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex)) {
				return true;
			}
		}
		return false;
	}

	// Helper method to find the Seek Bar
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			// Looked up lazily and cleared in onStop, so callers read seekBar only after this
			// returns non-null.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			// Returns 0 when the layout has no seek bar, so playback then starts from the
			// beginning.
			return seekBar.getProgress();
		}
		return 0;
	}

	private String getCurrentFile() {
		// Returns an empty string when there is no playlist or no item at trackIndex, so uri
		// comparisons against it fail.
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		return url;
	}

	// Pause the track if the audio service is on it
	private void pausePlayback() {
		// Pause currently playing track, saving status to cache
		if (audioService != null) {
			// The pause request is sent only when the service is on this playlist and this track,
			// so a pause here never stops another episode.
			if (playlist != null) {
				// Check that supplied playlist matches the audio
				// service's playlist
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((isPlaylistActive == true) && (audioService.trackIndex == trackIndex)) {
					if (audioCacheService != null) {
						// PAUSED is written to the cache before the PAUSE intent, so the status
						// survives even if this screen stops before the service broadcasts.
						audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
					}
					Intent intent = new Intent(
							"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
							this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
		}
	}

	// Helper method to setup the seekbar and update play button status based on
	// audio service state
	private void setupSeekBar() {
		// Always looked up again, rather than reusing the field, because onStop nulls it. Without
		// a service the method returns early and the buttons are left unchanged.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		// See if audio service notion of current track is same as selected
		// track
		boolean isMatchingTrack = false;

		if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
			isMatchingTrack = true;
		}

		// Live values are used only when the service is prepared and on this playlist and track.
		// Otherwise the stored progress is used.
		if (audioService.isPrepared() && isMatchingTrack == true && (audioService.trackIndex == trackIndex)) {
			// Service playlist matches supplied playlist and indicates same
			// track as the current one
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();

			// With a position of 0 or less the bar is set to 0 and the label stays 0:00. For
			// example, a position of 75000 with a duration of 180000 gives a maximum of 180000 and
			// labels 1:15 and 3:00.
			String label = "0:00";
			if (progress > 0) {
				label = TimeFormatter.format(progress);
				seekBar.setProgress(progress);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(label);
			label = "0:00";
			int duration = audioService.getDuration();
			if (duration > 0) {
				label = TimeFormatter.format(duration);
			}
			setTotalTime(label);

			if (audioService.isPlaying()) {
				// The once-a-second updater is started only while playing. A paused service keeps
				// the values that were just set.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Check cached progress information etc
			String label = "";
			AudioItem track = null;
			if (playlist != null) {
				track = playlist.getItem(trackIndex);
			}

			// The stored-progress path does not change the maximum, so the bar keeps the one
			// showTrack set from the item's duration.
			if ((audioCacheService != null) && (track != null)) {
				int progress = audioCacheService.getProgress(track.uri);
				if (progress > 0) {
					// Update seekbar and labels from cache
					label = TimeFormatter.format(progress);
					seekBar.setProgress(progress);
				} else {
					label = "0:00";
					seekBar.setProgress(0);
				}
				setCurrentTime(label);
			} else {
				// With no cache service or no item, the bar is zeroed but the time label is left
				// as it was.
				seekBar.setProgress(0);
			}
		}
		// Attached after the setProgress calls above. Those report fromUser as false and would be
		// ignored by the listener anyway.
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		// The pause button shows only while the service is playing this exact episode. Any other
		// state shows play.
		updatePlayPauseButtons(audioService.isPlaying() && 
				(isMatchingTrack == true && (audioService.trackIndex == trackIndex)));
	}

	// Helper method to reset the progress bar (eg after completing the audio
	// feed and preparing for a new episode)
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Only the position is reset. The maximum from the episode's duration is kept.
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Progress updater (while audio service playing) used to update the seekbar
	// from what ever time the
	// audio service indicates it is on
	{
		progressUpdater = new Runnable() {

			@Override
			public void run() {
				if (seekBar != null) {
					if ((audioService != null)) {
						// The updater runs only while the service is playing or paused, and only a
						// matching playlist and track moves the bar. It reposts itself only while
						// playing, so after a pause it makes one last update and stops.
						if ((audioService.isPlaying())
								|| (audioService.isPaused())) {
							boolean isMatchingTrack = false;
							if ((playlist != null)
									&& (playlist
											.isSamePlaylist(audioService.getPlaylist()))) {
								isMatchingTrack = true;
							}

							if (isMatchingTrack == true && (audioService.trackIndex == trackIndex)) {
								int position = audioService.getPosition();
								if (position > 0) {
									seekBar.setProgress(position);
									setCurrentTime(TimeFormatter
											.format(position));
								} else {
									seekBar.setProgress(0);
									setCurrentTime("0:00");
								}
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			}
		};
	}

	// Broadcast receiver class for audio service state, position and track
	// changes
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// Handle change of status, linking it to the currently
				// selected podcast
				String value = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
						0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				// State changes are applied only for player type 2, with a playlist, when the
				// shown episode is the playlist's current one and the broadcast item is that same
				// item. Everything else falls through to the reset below.
				if ((playerType == 2) && (playlist != null)) {
					// Compare this playlist to the supplied one, looking for a
					// match
					// so that the button status can be updated accordingly
					if ((item != null) && (playlist.getCurrentIndex() == trackIndex)) {
						// Enum.valueOf throws for a missing or unknown state name, so the
						// broadcast must carry one of the PlaybackState names.
						if (item.isSameAs(playlist.getCurrentItem())) {
							updatePlayPauseButtons(AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing);

							CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
							AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
							if (state == AudioService.PlaybackState.Playing) {
								setupSeekBar();
								stopBlinking();
								// Playing keeps a more specific cache status such as DOWNLOADED or
								// STREAMING if the cache has one, and shows PLAYING only when the
								// cache reports NONE.
								status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
							} else if (state == AudioService.PlaybackState.Paused) {
								startBlinking();
								status = CacheItem.CacheStatus.PAUSED;
							} else if (state == AudioService.PlaybackState.Stopped) {
								resetProgress();
								stopBlinking();
								status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
							} else if (state == AudioService.PlaybackState.Preparing) {
								stopBlinking();
								if (playlist != null) {
									AudioItem currentItem = playlist.getItem(trackIndex);
									if (currentItem != null) {
										if (currentItem.isRemote()) {
											// Remote file, so if not cached,
											// display 'buffering'
											boolean isCached = false;
											if (audioCacheService != null) {
												isCached = audioCacheService.isCached(currentItem.uri);
											}
											if (!isCached) {
												// While preparing, an uncached remote episode shows
												// the buffering text. Local or cached episodes keep
												// whatever text was there.
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
								// Preparing and unknown states return here, so the status text and
								// goto item below are not updated for them.
								return;
							} else {
								return;
							}
							// Set status as appropriate
							setStatusText(status);

							// The goto-current-track item is refreshed only when playback starts.
							if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing) {
								updateGotoTrackItem();
							}
							return;
						}
					}
				}
				// Not the shown track, so wipe any state
				resetProgress();
				// Reached for other player types, a missing playlist, or a broadcast about a
				// different item. The bar resets to 0:00, play is shown and any blinking stops.
				updatePlayPauseButtons(false);
				stopBlinking();

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only to the shown file. An update for another episode is
				// dropped, and its progress is not stored either.
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((isCurrentTrack(uri) == true)) {
					// Handle changes to the position within the currently
					// selected podcast
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
						// The position from the broadcast, in milliseconds, is recorded as the
						// file's progress, so reopening the episode resumes near where it was.
						audioCacheService.setProgress(fromUri, position);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changes need no update here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Handle change of track within current playlist
				int newPosition = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when this playlist is the
				// service's, and only when the index differs from the shown one.
				if (isPlaylistActive() && newPosition != trackIndex) {
					showTrack(newPosition);
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Handle error message from the audio service
				if (audioService != null) {
					// The ERROR label is shown only while a service is bound, and it is shown
					// whatever episode the error concerns.
					setStatusText(CacheItem.CacheStatus.ERROR);
                }
			}
		}
	}

	// Handle download progress, changes to download details etc from the audio
	// cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache loaded
				String filename = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					// Reacts only to the two cache files that this screen selects and merges.
					if (filename.equals("audio_cache.dat")
							|| (filename.equals("Podcast24931_cache.dat"))) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Download started
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only the menu is refreshed here. The status text comes from the cache's
					// STATUS_CHANGE broadcasts.
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// Download/caching complete
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is
						// hidden, the menu is refreshed and DOWNLOADED is shown.
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null) {
							if (playlist != null) {
								// Stores the service's playback position together with DOWNLOADED,
								// so the downloaded copy resumes where streaming got to. -1 marks
								// "no service on this track", and then only the status is written.
								int currentTime = -1;
								if (isPlayingThisTrack()) {
									currentTime = audioService.getPosition();
                                }
								// For example, a service at 42000 on this track stores 42000
								// together with DOWNLOADED. When the service is on another episode
								// only the status is written, and the earlier progress is kept.
								if (currentTime != -1) {
									audioCacheService.setProgressWithStatus(
											fromUri, currentTime,
											CacheItem.CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fromUri,
											CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				// Download and file deleted
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted notice is shown for 4500 ms. After that, the status returns
						// to the service's playing or paused state, or to the cache's status for
						// the shown file.
						String displayText = context
								.getString(R.string.status_deleted);
						setStatusMessage(displayText);
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The delayed task reads the fields when it runs, so it uses
									// whatever service and episode are current 4.5 seconds later.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
									// The menu refresh is delayed with the status, so the delete
									// item disappears only when the notice ends.
									updateMenuItems();
                                }
                            }, 4500L);
                        }

						Toast.makeText(Podcast24931_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
                    }
                }

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						// A cancellation from the cache shows CANCELLED and refreshes the menu.
						// The progress bar is hidden only by the downloader's own cancellation
						// broadcast.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
                    }
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						// A non-empty message is shown in full, and otherwise the ERROR label is
						// used, the same way as in the downloader's error handling.
						if (errorMessage != null && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
                        }
						updateMenuItems();
                    }
                }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent
						.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String statusString = intent
								.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusString != null) {
							// The status string must be a CacheStatus name, because Enum.valueOf
							// throws for any other name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus
									.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	// Update the visibility of the download, cancel download and delete menu
	// items, refreshing the menu when any of them changes
	private void updateMenuItems() {
		// Each item's old and new visibility are compared, and the menu is invalidated once at the
		// end if any of them changed.
		boolean requiresMenuRefresh = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String fromUri = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteFile = false;
			if ((item != null) && (item.isRemote())) {
				isRemoteFile = true;
			}
			// True only for a remote episode that the cache does not hold yet. The download and
			// cancel items need this.
			boolean isAudioCached = isRemoteFile
					&& (!audioCacheService.isCached(fromUri));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				// Download is offered for a remote, uncached file whose status passes
				// isDownloadable, for example NONE or STREAMING.
				boolean isVisible = isAudioCached && isDownloadable(fromUri);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					requiresMenuRefresh = true;
                }
            }
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Cancel here needs DOWNLOADING. onPrepareOptionsMenu also shows it for QUEUED.
				boolean isVisible = isAudioCached && isDownloading(fromUri);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					requiresMenuRefresh = true;
                }
            }
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				// Delete is offered only for a remote episode that the cache holds.
				boolean isVisible = isRemoteFile
						&& audioCacheService.isCached(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					requiresMenuRefresh = true;
				}
			}
		} else {
			// With no cache service or no playlist, all three items are hidden.
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				if (wasVisible) {
					downloadItem.setVisible(false);
					requiresMenuRefresh = true;
				}	
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				if (wasVisible) {
					cancelDownloadItem.setVisible(false);
					requiresMenuRefresh = true;
				}	
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				if (wasVisible) {
					deleteItem.setVisible(false);
					requiresMenuRefresh = true;
				}	
			}

		}

		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, and that method recomputes
		// the same items.
		if (requiresMenuRefresh) {
			supportInvalidateOptionsMenu();
        }
	}

	// Content layout
	@Override
	protected final void setContentLayout() {
		// This layout holds the music_controls stub and the other views that onCreate looks up.
		setContentView(R.layout.audio_episode_main);
	}

	// Content advertising layout
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner into the content ad layout after the base class has loaded its ads.
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected final String getActivityType() {
		// Type label for this screen, the same one used as the category of the play events.
		return "Podcast Episode";
	}
	
	// Activity classes for Settings
	@Override
	public final String[] getActivityClasses() {
		// The settings screen's activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Get the activity title
	@Override
	protected final String getActivityTitle() {
		// Title from this podcast's title string resource, the same one onCreate sets.
		return getString(R.string.Podcast24931_activity_title);
	}

	// Helper method to update buttons, blinking and status text from the audio
	// service's current state
	private void syncPlaybackState() {
		if (audioService != null) {
			// Uses the service's global state without comparing playlist or track, unlike the
			// STATE_CHANGED receiver.
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheStatus status;
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				// The same mapping as the STATE_CHANGED receiver: Playing keeps a specific cache
				// status, Paused blinks, and Stopped resets progress.
				status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
			} else {
				if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						// Remote file, so if not cached, display 'buffering'
						if (item != null && item.isRemote()
								&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
							// Only an uncached remote episode shows buffering. No bound cache
							// service counts as not cached.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			// Reached only for Playing, Paused and Stopped. Preparing and other states returned
			// earlier and leave the text as it was.
			setStatusText(status);
		}
	}

	// Blink the current time while paused
	private void startBlinking() {
		if (blinker != null) {
			// blinker is created with the instance, so this only starts the timer. The runnable
			// toggles the time label.
			blinker.start();
		}
	}

	private void stopBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			// The label is made visible again so a stop in the middle of a blink does not leave
			// the time hidden. When the label was never looked up, the timer keeps running.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeText != null) {
						// Each tick flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps
						// its space, so the layout does not jump.
						currentTimeText
								.setVisibility(blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	// Overriden functions
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24931_activity_title);

		// Inflate audio play banner section
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the inflated controls' own ids, such as play, pause and seekbar, so
			// later lookups find them.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				// Hides the stub when inflation returns no view, so no empty header space is left.
				stub.setVisibility(View.GONE);
			}
		}

		// Connect play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Each control opens the context menu on long press, and onCreateContextMenu builds it
			// from the current state.
			registerForContextMenu(playButton);
		}

		// Connect pause button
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
			// The container gets the context menu as well, so a long press anywhere on the
			// controls offers the same entries.
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1) {
			// The activity index is looked up once and used in showTrack's analytics category.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24931");
		}

		if (savedInstanceState != null) {
			// Resume if app's process was killed
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// Show the track supplied in the intent
			Intent intent = getIntent();
			if (intent != null) {
				// The intent's TRACK_INDEX picks the episode, with -1 when it is absent.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24931_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the hardware buttons to control the music for this episode
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
	  finish();	  
	  super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent is needed because onStart reads TRACK_INDEX through getIntent when no
			// track is set yet.
			setIntent(intent);
			// The manager's current playlist replaces the shown one only when it is non-null.
			Playlist newPlaylist = Podcast24931_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX keeps the episode already shown.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Handle streaming start
		case 14: {
			// The stream entry forces STREAM whatever the play mode preference is.
			playTrack(PlayMode.STREAM);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24931");
			return true;
		}
		// Handle play (cached or not) case
		case 15: {
			// The play entry follows the play mode preference, the same way as the play button.
			playTrack(playMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24931");
			return true;
		}
		// Handle pause case
		case 16: {
			if (isPlayingThisTrack()) {
				// Pauses only when the service is on this episode.
				pausePlayback();
			}
			return true;
		}
		// Handle stop playback case
		case 17: {
			// Stops the service whenever it holds this playlist, even if it is on another episode.
			if (isPlaylistActive()) {
				// Stop playback at the audio service
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		// Handle rewind case
		case 18: {
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which may not be the shown episode. The seek bar is zeroed only when the
			// service is on the shown episode.
			if (isPlaylistActive()) {
				// Wind back to start of playback at the audio service
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							// Zero progress makes refreshProgress and setupSeekBar show 0:00 for
							// this item.
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					boolean isMatchingTrack = false;
					if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))) {
						isMatchingTrack = true;
					}

					// The seek bar resets only when the service is on this playlist and this
					// track, so another episode's rewind does not zero the shown bar.
					if (isMatchingTrack == true
							&& (audioService.trackIndex == trackIndex)) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}
		// Handle download case
		case 12: {
			if (audioCacheService != null) {
				// With no bound cache service, the same request is sent as a DOWNLOAD intent with
				// AUTOPLAY false.
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				// The intent carries the uri, so the cache service can act on it without a
				// binding.
				startService(intent);
			}
			return true;
		}
		// Handle download and autoplay case
		case 11: {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Construct postdownload intent
					PendingIntent completionIntent;
					int requestCode = RequestCodes.next();
					// Each pending intent gets a fresh request code from RequestCodes.
					// PendingIntents that differ only in extras but share a request code would
					// otherwise resolve to one intent.
					completionIntent = Podcast24931.createPlayPendingIntent(
							Podcast24931_Episode.this, playlist, trackIndex,
							currentItem.title, requestCode);

					// Start download, to feed back to this activity
					if (audioCacheService != null) {
						audioCacheService.startDownloadWithAutoplay(
								getCurrentFile(), false, true, completionIntent);
					} else {
						// When the cache is unbound, autoplay and the completion intent travel as
						// extras of the DOWNLOAD intent.
						Intent intent = new Intent(
								"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
								getCurrentFile());
						intent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
								completionIntent);
						startService(intent);
					}

					Analytics.logEvent("Podcast Episode", "Play", "Podcast24931");
					return true;
				}
			}
			// Without a playlist or an item nothing starts, but the click still counts as handled.
			return true;
		}
		// Handle cancel download case
		case 13: {
			if (audioCacheService != null) {
				// Cancel is sent only through a bound cache service. There is no intent fallback
				// as there is for download and delete.
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		// Handle delete case
		case 19: {
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		// The title is always set. The entries below are added only with a bound cache service and
		// a playlist, so otherwise the menu shows just the title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null) {
			if (playlist != null) {
				boolean isRemoteFile = false;
				boolean isAudioCached = false;
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && (item.isRemote())) {
					isRemoteFile = true;
				}
				// True only for a remote file the cache does not hold, which selects the download
				// and stream entries. Cached or local files get the play entries.
				isAudioCached = isRemoteFile
						&& (!audioCacheService.isCached(getCurrentFile()));

				// Add items based on status and cache state of track
				if (isAudioCached) {
					if (downloadsAllowed) {
						// Add download items if download possible
						if (isDownloadable(getCurrentFile())) {
							// Download-and-play and download are offered together, only when
							// downloads are allowed and the status passes isDownloadable.
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered for QUEUED as well as DOWNLOADING.
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
					CacheItem.CacheStatus status = this.getCacheStatus(getCurrentFile());
					// Stream is offered for an uncached file unless it is already streaming,
					// downloading, downloaded, playing or paused. NONE or QUEUED, for example,
					// still show it.
					if ((audioCacheService != null)
							&& ((status != CacheItem.CacheStatus.STREAMING)
									&& (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED)
									&& (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED))) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
					if (isPlayingThisTrack()
							&& (audioService.isPlaying())) {
						// Pause appears only while the service is actually playing this episode.
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
					if (isPlayingThisTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }

				} else {
					// Local or cached file, so add playback items
					if (audioService != null) {
						if (!isPlayingThisTrack()
								|| !audioService.isPlaying()) {
							// Play shows whenever the service is not playing this episode,
							// including when it is paused on it.
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
						if (isPlayingThisTrack()
								&& audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
						if (isPlayingThisTrack()
								&& (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
					} else {
						// With no service, isPlayingThisTrack is false, so the first condition is
						// true and play is added without reaching the service.
						if (!isPlayingThisTrack()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
					}
				}

				// Rewind is offered whenever the seek bar is past zero, even if no service is on
				// this episode.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

				// Always give the user the opportunity to delete downloaded
				// tracks
				if (audioCacheService.isCached(getCurrentFile())) {
					// Delete is offered for any cached file, whether or not it is remote.
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable no longer runs against this screen.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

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
		super.onSaveInstanceState(outState);
		// Only the track index is saved. The playlist is fetched again from the playlist manager
		// in onStart.
		outState.putInt("Track", trackIndex);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Initialise playlist
		if (playlist == null) {
			playlist = Podcast24931_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// Update current track if possible
			int index = this.trackIndex;
			if (index != -1) {
				showTrack(index);
			} else {
				// Try to detect default track index from intent
				Intent intent = getIntent();
				if (intent != null) {
					// With no track set yet, the intent's TRACK_INDEX picks the episode. It is -1
					// when absent, and then nothing is shown.
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Check play mode (might have been changed in settings etc)
		playMode = PodcastPreferences.getPlayMode(this);

		// Connect to audio service
		if ((audioBound == false) && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, not started. startAudioService starts it when
			// playback begins.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to audio cache service
		if ((cacheBound == false) && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound, so it runs beyond this binding.
			// BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's visibility.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_ADJUST_WITH_ACTIVITY);
		} else {
			// When already bound, the two cache files are reloaded, because they may have changed
			// while this screen was stopped.
			if (cacheBound) {
				if (audioCacheService != null) {
					// Load cache contents from external file
					audioCacheService
							.selectCache("audio_cache.dat");
					audioCacheService.loadAndMerge("Podcast24931_cache.dat");
				}
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			// The default category is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are created only when null, and onStop nulls them after unregistering, so
			// each start registers exactly one of each.
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver,
						filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter
					.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter
					.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}

		// Runs last, after bindings and receivers are in place. If the service is still bound, the
		// bar shows live values at once.
		setupSeekBar(); // run here to cater for fast return from preferences or
						// about when audio is playing
	}

	@Override
	public void onStop() {
		// The cache save is requested with the current reference, which may be null when the cache
		// was never bound.
		super.onStop();

		// Request save operation of audio cache
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding and clearing the pending flags lets the next onStart bind again.
		if (audioBound == true) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
			// Always show the share item as an action with its icon
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share item is pinned to the action bar with the share icon.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Without sharing, the item is removed from the menu altogether rather than just
			// hidden.
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackId = playlist.getCurrentIndex();
				// Shown only when the service holds this playlist and the playlist's current index
				// is set and differs from the shown episode.
				boolean showItem = isActivePlaylist && (currentTrackId != -1)
						&& (currentTrackId != trackIndex);

				gotoTrackItem.setVisible(showItem);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// The same rules as updateMenuItems, applied on every menu preparation, except that cancel
		// here also counts QUEUED.
		if ((downloadsAllowed)) {
			if (audioCacheService != null && playlist != null) {
				String fromUri = getCurrentFile();
				boolean isRemoteFile = false;
				boolean isAudioCached = false;
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && (item.isRemote())) {
					isRemoteFile = true;
				}

				isAudioCached = isRemoteFile
						&& (!audioCacheService.isCached(fromUri));
				if (downloadItem != null) {
					boolean isVisible = isAudioCached && isDownloadable(fromUri);
					downloadItem.setVisible(isVisible);
				}
				if (cancelDownloadItem != null) {
					boolean isVisible = isAudioCached
							&& isQueuedOrDownloading(fromUri);
					cancelDownloadItem.setVisible(isVisible);
				}
				if (deleteItem != null) {
					boolean isVisible = isRemoteFile
							&& audioCacheService.isCached(getCurrentFile());
					deleteItem.setVisible(isVisible);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null) {
				int currentTrackId = playlist.getCurrentIndex();
				if (currentTrackId != -1) {
					// Jumps to the playlist's current episode. When the playlist has none, a toast
					// says so instead.
					showTrack(currentTrackId);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;
			}
			// Without a playlist, the toast reports that there is no playlist and the click still
			// counts as handled.
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.share: {
			// Without a playlist the shared text is only the activity title. With a playlist it is
			// rebuilt from the item, and it becomes empty if there is no item at trackIndex.
			String subject = getTitle().toString();
			StringBuilder postText = new StringBuilder();
			postText.append(subject);
			if (playlist != null) {
				postText = new StringBuilder();
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					StringBuilder originalText = new StringBuilder();
					String itemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					

					// Parentheses are added only when artist, album or date exist. For example,
					// title Ep, artist A, album B and a date that parses give "Ep (A, B, date)",
					// and title alone gives "Ep".
					if (hasArtist || hasAlbum || hasDate) {
						originalText.append(itemTitle);
						originalText.append(" (");
						if (hasArtist) {
							originalText.append(artist);
							if (hasAlbum) {
								originalText.append(", ");
								originalText.append(album);
							}
							if (hasDate) {
								// An unparsable date is left out together with its comma, so the
								// artist and album stay in the text.
								Date d = DateParser.parse(date);
								if (d != null) {
									originalText.append(", ");
									String pubDate = DateUtils.formatDateTime(
											this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
									originalText.append(pubDate);
								}
							}
						} else if (hasAlbum) {
							originalText.append(album);
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									originalText.append(", ");
									String pubDate = DateUtils.formatDateTime(
											this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
									originalText.append(pubDate);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								String pubDate = DateUtils.formatDateTime(
										this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								originalText.append(pubDate);
							}
						}

						// The closing parenthesis is always added, so a date that fails to parse
						// with no artist or album leaves "Ep ()".
						originalText.append(")");
					} else {
						originalText.append(itemTitle);
					}

					postText.append(originalText.toString());
					postText.append(" ");
					// The episode uri is appended after a space, so the shared text links to the
					// audio itself.
					postText.append(audioItem.uri);
				}
			}
			String text = postText.toString();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			// The final text is placed into the listening_to string and sent as a plain-text
			// share.
			share.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, text));
			startActivity(share);
			return true;
		}
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}

		case R.id.rewind: {
			// The same as the context menu rewind, except that the seek bar reset here uses
			// isPlayingThisTrack.
			if (isPlaylistActive()) {
				// Wind back to start of playback at the audio service
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					// The shown bar is zeroed only when the service is on this playlist and track.
					if (isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}

		case R.id.stop: {
			if (isPlaylistActive()) {
				// Stop playback at the audio service
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
								this.getApplicationContext(), AudioService.class);
				// STOP is sent whenever this playlist is the service's, whatever episode the
				// service is on.
				startService(intent);
			}
			return true;
		}

		case R.id.download: {
			if (audioCacheService != null) {
				// With no bound cache service, a DOWNLOAD intent with AUTOPLAY false is sent
				// instead.
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
							getCurrentFile());
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				// No intent fallback, so cancel does nothing while the cache service is unbound.
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}
		case R.id.delete: {
			if (audioCacheService != null) {
				// Deletion falls back to a DELETE intent carrying the uri when the cache service
				// is unbound.
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
							getCurrentFile());
				startService(intent);
			}
			return true;
		}
		default: {
			// Items not handled above go to the base class.
			return super.onOptionsItemSelected(item);
		}
		}
	}
}
