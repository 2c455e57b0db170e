/*
 * Drives the screen that shows one episode of a playlist and lets the user play, pause, rewind,
 * seek, download, cancel, delete and share it. onStart fetches the playlist, shows the episode at
 * trackIndex, binds AudioService for playback and AudioCacheService for cached files and saved
 * positions, and registers three local broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers. Playback is started by sending action intents to
 * AudioService, while the bound service references are only read for state and may be null at any
 * moment, so each helper checks them first. Broadcasts about playback, downloads and cache status
 * are applied only when they concern the displayed episode, and they end by refreshing buttons,
 * seek bar, status text and menu visibility.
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

public class Podcast24920_Episode extends AndromoActivity {
	/**
	 * Sent as the PLAYER_TYPE extra when binding and playing, written to audioService.playerType,
	 * and compared with the player type of STATE_CHANGED broadcasts and with getPlayerType() when
	 * deciding whether the service's playlist belongs to this screen.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	/**
	 * These ids only have to differ from one another: addMenuItem looks them up to avoid adding an
	 * entry twice, and onContextItemSelected switches on them.
	 */
	private static final int MENU_DELETE = 19;

	/**
	 * Read by onCreateContextMenu, where false hides the two download entries, and by
	 * onPrepareOptionsMenu, where false hides the download, cancel and delete items.
	 */
	private static boolean downloadsEnabled = true;
	private Playlist playlist;
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it from
	 * AppUtils.getActivityIndex, and showTrack passes it to AppUtils.getActivityName to build the
	 * analytics category.
	 */
	int prefIndex = -1;
	/**
	 * Index in playlist of the displayed episode, or -1 when none is shown. showTrack sets it only
	 * after the item at the requested index is found, and it survives recreation through the
	 * "Track" key written in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * Holds the last background colour passed to applyThemeColors other than -1; the controls bar
	 * and the episode header are painted with it.
	 */
	private int headerColor;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and forced into the action bar
	 * or removed from the menu.
	 */
	private boolean showShareItem = true;
	/**
	 * The four menu item references stay null until onCreateOptionsMenu runs, so every method that
	 * changes their visibility checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are looked up lazily by their setters and getters; onStop nulls
	 * seekBar and statusTextView so they are looked up again after the activity restarts.
	 */
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * Static, so one gate instance serves every instance of this activity; shouldShowAds asks it
	 * whether banners may be shown.
	 */
	private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
	/**
	 * Overwritten in onStart with the user's choice from PodcastPreferences; the play button and
	 * the context menu's play entry pass it to playEpisode, while the stream entry always passes
	 * STREAM.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * Created on the thread that builds the activity; the cache receiver uses it to restore the
	 * status text some seconds after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting tint for the play controls and time texts, kept until applyAccentColor replaces it;
	 * onCreate calls applyAccentColor so the toolbar theme's text colour normally takes over.
	 */
	private int accentColor = -536870913;
	private TextView statusTextView;
	/**
	 * serviceConnected is true only between a successful connection callback and onStop or a
	 * disconnect; serviceBindRequested is set as soon as bindService is called, so onStart does
	 * not bind a second time while the first connection is pending.
	 */
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	/**
	 * Same pair of flags for the cache service; onStop resets both together with cacheService.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	/**
	 * Both service references come from the binders in the connection callbacks and are set back
	 * to null on disconnect and in onStop.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Read and flipped by the blink runnable; its value decides whether the next tick shows or
	 * hides the elapsed time.
	 */
	private boolean blinkVisible;

	public Podcast24920_Episode() {
	}

	/**
	 * Returns the cache's status for the file, substituting emptyValue when the cache service is
	 * unbound or reports NONE. Example: with no bound cache service and emptyValue PLAYING the
	 * result is PLAYING; with a bound service reporting DOWNLOADED it is DOWNLOADED.
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus emptyValue) {
		CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(fileName): CacheStatus.NONE;
		if (cacheStatus == CacheStatus.NONE)
			cacheStatus = emptyValue;
		return cacheStatus;
	}

	@Override
	protected void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			headerColor = backgroundColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(headerColor);
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(headerColor);
			
		}
		
		applyAccentColor(textColor);
	}
	
	/**
	 * With -1 the colour comes from the text colour of the theme named by the toolbar_theme
	 * attribute; if that attribute resolves to 0 the current accentColor is kept. The colour is
	 * then applied as an SRC_IN filter to the play and pause images, which keeps each icon's shape
	 * but fills it with the accent colour, and as text colour to the time, status, track and date
	 * texts.
	 */
	private void applyAccentColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.accentColor = accentColor;
		}
		
		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null)
			playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null)
			pauseButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(this.accentColor);
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.accentColor);
		
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(this.accentColor);
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.accentColor);
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.accentColor);
	}
	
	@Override
	protected boolean isHomeActivity() {
		// Returns true unconditionally for this screen.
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
		return getString(R.string.Podcast24920_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// The gate is asked with the key "none"; its answer decides whether ads are loaded for
		// this screen.
		return accessChecker.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void loadAds() {
		// The base class loads its own ads first; the banner then goes into the contentAdLayout
		// container, the same container onCreate fills.
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

		case MENU_PLAY:
			// Uses the play mode from preferences, so an uncached remote episode may start a
			// download instead of streaming.
			playEpisode(playbackSource);
			break;

		case MENU_STREAM:
			// Forces streaming for this request whatever the stored preference is.
			playEpisode(PlayMode.STREAM);
			break;

		case MENU_PAUSE:
			// The pause request is sent only when the service is on this playlist and on the
			// displayed track; otherwise the tap is absorbed with no effect.
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case MENU_STOP:
			// STOP goes to AudioService as a started-service intent, and only when the service
			// holds this playlist, so stopping never affects audio from another screen.
			if (isPlaylistActive()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case MENU_REWIND:
			// Seeks the service to 0 and stores 0 as the saved position of the playlist's current
			// item; the seek bar and elapsed time are reset only when that current item is also
			// the displayed track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case MENU_DOWNLOAD:
			// When the cache service is bound the download is started directly; otherwise a
			// DOWNLOAD intent with the episode's URI and AUTOPLAY false starts the service, which
			// handles it once running.
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case MENU_DOWNLOAD_AND_PLAY:
			// Only a found item leads to a download with autoplay and to the play analytics event;
			// without a playlist or item the case returns true and nothing happens.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// since PendingIntents with the same request code and an equal intent are
					// reused rather than created anew.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast24920.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoPlayIntent);
					} else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;

		case MENU_DELETE:
			// Deletes the cached copy of the displayed episode, either directly or through a
			// DELETE intent when the cache service is not bound.
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it the item is accepted and
			// nothing is sent.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
		
		// Reached by the play, stream and download-and-play items
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24920");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate is expected to set the content layout, so the view lookups below can
		// succeed.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24920_activity_title);

		// Replaces the music_controls stub with the episode_controls layout; passing View.NO_ID as
		// inflated id lets the inflated layout keep its own id. If inflation yields nothing the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only after the stub is inflated because they live in the inflated
		// controls; registering them for a context menu makes a long press open the menu built by
		// onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (prefIndex == -1)
			prefIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24920");

		// A saved "Track" value restores the displayed episode; onStart later calls showTrack with
		// it once the playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// The launch intent's TRACK_INDEX is read only when a playlist is held and no track was
		// restored; a missing extra yields -1, which showTrack ignores.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24920_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// While this screen is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyAccentColor take the colour from the toolbar theme.
		applyAccentColor(-1);
	}

	/**
	 * The id check keeps an entry from appearing twice when the menu already holds it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, text);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only when both the cache service and the playlist are present;
		// otherwise the menu shows just its header title.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			// First branch: a remote episode that is not cached, offering download, cancel,
			// stream, pause and stop; the else branch covers local or cached episodes, offering
			// play, pause and stop.
			if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {

				if (downloadsEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused. Example: a QUEUED file still gets the stream
				// entry, while a DOWNLOADING one does not.
				boolean canStream = true;
				if (cacheService != null) {
					CacheStatus cacheStatus = cacheService.getStatus(getCurrentUri());
					canStream = (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED);
				}
				
				if (canStream)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

				// isPlayingCurrentTrack is true only with a bound service, so the audioService
				// calls after it run only when the reference is non-null.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);

			} else {

				// With no bound audio service nothing can be playing, so play is the only playback
				// entry offered.
				if (audioService == null)
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only once the seek bar has moved past its start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete is offered for any cached file, whichever branch ran above.
			if (cacheService.isCached(getCurrentUri()))
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Hands the inflater and menu to the base class, whose result becomes this method's
		// result.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable no longer toggles the time view once the activity
		// is torn down.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new
		// TRACK_INDEX. The playlist is replaced only when the manager returns one, and an index of
		// -1 leaves the displayed track unchanged.
		if (intent != null) {
			setIntent(intent);

			Playlist requestedPlaylist = Podcast24920_PlaylistManager.getCurrentPlaylist();
			if (requestedPlaylist != null)
				playlist = requestedPlaylist;

			int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (requestedTrackIndex != -1)
				showTrack(requestedTrackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.download:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.share:
			// Builds the shared text. With a playlist, prefix becomes the episode title, an
			// optional parenthesised part and the URI. Example: title "Ep 5", artist "Pastor", no
			// album, a parseable date gives "Ep 5 (Pastor, <short date>) <uri>"; with only a date
			// it gives "Ep 5 (<short date>) <uri>". Without a playlist the activity title is used
			// instead.
			String text = "";

			String prefix = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateString = audioItem.date;

					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (dateString != null && dateString.length() > 0);

					if (hasArtist || hasAlbum || hasDate) {
						title += " (";

						if (hasArtist) {
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasDate) {
								// Dates are parsed with DateParser and shown as an abbreviated
								// date; a date that cannot be parsed adds nothing, so "Ep 5
								// (Pastor)" results.
								Date date = DateParser.parse(dateString);
								if (date != null)
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null)
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}

						if (hasDate && !hasArtist && !hasAlbum) {
							Date date = DateParser.parse(dateString);
							if (date != null)
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

						title += ")";
					}
					prefix = title + " ";
					text = prefix + audioItem.uri;
				}
				prefix = text;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The listening_to string resource wraps the prefix to form the message body, sent as
			// plain text through ACTION_SEND.
			String body = getString(R.string.listening_to, prefix);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(intent);
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.goto_current_track:
			// Jumps to the playlist's current index when there is one; otherwise a toast reports
			// either that there is no playlist or that the playlist has no current track.
			int messageResource = R.string.error_no_playlist;

			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				} else
					messageResource = R.string.no_current_track;
			}

			Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is shown only when the service holds this playlist and that
		// playlist's current index is set and differs from the displayed track. Example: current
		// index 3 and trackIndex 1 makes it visible; current index 1 hides it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

				int index = playlist.getCurrentIndex();
				boolean wrongTrack = (isActive && index != -1 && index != trackIndex);
				gotoTrackItem.setVisible(wrongTrack);
			} else
				gotoTrackItem.setVisible(false);
		}

		// Without downloads, a cache service or a playlist, all three cache items are hidden; the
		// branch below applies the remote-and-cached rules.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items not yet cached, delete to cached ones.
			boolean isOnline = (audioItem != null && audioItem.isRemote() && !cacheService.isCached(currentUri));

			if (downloadItem != null)
				downloadItem.setVisible(isOnline && isDownloadable(currentUri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isOnline && isQueuedOrDownloading(currentUri));

			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentUri()));

		} else {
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

		// -1 is saved when no episode is shown, and onCreate restores it as such.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Order matters: the playlist is fetched before showTrack, the play mode before any
		// playback, and the services are bound before the receivers start delivering updates.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24920_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A trackIndex that survived (from a restart or saved state) wins over the intent's
			// TRACK_INDEX, which is used only when no track is shown yet.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1) {
						showTrack(newIndex);
					}
				}
			}
		}

		playbackSource = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates AudioService if needed; the START action and
		// PODCAST player type travel in the bind intent.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && cacheService != null) {
			cacheService.loadCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24920_cache.dat");
		}

		if (audioServiceReceiver == null) {
			// Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside
			// this app's process.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// updateSeekBar looks up the seek bar again, since onStop cleared the cached reference.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before cacheService is nulled below, since the save request is given the current
		// reference.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbinding and clearing both flags lets the next onStart bind afresh; the service
		// references are dropped so no stale service is used while stopped.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping these view references makes the progress updater stop rescheduling itself,
		// since it requires a non-null seekBar.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * False with no cache service; otherwise true unless the file is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. Example: a PAUSED or STREAMING file still counts as downloadable.
	 */
	private boolean isDownloadable(String audioUri) {
		if (cacheService == null)
			return false;

		CacheStatus cacheStatus = cacheService.getStatus(audioUri);
		return (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
	}

	private boolean isDownloading(String audioUri) {
		if (cacheService == null)
			return false;

		return (cacheService.getStatus(audioUri) == CacheStatus.DOWNLOADING);
	}

	/**
	 * True only for QUEUED or DOWNLOADING; used to offer cancelling a pending download.
	 */
	private boolean isQueuedOrDownloading(String audioUri) {
		if (cacheService == null)
			return false;

		CacheStatus cacheStatus = cacheService.getStatus(audioUri);
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares only against the playlist's own current index and does not consult the audio
	 * service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlaylistActive: the bound service must hold this playlist and be
		// positioned on the displayed track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentFile(String filename) {
		// Null and empty names never match, so the "" returned by getCurrentUri when no item is
		// shown cannot match a broadcast.
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
	 * can pass the result on without a null check.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	/**
	 * The seek bar's progress is used as the starting position when playback begins, so dragging
	 * before pressing play sets where it starts; without a seek bar it is 0.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * An index with no item leaves the screen and trackIndex unchanged. Otherwise title, position
	 * in the playlist, date, description and artist views are filled, then cache status, download
	 * bar, duration, saved progress, menu items and playback state are refreshed for the new
	 * track.
	 */
	private void showTrack(int index) {
		String title = "";
		String text = "";
		String dateString = "";
		String creator = "";

		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				title = audioItem.title;
				text = audioItem.description;

				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date d = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (d != null) {
						long time = d.getTime();
						// A parseable date is shown relative to now with minute resolution and
						// abbreviated month and relative words; an unparseable one is shown as the
						// raw string.
						dateString = DateUtils.getRelativeTimeSpanString(time, now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else
						dateString = audioItem.date;
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown one-based. Example: trackIndex 0 in a playlist of 12
					// formats x_of_y with 1 and 12.
					String desc = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(desc);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description is replaced by the no_description string; an empty one is
					// shown as is.
					if (text == null)
						text = getString(R.string.no_description);
					descriptionText.setText(text);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				if (creator.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(creator);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(audioItem.uri);
				
				// The download bar stays visible only while this file is DOWNLOADING; with an
				// unbound cache service getCacheStatus reports NONE, so the bar is hidden.
				if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				
				// The seek bar maximum is the duration times 1000. Example: a duration of 90 gives
				// a maximum of 90000. A duration of 0 or less leaves the total text and maximum
				// untouched.
				if (audioItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Restores the saved position for this file, or resets to 0:00 when none is
				// stored.
				updateCacheProgress(audioItem.uri);

				updateGotoTrackItem();
				updateCacheMenuItems();
				// Brings buttons, blinking and status in line with the audio service after the
				// track switch.
				syncPlaybackState();

				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, prefIndex) + ")", "Show Track", title);
			}
		}
	}

	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void setStatusText(String statusText) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		
		if (statusTextView != null) 
			statusTextView.setText(statusText);
	}

	/**
	 * STOPPED and READY blank the status line; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void updateStatusText(CacheStatus cacheStatus) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		
		if (statusTextView != null) {
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Looks the view up only while the field is null, which is the case at first use and after
	 * onStop.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Starts the timer that toggles the elapsed time view; used while paused.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	// Toggles the elapsed time on and off while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		// Acts only once timeCurrentView has been looked up; each tick applies the current
		// blinkVisible and then flips it, so visibility alternates.
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the timer and makes the time visible again so a pause blink never leaves the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Updates the seek bar from the service position every 1000 ms. It reschedules itself only
		// while the service is playing, so pausing, stopping, unbinding or onStop clearing seekBar
		// ends the loop; positions of the service's other tracks are not shown but still keep the
		// loop alive.
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playingCurrentTrack = !(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);

				if (playingCurrentTrack) {
					int currentSeconds = audioService.getPosition();
					if (currentSeconds > 0) {
						seekBar.setProgress(currentSeconds);
						setCurrentTimeText(TimeFormatter.format(currentSeconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Shows exactly one of the play and pause buttons, and points the whole buttons area at the
	 * matching click listener so a tap anywhere in it toggles playback.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the state straight from the bound service and updates the UI as STATE_CHANGED
	 * broadcasts do; showTrack calls it so a newly shown track picks up the current state.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				// NONE from the cache falls back to PLAYING, so the label reads playing unless the
				// cache reports something more specific.
				updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
				

			} else if (playbackState == PlaybackState.Paused) {
				startBlinking();
				updateStatusText(CacheStatus.PAUSED);
												
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				// NONE falls back to STOPPED, which updateStatusText shows as a blank line.
				updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
				
			} else if (playbackState == PlaybackState.Preparing) {
				stopBlinking();
				
				// Buffering is shown only for a remote file that is not cached, since local and
				// cached files start without buffering.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri)))
						setStatusText(getString(R.string.buffering));
				} else
					return;
			}
		}
	}

	/**
	 * Returns the seek bar and the elapsed time text to 0 and 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Always looks the seek bar up again. When the service is prepared on this track the
		// values come from the service; otherwise the position saved in the cache is shown, or 0
		// when none is stored or no cache service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingCurrentTrack = !(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);

			if (audioService.isPrepared() && playingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentSeconds = audioService.getPosition();
				if (currentSeconds > 0) {
					seekBar.setProgress(currentSeconds);
					setCurrentTimeText(TimeFormatter.format(currentSeconds));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalSeconds = audioService.getDuration();
				setTotalTimeText((totalSeconds > 0) ? TimeFormatter.format(totalSeconds) : "0:00");
				// Kicks off the periodic progress updater only while actually playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

			} else {
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);

				if (cacheService != null && audioItem != null) {
					int cacheProgress = cacheService.getProgress(audioItem.uri);
					if (cacheProgress > 0) {
						seekBar.setProgress(cacheProgress);
						setCurrentTimeText(TimeFormatter.format(cacheProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			// The listener is reinstalled on each call. A drag by the user seeks the service only
			// when it is on this track, and the position is always saved in the cache, so a later
			// play resumes from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingCurrentTrack = !(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);

						if (playingCurrentTrack) {
							audioService.seekTo(progress);
						}
						
						setCurrentTimeText(TimeFormatter.format(progress));
						
						if (cacheService != null)
							cacheService.setProgress(getCurrentUri(), progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service is playing and it is this track; otherwise play
			// is shown.
			updatePlayButtons((audioService.isPlaying() && playingCurrentTrack));
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items, but
	 * invalidates the menu only when at least one item actually changed, avoiding needless
	 * rebuilds on every progress broadcast.
	 */
	private void updateCacheMenuItems() {
		boolean invalidated = false;

		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isOnline = (audioItem != null && audioItem.isRemote() && !cacheService.isCached(currentUri));
			if (downloadItem != null) {
				boolean oldVisibleDownload = downloadItem.isVisible();
				boolean visibleDownload = (isOnline && isDownloadable(currentUri));
				if (oldVisibleDownload != visibleDownload) {
					downloadItem.setVisible(visibleDownload);
					invalidated = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisibleCancelDownload = cancelDownloadItem.isVisible();
				boolean visibleCancelDownload = (isOnline && isDownloading(currentUri));
				if (oldVisibleCancelDownload != visibleCancelDownload) {
					cancelDownloadItem.setVisible(visibleCancelDownload);
					invalidated = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisibleDelete = deleteItem.isVisible();
				boolean visibleDelete = (audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentUri()));
				if (oldVisibleDelete != visibleDelete) {
					deleteItem.setVisible(visibleDelete);
					invalidated = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean oldVisibleDownload = downloadItem.isVisible();
				if (oldVisibleDownload) {
					downloadItem.setVisible(false);
					invalidated = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisibleCancelDownload = cancelDownloadItem.isVisible();
				if (oldVisibleCancelDownload) {
					cancelDownloadItem.setVisible(false);
					invalidated = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisibleDelete = deleteItem.isVisible();
				if (oldVisibleDelete) {
					deleteItem.setVisible(false);
					invalidated = true;
				}
			}
		}

		if (invalidated)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shown only when the service holds this playlist, a track is displayed and it is not the
	 * playlist's current one; the menu is rebuilt only when the value changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentValue = gotoTrackItem.isVisible();
			boolean requiredValue = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (currentValue != requiredValue) {
				gotoTrackItem.setVisible(requiredValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Without a bound cache service nothing changes. A stored position above 0 is copied to the
	 * seek bar and elapsed time; anything else resets them. Example: a stored 125 sets progress to
	 * 125.
	 */
	private void updateCacheProgress(String audioUri) {
		if (cacheService != null) {
			// Positive positions only. A position of 0 resets the seek bar to the start.
			int bufferSecondsAvailable = cacheService.getProgress(audioUri);
			if (bufferSecondsAvailable > 0 && getSeekBar() != null) {
				seekBar.setProgress(bufferSecondsAvailable);
				setCurrentTimeText(TimeFormatter.format(bufferSecondsAvailable));
			} else {
				resetProgress();
			}
		}
	}


	/**
	 * Does nothing when the cache service is unbound, leaving the previous status text.
	 */
	private void updateCacheStatus(String audioUri) {
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(audioUri);
			updateStatusText(cacheStatus);
		}
	}

	private CacheStatus getCacheStatus(String audioUri) {
		// Reports NONE when the cache service is unbound, the same value the service uses for an
		// unknown file.
		return (cacheService != null) ? cacheService.getStatus(audioUri) : CacheStatus.NONE;
	}

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Logs a play event on every tap, whichever playback branch playEpisode takes.
		 */
		public void onClick(View view) {
			playEpisode(playbackSource);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24920");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Both listeners are built when the activity object is constructed, before onCreate attaches
	 * them to the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Acts only when the service is bound and on this playlist and track. The cache is marked
	 * PAUSED before the PAUSE intent is sent, so the status survives even if the service reports
	 * late.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingCurrentTrack = !(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);

			if (playingCurrentTrack) {
				if(cacheService != null){
					cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Does nothing for an invalid trackIndex. With a bound service, the playlist, player type and
	 * autoplay are set first, so the PLAY intent targets this playlist. Local and asset files play
	 * at once; remote non-live files play when cached, stream in STREAM mode, and otherwise start
	 * a download.
	 */
	private void playEpisode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setAutoPlay(true);
			}
			
			AudioItem audioItem;
			audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				int seekPosition;
				Intent intent;
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					// Playback starts at the seek bar position, which is also saved as the file's
					// cached progress.
					seekPosition = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setProgress(audioItem.uri, seekPosition);
					updateStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
					
				} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isCached(audioItem.uri)) {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
							seekPosition = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// Labels the start as STREAMING when the service is already streaming
							// this same file, otherwise as PLAYING.
							updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAudioService(intent);
						} else {
							if (playMode == PlayMode.STREAM) {
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
								seekPosition = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(audioItem.uri, seekPosition);
								// Here the default label is STREAMING, unless the service is
								// already playing this file from a local copy.
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAudioService(intent);
								
							} else {
								// Only a downloadable file with a non-empty URI and available
								// external storage starts a download; the seek bar position is
								// saved against the URI first, and a failed start is reported with
								// a toast.
								if (isDownloadable(audioItem.uri)) {
									String localUri = audioItem.uri;
									if (localUri != null && localUri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											cacheService.setProgress(audioItem.uri, getSeekPosition());

											if (!cacheService.startDownload(localUri, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											
										} else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} 
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}

			}
		}
	}

	/**
	 * Starting the service keeps it running beyond any binding. When not yet connected it is also
	 * bound and the connection callback refreshes the UI; when already connected the seek bar is
	 * refreshed here, since no callback follows.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A null service from the binder leaves serviceConnected false and nothing else
			// changes.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				serviceConnected = true;
				updateSeekBar();

				if (playlist != null) {
					Playlist requestedPlaylist = audioService.getPlaylist();

					if (requestedPlaylist != null && requestedPlaylist.size() != 0) {
						// The service's copy of the same playlist is adopted, so this screen
						// shares its current index and playback state.
						if (playlist.isSamePlaylist(requestedPlaylist))
							playlist = requestedPlaylist;
						else { // NOT SAME PLAYLIST
							// A different playlist held by the service is replaced only when it is
							// not preparing, playing or paused, so opening this screen never
							// interrupts other active audio.
							if (requestedPlaylist.playbackState != PlaybackState.Preparing && requestedPlaylist.playbackState != PlaybackState.Playing && requestedPlaylist.playbackState != PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
				    	        audioService.playerType = PLAYER_TYPE_PODCAST;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
		    	        audioService.playerType = PLAYER_TYPE_PODCAST;
					}

					supportInvalidateOptionsMenu();

					// Resumes blinking when the service is paused on the displayed track, matching
					// what a Paused broadcast would have done.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
						AudioItem selectedAudio = playlist.getCurrentItem();

						if (selectedAudio != null && selectedAudio.isSameAs(audioService.getCurrentItem()))
							startBlinking();
					}

				} else {
					// With no playlist of its own, the screen adopts the service's podcast
					// playlist only when this class owns it (by class name or owner name) and
					// shows its current track.
					Playlist requestedPlaylist = audioService.getPlaylist();
					if (requestedPlaylist != null && requestedPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
						String thisClassName = Podcast24920_Episode.this.getClass().getName();
						if (thisClassName.equals(requestedPlaylist.activityClassName) || thisClassName.contains(requestedPlaylist.ownerName)) {
							playlist = requestedPlaylist;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the connection flag and reference are cleared; the UI keeps its last state.
			serviceConnected = false;
			audioService = null;
		}
	};

	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The shared audio_cache.dat is loaded before this podcast's own file is merged in; then
		// the status, saved progress and menu items are refreshed for the displayed track.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;
			if (cacheService != null) {
				
				cacheService.loadCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24920_cache.dat");
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						
						// Saved progress is shown only when the audio service is not on this
						// track; otherwise updateSeekBar has already shown the live position.
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)
							updateCacheProgress(audioItem.uri);
					}
					
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Only podcast-player broadcasts whose item is this playlist's current item, with that
		 * item displayed, update the controls; any other state change resets the controls to idle.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				boolean isCurrentPlaylist = (playerType == PLAYER_TYPE_PODCAST && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()));

				if (isCurrentPlaylist) {
					// Enum.valueOf throws if the STATE extra is null or not a PlaybackState name,
					// so the sender must always supply a valid state.
					boolean isPlaying = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
					updatePlayButtons(isPlaying);

					PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));

					} else if (playbackState == PlaybackState.Paused) {
						startBlinking();
						updateStatusText(CacheStatus.PAUSED);
						
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
						
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlinking();
						
						if (playlist != null) {
							AudioItem currentAudio = playlist.getItem(trackIndex);
							if (currentAudio != null && currentAudio.isRemote() && (cacheService == null || !cacheService.isCached(currentAudio.uri)))
								setStatusText(getString(R.string.buffering));
						} else
							return;
					}
					
					// The go-to-track item can change only when playback begins, so it is
					// refreshed on Playing alone.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
					
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored; a matching one moves the seek bar and
				// time and is saved as the cached progress.
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(audioUri)) {
					int bufferSecondsAvailable = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(bufferSecondsAvailable);
						setCurrentTimeText(TimeFormatter.format(bufferSecondsAvailable));
					}
					if (cacheService != null)
						cacheService.setProgress(audioUri, bufferSecondsAvailable);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to a new track only when the service holds this playlist and
				// the index differs from the one shown.
				int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				if (isPlaylistActive() && newIndex != trackIndex)
					showTrack(newIndex);

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Download progress, cancel and error broadcasts are applied only for the displayed URI.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows both byte counts and the bar is hidden
					// once progress reaches the maximum; a total of 0 shows only the bytes
					// received.
					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts are converted by the same function so the ratio between
						// progress and maximum stays comparable.
						int progressValue = TimeFormatter.toProgressUnits(progress);
						int maxValue = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					
					// A non-empty message from the sender is shown inside error_message; otherwise
					// the generic ERROR label is used.
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						updateStatusText(CacheStatus.ERROR);

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Only broadcasts for the displayed URI, or for one of the two cache files this screen
		 * loads, change the UI.
		 */
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24920_cache.dat"))) {
					updateCacheMenuItems();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri()))
					updateCacheMenuItems();

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					// Hides the download bar, refreshes menu items and shows the downloaded status
					// before updating the cached status.
					hideDownloadProgress();
					updateCacheMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);

					if (cacheService != null && playlist != null) {
						// -1 marks "no audio service on this track". In that case only the status is stored, and
						// the cached position is left unchanged.
						int seconds = (isPlayingCurrentTrack()) ? audioService.getPosition() : -1;
						if (seconds != -1)
							cacheService.setProgressWithStatus(audioUri, seconds, CacheStatus.DOWNLOADED);
						else 
							cacheService.setStatus(audioUri, CacheStatus.DOWNLOADED);
					}
				}
				
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					
					// The deleted notice is shown at once and replaced after 4500 ms by the
					// current playback state, or by the cache status when nothing is playing or
					// paused.
					if (handler != null)
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										updateStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheStatus.PAUSED);
									else if (cacheService != null)
										updateStatusText(cacheService.getStatus(getCurrentUri()));
								} else if (cacheService != null)
									updateStatusText(cacheService.getStatus(getCurrentUri()));
								
								updateCacheMenuItems();
							}
						}, 4500L);
					
					// Also shows a long toast, so the deletion is reported even while the status
					// line is busy.
					Toast.makeText(Podcast24920_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
					
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					
					if (message != null && message.length() > 0)
						setStatusText(context.getString(R.string.error_message, message));
					else
						updateStatusText(CacheStatus.ERROR);
					
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

				if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					
					if (statusString != null) {
						// CacheStatus.valueOf throws for a name that is not a CacheStatus
						// constant, so the sender must send exact constant names.
						CacheStatus newCacheStatus = CacheStatus.valueOf(statusString);
						updateStatusText(newCacheStatus);
						updateCacheMenuItems();
					}
				}
			} 
		}
	}
}
