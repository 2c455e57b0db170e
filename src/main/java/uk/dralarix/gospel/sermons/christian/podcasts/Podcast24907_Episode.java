/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. The activity binds to AudioService for playback and
 * to AudioCacheService for download state in onStart, and unbinds in onStop; it also registers
 * three local broadcast receivers that refresh the screen as playback, cache and download events
 * arrive. loadTrack fills the views for trackIndex, and most other methods work on
 * getCurrentUri(), the uri of the playlist item at that index. Play, pause and stop requests reach
 * the audio service as intents, while seek positions are copied into the cache service so an
 * episode resumes from its last position. Menu visibility is recomputed from the cache status of
 * the current uri whenever it changes.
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
 * Episode screen that keeps the selected playlist and track index in its own fields; the services
 * are reached through the references set by the two ServiceConnection objects below.
 */
public class Podcast24907_Episode extends AndromoActivity {
	/**
	 * Name of the cache that is selected as the active one; the other cache file is merged into it
	 * each time the cache service connects or is reused in onStart.
	 */
	private static final String WEB_CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * Cache file merged into the selected cache by loadAndMerge; a LOADED broadcast for either
	 * file name refreshes the menu items.
	 */
	private static final String CACHE_FILE_NAME = "Podcast24907_cache.dat";
	/**
	 * Static switch checked by onPrepareOptionsMenu and onCreateContextMenu before they show any
	 * download entry; it is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One gate shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AdGate adGate = new AdGate();
	private Playlist playlist = null;
	/**
	 * -1 means no episode is shown yet; loadTrack assigns it only after playlist.getItem returned
	 * an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Resolved once in onCreate from the activity list and used only to build the analytics
	 * category in loadTrack.
	 */
	int sourceId = -1;
	private boolean showShareAction = true;

	/**
	 * Starts as STREAM and is replaced from the preferences on every onStart; the play button and
	 * context entry 15 use it, while context entry 14 always forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Set while a bindService call to the audio service is outstanding, so onStart does not bind a
	 * second time; onStop clears it together with audioServiceConnected.
	 */
	private boolean serviceBindPending;
	/**
	 * Used only to restore the status text 4500 ms after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default text and icon tint until applyThemeColor finds a toolbar text colour or receives an
	 * explicit font colour.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int layoutColor;
	/**
	 * The same two listener instances are reused; updateControlButtons swaps which one buttonsView
	 * triggers, depending on whether playback is running.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, which is why every use checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioService audioService;
	private SeekBar seekBar;
	/**
	 * True only between onServiceConnected of audioConnection and onStop or a disconnect;
	 * startPlayback binds again when it is false.
	 */
	private boolean audioServiceConnected;
	/**
	 * cacheServiceBound is set once the connection arrives, and cacheServiceBinding covers the gap
	 * between bindService and that callback; onStart checks both so that only one bind is made.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time text between
	 * visible and invisible.
	 */
	private boolean textBlinkVisible;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24907_activity_title);
		// The controls layout is inflated into the stub before any findViewById for play, pause or
		// buttons, because those ids live in the inflated layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are registered for a context menu, so a long press opens the menu built in
		// onCreateContextMenu; the play and pause clicks go to the shared listeners.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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

		// Computed once per instance; the guard keeps a value that was already resolved.
		if (sourceId == -1) {
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907");
		}
		// The saved index is restored here; when no playlist has been set yet, onStart loads it
		// instead because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24907_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyThemeColor to take the text colour of the toolbar theme instead of a given
		// colour.
		applyThemeColor(-1);
	}

	/**
	 * Adds the entry only if no item with that id exists yet, so an id reached from more than one
	 * branch appears once; every entry uses group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean hasCurrent = currentIndex != -1;
				boolean sameTrack = currentIndex == trackIndex;
				gotoTrackItem.setVisible(sameList && hasCurrent && !sameTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The download entries need the static switch, a bound cache service and a playlist;
		// otherwise all three are hidden. Download appears for a downloadable item that has no
		// local file and whose status allows a download, cancel appears while it is queued or
		// downloading, and delete appears once a local file exists.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadableNotCached = currentItem != null && currentItem.isDownloadable()
					&& !audioCacheService.hasLocalFile(currentUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableNotCached && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableNotCached && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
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
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24907_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The ad decision is delegated to the shared gate.
		return adGate.isAllowed(this, "none");
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				// Download-and-play needs both a playlist and a valid item; otherwise the
				// selection is consumed and nothing happens.
				if (playlist == null) {
					return true;
				}
				AudioItem plItem = playlist.getItem(trackIndex);
				if (plItem == null) {
					return true;
				}
				// A new request code is drawn for each request and passed, together with the
				// playlist, index and title, to createPlayPendingIntent; the result becomes the
				// autoplay intent of the download.
				int notificationId = RequestCodes.next();
				PendingIntent autoplayIntent = uk.dralarix.gospel.sermons.christian.podcasts.Podcast24907.createPlayPendingIntent(this, playlist, trackIndex, plItem.title, notificationId);
				// When the cache service is bound it is called directly; otherwise a
				// started-service intent with the DOWNLOAD action carries the same uri, the
				// autoplay flag and the pending intent.
				if (audioCacheService != null) {
					audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}
				break;
			case 12:
				// Download only: autoplay is false, with the same bound-call or service-intent
				// fallback as entry 11.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				// Cancel works only while the cache service is bound; there is no fallback intent.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				// Entry 14 always streams, whatever the play mode preference, whereas entry 15
				// uses the mode read from the preferences in onStart.
				playWithMode(PlayMode.STREAM);
				break;
			case 15:
				playWithMode(playMode);
				break;
			case 16:
				// Pause is sent only when the service is on this playlist and on the same track
				// index.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				// Stop goes to the service as a STOP intent only if the service holds this
				// playlist.
				if (isPlaylistActive()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				// Rewind seeks the service to 0 and clears the stored progress of the playlist's
				// current item, which can differ from the shown episode; the seek bar and time
				// text are reset only when the shown episode is the one playing.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) {
							audioCacheService.setProgress(rewindItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				// Delete goes to the bound service when there is one; otherwise a DELETE intent
				// with the uri is sent through startService.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24907");
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header is set even before the services are ready, but no entries are added until the
		// cache service is bound and a playlist exists.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem cItem = playlist.getItem(trackIndex);
		// The first branch covers a downloadable episode without a local file: download, cancel,
		// stream, pause and stop. Episodes that are local or not downloadable fall to the play,
		// pause and stop branches below.
		boolean cIsDownloadable = cItem != null && cItem.isDownloadable();

		if (cIsDownloadable && !audioCacheService.hasLocalFile(getCurrentUri())) {
			if (Podcast24907_Episode.downloadEnabled && canDownload(getCurrentUri())) { //Download Menu options
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED; for example, QUEUED or ERROR still allow it.
			boolean canStream = false;
			String url = getCurrentUri();
			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(url);
				canStream = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isPlayingThisTrack already requires audioService to be non-null, so the isPlaying
			// calls after it have a service to query.
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered whenever the seek bar shows a position above 0, even if this episode
		// is not the one being played.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is added whenever a local copy exists, in both branches.
		if (audioCacheService.hasLocalFile(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The four menu items are saved in fields so onPrepareOptionsMenu, updateGotoItem and
		// updateMenuItems can change their visibility later.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing on, the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Ends through the base class helper rather than super.onCreateOptionsMenu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Preferences and share break out to the shared startActivity call at the end; every other
		// handled item returns early.
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.share:
				// The share text is the title, then artist, album and formatted date in
				// parentheses, separated by commas, then a space and the uri. For example, artist
				// "A", album "B" and no date give "T (A, B) " followed by the uri. A date that
				// fails to parse is dropped, but the parentheses stay.
				String info = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						String title = playlistItem.title;
						String artist = playlistItem.artist;
						String album = playlistItem.album;
						String dateText = playlistItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += playlistItem.uri;
						info = title;
					}
					activityTitle = info;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to string resource wraps the built text or, when there is no
				// playlist, the activity title.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				break;
			case R.id.download:
				// Same behaviour as context entry 12: a plain download without autoplay.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current index; when there is none, or no
				// playlist, a long toast explains why.
				int message;
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					} else {
						message = R.string.no_current_track;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					message = R.string.error_no_playlist;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Same behaviour as context entry 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) {
							audioCacheService.setProgress(rewindItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					return true;
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the track index is saved; the playlist itself is fetched again from the playlist
		// manager in onStart.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast24907_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			// A restored or previously loaded index takes priority over the TRACK_INDEX extra of
			// the launching intent.
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// The preference is re-read on every start, so a change made on the preferences screen
		// takes effect when the user returns.
		playMode = PodcastPreferences.getPlayMode(this);
		if (!audioServiceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. When it is still bound, the caches are selected and merged again directly.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectCache(WEB_CACHE_FILE_NAME);
			audioCacheService.loadAndMerge(CACHE_FILE_NAME);
		}
		// Each receiver is created and registered only if its field is null; onStop unregisters it
		// and sets the field back to null, so every start and stop pair registers it once.
		if (audioReceiver == null) {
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
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Done last so the seek bar reflects whatever services and playlist are available at this
		// point.
		setupSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Called before audioCacheService is set to null below, so it receives the bound reference
		// while it still exists.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// The flags are reset with the unbind so the next onStart binds again.
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing seekBar also ends the progressUpdater loop, which returns without reposting
		// when seekBar is null; the views are looked up again on next use.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer toggles the time text after the activity is
		// destroyed.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist updatedPlaylist = Podcast24907_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				playlist = updatedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/**
	 * Falls back to defaultStatus when the cache service is unbound or reports NONE; for example,
	 * an unbound service with default PLAYING yields PLAYING.
	 */
	private CacheStatus getCacheStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * Returns without changes when there is no playlist or getItem gives null, so trackIndex keeps
	 * its old value. Otherwise it fills the title, position, date and description views, refreshes
	 * the cache status, download bar, duration, stored progress, menus and playback state, and
	 * logs a Show Track event.
	 */
	private void loadTrack(int trackNumber) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackNumber);
		if (item == null) {
			return;
		}
		trackIndex = trackNumber;

		String trackTitle = item.title;
		String description = item.description;
		String date = "";
		// A parsable date is shown relative to now with abbreviated units; an unparsable one is
		// shown as raw text, and an empty one hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		TextView chapterText = findViewById(R.id.title_text);
		if (chapterText != null) {
			chapterText.setText(trackTitle);
		}
		TextView trackIndNumber = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is passed to the x_of_y resource as 1-based; for example, index 0 in a
			// 12-item playlist passes 1 and 12.
			String current = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackIndNumber != null) {
				trackIndNumber.setText(current);
				trackIndNumber.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackIndNumber != null) {
				trackIndNumber.setVisibility(View.GONE);
			}
		}

		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description is replaced by the no_description string, while an empty one is
			// shown as it is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		// The artist value starts empty, so the length check takes the else branch and the three
		// artist views are hidden.
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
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
		updateCacheStatus(item.uri);
		// The download bar stays visible only while this uri is in DOWNLOADING state.
		if (getCacheItemStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		int duration = item.duration;

		// The duration is in seconds while the seek bar works in milliseconds, so 90 seconds gives
		// a maximum of 90000. A duration of 0 or less leaves the previous total text and maximum
		// in place.
		if (duration > 0) {
			String totalTime = TimeFormatter.formatSeconds(duration);
			setTotalTimeText(totalTime);
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}
		// Runs after the maximum is set, so a stored position is applied against the new range.
		updateProgressFromCache(item.uri);
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", trackTitle);
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheItemStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * An empty uri never matches, which matters because getCurrentUri returns "" when no item is
	 * loaded.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
	}

	/**
	 * Queued and downloading both count, so the cancel entry can appear before the transfer
	 * starts.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Returns false while the cache service is unbound; otherwise any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example CANCELLED or ERROR.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * The text view is looked up lazily and kept until onStop sets it back to null.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(url);
			showCacheStatus(status);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other status shows its own label from
	 * getLabel.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String statusLabel;
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusLabel = "";
			} else {
				statusLabel = status.getLabel(this);
			}
			statusText.setText(statusLabel);
		}
	}

	/**
	 * The stored progress is in milliseconds, the unit of the seek bar; 0 or no entry resets the
	 * display to 0:00, and nothing happens while the cache service is unbound.
	 */
	private void updateProgressFromCache(String url) {
		if (audioCacheService != null) {
			int cacheProgress = audioCacheService.getProgress(url);
			if (cacheProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cacheProgress);
				String position = TimeFormatter.format(cacheProgress);
				setCurrentTimeText(position);
			} else {
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Looked up lazily; the field is shared with setupSeekBar and onStop, which reset it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Requires the same playlist in the service and the service's trackIndex equal to the shown
	 * index.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent, and neither happens when
	 * the service is on another track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Picks how to play the shown episode. Local files and assets play directly; live streams and
	 * non-downloadable remote items do nothing; a cached local copy plays; STREAM mode plays the
	 * remote uri; any other mode starts a download. Each play path passes the seek bar position as
	 * SEEK_TO and stores it in the cache.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service receives this playlist before the PLAY intent, so TRACK_INDEX refers to an
		// entry of this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, position);
			}
			showCacheStatus(CacheStatus.PLAYING);
			startPlayback(intent);
			return;
		}
		if (item.isLiveStream() || !item.isDownloadable()) {
			return;
		}
		// Every remaining path needs the cache service, so a toast reports it when unbound.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.hasLocalFile(item.uri)) {
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// The status shows STREAMING only if the service's current item is this file and it is
			// streaming; otherwise it shows PLAYING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startPlayback(intent);
			return;
		}
		if (mode == PlayMode.STREAM) {
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// The opposite check: PLAYING if the service is already playing this file from a local
			// copy, otherwise STREAMING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startPlayback(intent);
			return;
		}
		// Not cached and not streaming: download first
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The seek bar position is stored before the download starts, so the cache
					// holds it for this uri; a failed start shows a toast.
					audioCacheService.setProgress(item.uri, getSeekProgress());
					if (!audioCacheService.startDownload(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Reached only when external storage is unavailable; an empty uri or a status that
				// blocks downloading ends silently.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starting the service delivers the intent. If the service is not bound yet, it is bound with
	 * the same intent and the seek bar setup waits for onServiceConnected.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	/**
	 * The player position is stored together with the status only while the service is on this track.
	 * Otherwise just the status changes and the stored position is kept.
	 */
	private void saveCacheStatus(String uri, CacheStatus status) {
		// Nothing is stored when the uri is null, the cache service is unbound or there is no
		// playlist; -1 marks that the service is on another track.
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			if (isPlayingThisTrack()) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressWithStatus(uri, position, status);
				return;
			}
			audioCacheService.setStatus(uri, status);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers compare broadcast
	 * uris against this value.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	private void hideDownloadProgress() {
		// The progress bar is looked up lazily and hidden if it is present.
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes visibility and invalidates the options menu only when the computed value differs
	 * from the current one, using the same rule as onPrepareOptionsMenu.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean wasGotoVisible = gotoTrackItem.isVisible();
			boolean showingGoto = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

			if (wasGotoVisible != showingGoto) {
				gotoTrackItem.setVisible(showingGoto);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Works out each item's visibility as onPrepareOptionsMenu does, except that cancel here needs
	 * the DOWNLOADING state; changes are collected so the options menu is invalidated once at
	 * most.
	 */
	private void updateMenuItems() {
		boolean invalidateOptions = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadableNotCached = currentItem != null && currentItem.isDownloadable()
					&& !audioCacheService.hasLocalFile(currentUri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showDownload = isDownloadableNotCached && canDownload(currentUri);
				if (visible != showDownload) {
					downloadItem.setVisible(showDownload);
					invalidateOptions = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean showCancel = isDownloadableNotCached && isDownloading(currentUri);
				if (visible != showCancel) {
					cancelDownloadItem.setVisible(showCancel);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean showDelete = currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
				if (visible != showDelete) {
					deleteItem.setVisible(showDelete);
					invalidateOptions = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Applies the service's current state to the controls: Playing sets up the seek bar and starts
	 * the blink, Paused stops the blink, Stopped resets progress, and Preparing shows buffering
	 * only for a downloadable episode without a local copy.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		updateControlButtons(audioService.isPlaying());
		PlaybackState playerState = audioService.getState();
		if (playerState == PlaybackState.Playing) {
			setupSeekBar();
			startBlink();
			showCacheStatus(getCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
		} else if (playerState == PlaybackState.Paused) {
			stopBlink();
			showCacheStatus(CacheStatus.PAUSED);
		} else if (playerState == PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			showCacheStatus(getCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
		} else if (playerState == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Resets both the seek bar and the current-time text to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on buttonsView triggers the action of
	 * the visible button.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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

	/**
	 * Always looks the seek bar up again and returns early when there is no bar or no audio
	 * service. When the service is prepared on this track, the bar takes the live duration and
	 * position in milliseconds and polls every 1000 ms while playing; otherwise it shows the
	 * stored cache progress.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			String time;
			if (progress > 0) {
				seekBar.setProgress(progress);
				time = TimeFormatter.format(progress);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);

			time = "0:00";
			int total = audioService.getDuration();
			if (total > 0) {
				time = TimeFormatter.format(total);
			}
			setTotalTimeText(time);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				String position;
				if (progress > 0) {
					seekBar.setProgress(progress);
					position = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(0);
					position = "0:00";
				}
				setCurrentTimeText(position);
			} else {
				// No item or no cache service leaves the maximum untouched and only zeroes the
				// position.
				seekBar.setProgress(0);
			}
		}
		// A new listener replaces any earlier one each time this runs.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag seeks the service only when it is on this episode, but it always updates
				// the time text and the stored progress; playWithMode reads the bar, so a later
				// play starts from the dragged position.
				if (fromUser && audioService != null) {
					boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = audioService.trackIndex == trackIndex;
					if (sameList && sameTrack) {
						audioService.seekTo(progress);
					}
					String position = TimeFormatter.format(progress);
					setCurrentTimeText(position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Shows pause only when the service is playing and is on the shown episode.
		updateControlButtons(audioService.isPlaying() && isCurrentTrack);
	}

	private void stopBlink() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	private void startBlink() {
		if (blinkHelper != null && currentTimeText != null) {
			blinkHelper.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get() can return null, in which case the connection is left unmarked and nothing
			// else is done.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			setupSeekBar();
			// With a known playlist, the service's instance is adopted when it is the same
			// playlist, so both share one current index. Otherwise this playlist is handed to the
			// service only if the service's playlist is empty or idle, meaning not preparing,
			// playing or paused.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on this same item, the blink that other paths start is
				// stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					PlaybackState state = audioService.state;
					if (state == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
				return;
			}
			// Without a playlist, the service's playlist is taken over when it has player type 2
			// and names this activity class, or a part of its name, as owner; its current index is
			// then loaded.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0) {
				int playerType = audioService.getPlayerType();
				if (playerType == 2) {
					String localClassName = Podcast24907_Episode.this.getClass().getName();
					String externalClassName = servicePlaylist.activityClassName;
					String externalClassNamePart = servicePlaylist.ownerName;
					if (localClassName.equals(externalClassName) || localClassName.contains(externalClassNamePart)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The flag and reference are cleared, so later checks treat the service as gone.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound flag is set even if get() returned null; the cache setup runs only with a
			// live reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache(WEB_CACHE_FILE_NAME);
				audioCacheService.loadAndMerge(CACHE_FILE_NAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Stored progress is applied only when the service is not on this episode;
						// otherwise setupSeekBar already shows the live position.
						boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (!playingThisTrack) {
							updateProgressFromCache(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference; cacheServiceBinding stays as it is until onStop.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the preferred mode and logs the same Play event as the context menu play
		 * cases.
		 */
		@Override
		public void onClick(View view) {
			playWithMode(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24907");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// A state change for another player type, another item or another track resets the
				// screen to its not-playing look: 0:00, the play button and a blinking time.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updateControlButtons(false);
					startBlink();
				} else {
					// The same mapping as syncPlaybackState; only Playing also refreshes the goto
					// menu item afterwards.
					updateControlButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						setupSeekBar();
						startBlink();
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.hasLocalFile(playlistItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItem();
						return;
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds and is applied only if the file uri
				// matches the shown episode.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int newProgress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(newProgress);
						String position = TimeFormatter.format(newProgress);
						setCurrentTimeText(position);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, newProgress);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new index only while it holds this
				// playlist; loadTrack leaves the screen unchanged if the index has no item.
				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistActive() && index != trackIndex) {
					loadTrack(index);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null && (fileName.equals(WEB_CACHE_FILE_NAME) || fileName.equals(CACHE_FILE_NAME))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both outcomes leave a local copy, so the download bar is hidden and DOWNLOADED
				// is shown and saved, with the live position when this episode is playing.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms; the posted task then shows the player
					// state or the cache status again and refreshes the menus.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast24907_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the uri in the FILE extra and the status as an enum
				// constant name.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentUri())) {
						String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (statusText != null) {
							CacheStatus status = CacheStatus.valueOf(statusText);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					String progressText;
					// With a known total, the text shows "x of y" and the bar uses the values from
					// toProgressUnits, hiding itself once progress reaches the total; with a total
					// of 0 only the byte count is shown and the bar is left alone.
					if (total > 0) {
						progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						int progressKb = TimeFormatter.toProgressUnits(progress);
						int totalKb = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error message is shown through the error_message string;
					// otherwise the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * -1 means the colour is derived from the toolbar theme's text colour; if that attribute does
	 * not resolve, the previous themeColor is kept. The colour tints the play and pause icons
	 * (SRC_IN keeps each icon's shape) and colours the time, status, track and date text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int tbTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}
		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(themeColor);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeColor);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(themeColor);
		}
	}

	@Override
	protected final void applyThemeColors(int layoutColor, int fontColor) {
		if (layoutColor != -1) {
			this.layoutColor = layoutColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.layoutColor);
			}
			LinearLayout title = findViewById(R.id.episode_header);
			if (title != null) {
				title.setBackgroundColor(this.layoutColor);
			}
		}
		applyThemeColor(fontColor);
	}

	/**
	 * Each tick shows or hides the current-time text and then flips the flag, so consecutive ticks
	 * alternate; nothing happens before the text view has been looked up.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing on this episode and copies the
	 * position to the bar and the time text. It stops reposting when playback pauses or stops,
	 * when onStop clears seekBar, or when the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = audioService.trackIndex == trackIndex;
				boolean isCurrentTrack = samePlaylist && sameTrack;
				if (isCurrentTrack) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						String position = TimeFormatter.format(progress);
						setCurrentTimeText(position);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
