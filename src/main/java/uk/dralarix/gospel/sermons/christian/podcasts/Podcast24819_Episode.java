/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete or share it. onStart picks the playlist and track, binds to
 * AudioService for playback and to AudioCacheService for per-URI cache status and saved position,
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. Both bindings arrive asynchronously, so most helpers check
 * audioService and audioCacheService for null, and the connection callbacks redraw the screen when
 * they arrive. trackIndex names the shown item; the receivers compare its URI with each event's
 * URI to ignore other tracks.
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
 * Fills in the AndromoActivity hooks for title, activity list, ad gating, layout inflation and
 * theme colors. Playback, caching and menus are handled in this class on top of those hooks.
 */
public class Podcast24819_Episode extends AndromoActivity
{
	/**
	 * Static, so one value is shared by every instance. It is checked when building the context
	 * menu and in onPrepareOptionsMenu before any download, cancel or delete entry is offered.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static ad gate shared across instances and consulted only by shouldShowAds.
	 */
	private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();

	private AudioService		 audioService;
	/**
	 * bindRequested is set before bindService so a second onStart cannot bind again while the
	 * connection is pending. serviceBound becomes true only once onServiceConnected has a live
	 * service. onStop clears both after unbinding.
	 */
	private boolean              bindRequested;
	private boolean              serviceBound;
	private AudioCacheService    audioCacheService;
	/**
	 * Same pairing for the cache service, except that cacheBound is set in onServiceConnected even
	 * when the service reference comes back null.
	 */
	private boolean              cacheBindRequested;
	private boolean              cacheBound;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop,
	 * so a null field means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and loadTrack
	 * uses it for the analytics label.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown item in playlist, or -1 for none. It is written only by loadTrack and the
	 * saved-state restore, and is saved under "Track".
	 */
	private int trackIndex = -1;

	/**
	 * When true the share item is forced into the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * These references are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every visibility update checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * May end up being the very instance held by AudioService when the connection finds the same
	 * playlist there, so the current index and playback state are then read from the service's
	 * object.
	 */
	private Playlist          playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View        buttonsView;

	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	/**
	 * Replaced from PodcastPreferences on every onStart. Any value other than STREAM makes
	 * startPlayback download an uncached remote item instead of streaming it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created with the thread of the field initializers, the main thread for an activity. It runs
	 * the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the icons and texts. applyColors overwrites it, except when the theme lookup yields
	 * no theme, in which case this value is kept.
	 */
	private int accentColor = 0xdfffffff;
	private int backgroundColor;
	/**
	 * Flipped on every blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	private PlayClickListener  playClickListener  = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Returns the cache's status for uri, or the fallback when the cache service is missing or
	 * reports NONE. Example: fallback PLAYING while the cache holds DOWNLOADED gives DOWNLOADED;
	 * with the cache at NONE it gives PLAYING.
	 */
	private CacheStatus getCacheStatus(String uri, CacheStatus other) {
		CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (cacheStatus != CacheStatus.NONE) {
			other = cacheStatus;
		}
		return other;
	}

	/**
	 * Context-menu ids used only inside this activity. addMenuItem checks them to avoid duplicate
	 * entries, and onContextItemSelected switches on them.
	 */
	private static final int PLAYBUTTON_MENUITEM_DLPLAYITEM       = 11;
	private static final int PLAYBUTTON_MENUITEM_DOWNLOAD         = 12;
	private static final int PLAYBUTTON_MENUITEM_CANCEL_DOWNLOAD  = 13;
	private static final int PLAYBUTTON_MENUITEM_STREAM_ITEM      = 14;
	private static final int PLAYBUTTON_MENUITEM_PLAY_ITEM        = 15;
	private static final int PLAYBUTTON_MENUITEM_PAUSE_ITEM       = 16;
	private static final int PLAYBUTTON_MENUITEM_STOP_ITEM        = 17;
	private static final int PLAYBUTTON_MENUITEM_REWIND_ITEM      = 18;
	private static final int PLAYBUTTON_MENUITEM_DELETE           = 19;

	private void applyColors(int accent) {
		// -1 means no explicit color: the text color of the toolbar theme is used. If the theme
		// attribute resolves to 0, accentColor keeps its previous value.
		if (accent == -1) {
			// No color given, take it from the toolbar theme.
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its color with the accent.
			// Views absent from the layout are skipped.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		TextView endTime = (TextView)findViewById(R.id.time_total);
		if (endTime != null) {
			endTime.setTextColor(accentColor);
		}
		TextView trackNum = (TextView)findViewById(R.id.track_text);
		if (trackNum != null) {
			trackNum.setTextColor(accentColor);
		}
		TextView date = (TextView)findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(accentColor);
		}
	}

	/** This activity handles its own content view. */
	@Override
	protected final boolean isHomeActivity() {return true;}

	/** Return the app's activity class list. */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Screen name of this activity. */
	@Override
	protected final String getActivityType() {return "Podcast Episode";}

	/** Get the title of the activity. */
	@Override
	protected final String getActivityTitle() {return getString(R.string.Podcast24819_activity_title);}

	/** Check in with the app manager. */
	@Override
	protected final boolean shouldShowAds() {
		return adManager.isAllowed(this, "none");
	}

	/**
	 * A background of -1 leaves both backgrounds untouched. The foreground goes to applyColors,
	 * where -1 again means "take it from the toolbar theme".
	 */
	@Override
	protected final void applyThemeColors(int background, int foreground) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyColors(foreground);
	}

	/** Inflate the activity's main content layout. */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the banner after the base class's ad setup; onCreate also loads one into the same
	 * layout.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	/**
	 * Reads the playMode field at click time, so a preference change picked up in onStart applies
	 * to the next click.
	 */
	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24819");
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this playlist and this track.
	 */
	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * The binder is a ServiceBinder whose serviceRef.get() may return null. In that case the
	 * callback returns early and serviceBound stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Runs before the playlist handling so the bar reflects the service's live position
			// when it is already on this track.
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets our list. The player type 2 written here is the same value
				// the STATE_CHANGED receiver and the no-playlist branch below test for.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no track list yet, hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same track list already on the service, use its instance.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
							servicePlaylist.playbackState != PlaybackState.Playing &&
							servicePlaylist.playbackState != PlaybackState.Paused ) {
						// Service is idle on another track list, replace it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the menu so the go-to-track item reflects which playlist the service
				// now holds.
				supportInvalidateOptionsMenu();

				// Ensure status of current track is synchronized with state of playlist.
				if (audioService != null) {
					// When the service is paused on this exact item, this gives the same blink
					// handling that the Paused state gets in syncPlayerState and in the
					// STATE_CHANGED receiver.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// No playlist selected yet.
				// If the service is playing a list of this activity, show it.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adopts the service's list only if it has items, was set up with player type 2,
				// and names this class either exactly or through ownerName. The shown track then
				// becomes the service's current index.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String ownClassName = Podcast24819_Episode.this.getClass().getName();
					if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service goes away without an unbind. Nulling audioService sends every
		// helper down its no-service path.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Order matters: selectCache picks the shared cache file first, and loadAndMerge then folds
	 * this podcast's own file into it. onStart repeats the same pair when the service is already
	 * bound.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24819_cache.dat");

				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						// Status is always refreshed, but stored progress is applied only when the
						// service is not on this track; in that case setupSeekBar has already
						// shown the live position.
						updateStatus(playlistItem.uri);
						if (audioService == null ||
							!playlist.isSamePlaylist(  audioService.getPlaylist()) ||
							audioService.trackIndex != trackIndex) {
							updateProgress(playlistItem.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title resource.
		setActivityTitle(R.string.Podcast24819_activity_title);

		// Look for controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated before the buttons are looked up, because play, pause and the
		// buttons area come from episode_controls.
		if (stub != null) {
			// Any element with id=music_controls gets this layout.
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id it has in its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play, pause or buttons view opens the menu built in
			// onCreateContextMenu.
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
		if (sourceId == -1) {
			// Resolved by class-name string; loadTrack uses the result only to name the analytics
			// event.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24819");
		}
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes "Track", so this restores the saved index, which
			// may itself be -1.
			trackIndex = savedInstanceState.getInt("Track");
			// Loading happens here only if a playlist is already set; otherwise onStart loads the
			// restored index once it finds a playlist.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int tracknum = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24819_PlaylistManager.getCurrentPlaylist();
				loadTrack(tracknum);
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default accent color.
		applyColors(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast24819_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate, where it is reloaded if a playlist is present.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Adds an entry only if no item with that id is already present, so adding the same id twice
	 * yields one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int rez) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, rez);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View v, ContextMenu.ContextMenuInfo contextmenuinfo) {
		super.onCreateContextMenu(contextmenu, v, contextmenuinfo);
		if (contextmenu == null) {
			return;
		}
		contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// getCurrentUri resolves trackIndex again, so it names the same item as item here.
			if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentUri())) {
				// Not yet downloaded. May not yet be in cache.
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_DLPLAYITEM, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache reports none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or CANCELLED still allows it.
				boolean streamable = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(getCurrentUri());
					streamable = status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING &&
							status != CacheStatus.PAUSED;
				}
				if (streamable) {
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_STREAM_ITEM, R.string.audio_context_menu_stream);
				}
				// Pause and stop require the service to be on this playlist and this exact index;
				// stop also shows while paused.
				if (isServicePlayingTrack() && audioService.isPlaying()) {
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_PAUSE_ITEM, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_STOP_ITEM, R.string.audio_context_menu_stop);
				}
			} else {
				// Otherwise present the plain play options.
				if (audioService == null) {
					if (!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_PLAY_ITEM, R.string.audio_context_menu_play);
					}
				} else {
					if (!isServicePlayingTrack() || !audioService.isPlaying()) {
						addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_PLAY_ITEM, R.string.audio_context_menu_play);
					}
					if (isServicePlayingTrack() && audioService.isPlaying()) {
						addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_PAUSE_ITEM, R.string.audio_context_menu_pause);
					}
					if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_STOP_ITEM, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_REWIND_ITEM, R.string.audio_context_menu_rewind);
			}
			// Delete needs a local copy, which the first branch has already ruled out, so in
			// practice it appears only alongside the plain play options.
			if (audioCacheService.hasLocalFile(getCurrentUri())) {
				addMenuItem(contextmenu, PLAYBUTTON_MENUITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case PLAYBUTTON_MENUITEM_STREAM_ITEM:
			startPlayback(PlayMode.STREAM);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24819");
			return true;
		case PLAYBUTTON_MENUITEM_PLAY_ITEM:
			startPlayback(playMode);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24819");
			return true;
		case PLAYBUTTON_MENUITEM_PAUSE_ITEM:
			if (isServicePlayingTrack()) {
				pausePlayback();
			}
			return true;
		case PLAYBUTTON_MENUITEM_STOP_ITEM:
			// Stop is sent as a start command rather than a direct call, and only when the service
			// holds this playlist, whatever its track.
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			return true;
		case PLAYBUTTON_MENUITEM_REWIND_ITEM:
			if (isPlaylistActive()) {
				// Rewinds the service, then clears the stored progress of the playlist's current
				// item. The bar and time text are reset only when the service is on the shown
				// track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem pitem = playlist.getCurrentItem();
					if (pitem != null )
					{
						audioCacheService.setProgress(pitem.uri, 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case PLAYBUTTON_MENUITEM_DOWNLOAD:
			// A direct call when bound; otherwise a DOWNLOAD command with FROM_URI and AUTOPLAY
			// false, so downloading works before the binding arrives.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case PLAYBUTTON_MENUITEM_DLPLAYITEM:
			if (playlist != null) {
				AudioItem pitem = playlist.getItem(trackIndex);
				if (pitem != null) {
					// A fresh request code from RequestCodes.next keeps this PendingIntent from
					// being matched to an earlier one. The PendingIntent is handed to the cache
					// service to start playback of this track once its download finishes.
					int reqUnique = RequestCodes.next();
					PendingIntent playPending = Podcast24819.buildPlayPendingIntent(this, playlist, trackIndex, pitem.title, reqUnique);
					if (audioCacheService != null) {
						audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playPending);
					} else {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPending);
						startService(intent);
					}
					Analytics.logEvent("Podcast Episode", "Play", "Podcast24819");
				}
			}
			return true;
		case PLAYBUTTON_MENUITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case PLAYBUTTON_MENUITEM_CANCEL_DOWNLOAD:
			// Cancelling works only while bound; unlike download and delete, there is no command
			// fallback.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Example: the service plays track 5 of this playlist while track 3 is shown, so the item
		// is visible and loads 5. If the service is on track 3, or its current index is -1, the
		// item is hidden.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playing && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				// No playlist or service, nothing to go to.
				goToTrackItem.setVisible(false);
			}
		}
		// The download item needs a remote item with no local copy that canDownload allows. Cancel
		// needs the same plus a queued or running download. Delete needs a remote item with a
		// local copy.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			boolean downloadable;
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			downloadable = (item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()) ? true : false);
			}
		} else {
			// Download item is only available when we have an audio cache service.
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
	public void onStart() {
		super.onStart();

		// Falls back to the manager's current playlist. A remembered trackIndex takes priority
		// over the intent's TRACK_INDEX, and -1 from the intent loads nothing.
		if (playlist == null) {
			playlist = Podcast24819_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int target = intent.getIntExtra("TRACK_INDEX", -1);
					if (target != -1) {
						loadTrack(target);
					}
				}
			}
		}

		// Re-read on every start, so a change made in PodcastPreferences, which is opened from
		// this menu, takes effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// Service
		if (!serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Cache
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			// Starting the cache service before binding keeps it running as a started service
			// after onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24819_cache.dat");
		}

		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// arrive. The null checks prevent registering the same receiver twice.
		if (audioServiceReceiver == null) {
			// AudioServiceReceiver
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// FileDownloaderReceiver
			IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if (audioCacheReceiver == null) {
			// AudioCacheServiceReceiver
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// Fetches the seek bar again, since onStop nulls the cached reference. The rest of
		// setupSeekBar waits until audioService is set.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before audioCacheService is nulled below; requestSaveCache also
		// receives null if the service never bound.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Dropping the cached views makes the helpers look them up again through findViewById
		// after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it cannot touch the views after the activity is gone.
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Only share and preferences break out of the switch to reach startActivity below; every
		// other case returns directly.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			int messageId;
			if (playlist != null) {
				// Jumps to the playlist's current index; -1 or a missing playlist produces a toast
				// instead.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
					return true;
				} else {
					messageId = R.string.no_current_track;
				}
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.share:
			// Example: title T, artist A, album B gives "T (A, B) uri"; only album B gives "T (B)
			// uri"; no artist, album or date gives "T uri". An unparsable date is left out. If the
			// playlist exists but has no item at trackIndex, the subject becomes empty.
			String share = "";
			String subject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					share = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateCreated = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateCreated != null && dateCreated.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						share += " (";
						if (hasArtist) {
							share += artist;
							if (hasAlbum) {
								share += ", " + album;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateCreated);
								if (date != null) {
									share += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							share += album;
							if (hasDate) {
								Date date = DateParser.parse(dateCreated);
								if (date != null) {
									share += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateCreated);
							if (date != null) {
								share += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						share += ")";
					}
					share += " ";
					share += audioItem.uri;
				}
				subject = share;
			}
			// Plain-text send; the built subject is wrapped in the listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, subject));
			break;
		case R.id.download:
			// Same behavior as the context-menu download: a direct call when bound, otherwise a
			// DOWNLOAD command without autoplay.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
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
				Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.rewind:
			// Same steps as the context-menu rewind.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem pitem = playlist.getCurrentItem();
					if (pitem != null )
					{
						audioCacheService.setProgress(pitem.uri, 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	private void loadTrack(int trackIndex) {
		// If there is no playlist or getItem returns null, nothing changes, trackIndex included.
		// Otherwise the index is committed and every view, the status, the progress and the menus
		// are refreshed for the new item.
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				String trackName = track.title;
				String summary = track.description;
				String dateCreated = "";
				if (track.date != null && track.date.length() > 0) {
					Date date = DateParser.parse(track.date);
					Date now = new Date();
					if (date != null) {
						// Produces a relative span at minute resolution with abbreviated month and
						// relative words. A date that DateParser cannot parse is shown as its raw
						// text.
						dateCreated = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateCreated = track.date;
					}
				}

				this.trackIndex = trackIndex;
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackName);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to x_of_y.
					String status = getString(R.string.x_of_y,
							this.trackIndex + 1,
							playlist.size());
					if (trackText != null) {
						trackText.setText(status);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (dateCreated != null && dateCreated.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateCreated);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				TextView text = (TextView)findViewById(R.id.description_text);
				if (text != null) {
					// A null description shows the no_description text rather than an empty view.
					if (summary != null) {
						text.setText(summary);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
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
				updateStatus(track.uri);
				// Any download bar left from a previous track is hidden unless this track is
				// downloading right now.
				if (getStatus(track.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Duration is in seconds and the bar's max in milliseconds, so 90 becomes 90000. A
				// duration of 0 leaves the previous max in place.
				if (track.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}
				// syncPlayerState runs last so the live player state overrides the stored cache
				// status set above.
				updateProgress(track.uri);
				updateGoToTrackItem();
				updateMenuItems();
				syncPlayerState();

				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")",
						"Show Track", 
						trackName);
			}
		}
	}

	/**
	 * False without a cache service. A download is blocked while the track is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; CANCELLED or NONE allows it.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheStatus.QUEUED &&
		status != CacheStatus.DOWNLOADING &&
		status != CacheStatus.DOWNLOADED &&
		status != CacheStatus.PLAYING;
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		// Only DOWNLOADING counts here, not QUEUED. updateMenuItems uses this for the cancel item.
		return audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrack(String url) {
		// Null or empty never matches, so the "" that getCurrentUri returns when no track is shown
		// cannot be matched by an event.
		return url != null && url.length() > 0 && url.equals(getCurrentUri());
	}

	private CacheStatus getStatus(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheStatus.NONE;
	}

	private void setStatusFromCache(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void updateStatus(String uri) {
		// Without the cache service the text is left unchanged.
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			setStatusFromCache(status);
		}
	}

	/**
	 * The stored value is in milliseconds. A value of 0 resets the bar and the time text to the
	 * start.
	 */
	private void updateProgress(String trackUri) {
		if (audioCacheService != null) {
			int secs = audioCacheService.getProgress(trackUri);
			// A stored value of 0 or less, or a missing bar, resets the bar and the time text to
			// the start.
			if (secs > 0 && getSeekBar() != null) {
				seekBar.setProgress(secs);
				setCurrentTimeText(TimeFormatter.format(secs));
			} else {
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private SeekBar getSeekBar() {
		// Looked up lazily because onStop nulls the field and setupSeekBar replaces it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isPlaylistActive() {
		// True when the service holds this playlist, whatever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isTrackPlaying() {
		// Compares only the playlist's own current index with the shown one; the service is not
		// consulted.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isServicePlayingTrack() {
		// The strictest check: the service must hold this playlist and be on the shown index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			// Example: shown 2, playlist's current index 4, service on this playlist, so the item
			// becomes visible. The menu is invalidated only when visibility actually changes.
			boolean visible = goToTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && ! isTrackPlaying();
			if (visible != shouldBeVisible) {
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the stored items, and rebuilds
	 * the menu only if at least one of them changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {

			String uri = getCurrentUri();
			boolean downloadable;

			AudioItem item = playlist.getItem(trackIndex);
			downloadable = (item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(uri);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(uri);
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()) ? true : false;
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

		} else {
			// Download item is only available when we have an audio cache service.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void pausePlayback() {
		// Works only when the service is on this exact track. The cache status is set to PAUSED
		// before the PAUSE command is sent to the service.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	private void syncPlayerState() {
		// Applies the same state-to-display mapping as the STATE_CHANGED receiver, but reads the
		// service's state directly. loadTrack calls it so a newly shown track matches the player
		// at once.
		if (audioService != null) {
			setControlsPlaying(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				// A cache status such as DOWNLOADED or STREAMING wins over the PLAYING fallback.
				setStatusFromCache(getCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				setStatusFromCache(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				setStatusFromCache(getCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Buffering is shown only for remote items the cache holds no local copy
						// of.
						if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void resetProgress() {
		// Resets the bar if one is found; the time text is reset to "0:00" in any case.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setupSeekBar() {
		// Always re-fetched, so a layout re-inflated after onStop still gets the listener. Nothing
		// else happens until audioService is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean servicePlayingTrack = samePlaylist && audioService.trackIndex == trackIndex;
			// Two sources: the live duration and position when the service is prepared and on this
			// track; otherwise the progress stored in the cache for this item. Without either, the
			// bar is set to 0.
			if (audioService.isPrepared() && servicePlayingTrack) {
				int secs = audioService.getDuration();
				seekBar.setMax(secs);
				int tz = audioService.getPosition();
				String timeText = "0:00";
				if (tz > 0) {
					seekBar.setProgress(tz);
					timeText = TimeFormatter.format(tz);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(timeText);
				tz = audioService.getDuration();
				timeText = "0:00";
				if (tz > 0) {
					timeText = TimeFormatter.format(tz);
				}
				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					// Starts the once-a-second refresh loop, which reposts itself only while the
					// service keeps playing.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && track != null) {
					String timeText = "0:00";
					int secs = audioCacheService.getProgress(track.uri);
					if (secs > 0) {
						seekBar.setProgress(secs);
						timeText = TimeFormatter.format(secs);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(0);
				}
			}
			// Each call installs a new listener that replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress,
						boolean fromUser) {
					// Only user drags act. The service seeks only if it is on this track, but the
					// time text and stored progress always update, so dragging while another track
					// plays sets this track's resume point.
					if (fromUser && audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean servicePlayingTrack = samePlaylist && audioService.trackIndex == trackIndex;
						if (servicePlayingTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// The pause control is shown only when the service is playing this very track.
			setControlsPlaying(audioService.isPlaying() && servicePlayingTrack);
		}
	}

	private void setControlsPlaying(boolean isPlaying) {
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
			// Exactly one of play and pause is visible, and a tap on the whole buttons area does
			// what the visible button does.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {
			// Ends the loop once onStop has nulled the bar or the service is gone.
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean servicePlayingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				// Another track playing leaves the bar alone, but the loop keeps running while the
				// service plays.
				if (servicePlayingTrack) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// While paused the bar is refreshed once and the loop stops; the next setupSeekBar
				// during playback restarts it.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	private void startPlayback(PlayMode mode) {
		// Nothing happens for an invalid index. Otherwise the service is given this playlist with
		// autoplay before any command is sent, so the PLAY command's TRACK_INDEX refers to this
		// list.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null ) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The resume point is taken from the bar and written to the cache, so the
					// stored progress matches where playback will start.
					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatusFromCache(CacheStatus.PLAYING);
					startAndBind(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					// A podcast audio file.
					if (audioCacheService != null) {
						if (audioCacheService.hasLocalFile(item.uri)) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The label is STREAMING only if the service's current item is this
							// URI and it is streaming; otherwise PLAYING.
							setStatusFromCache(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
									CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAndBind(intent);
						} else {
							// A non-stream mode downloads with autoplay instead of playing:
							// nothing is sent to the audio service here, and canDownload silently
							// skips a track that is already queued, downloading, downloaded or
							// playing.
							if (mode != PlayMode.STREAM) {
								if (canDownload(item.uri)) {
									String file = item.uri;
									if (file != null && file.length() > 0) {
										// Downloads require external storage; without it the user
										// gets a toast and nothing starts.
										if (StorageUtils.isExternalStorageAvailable()) {
											audioCacheService.setProgress(item.uri, getSeekPosition());
											// Passes true where the plain download paths pass
											// false. A false result from startDownload is reported
											// with a toast.
											if (!audioCacheService.startDownload(file, true)) {
												Toast.makeText(this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							} else {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
										null,
										getApplicationContext(),
										AudioService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// The label is PLAYING only if the service's current item is this
								// URI and it is playing a local file; otherwise STREAMING.
								setStatusFromCache(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
										CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAndBind(intent);
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// Returns 0 when no seek bar exists, so playback then starts at the beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex; the receivers' non-empty
		// checks mean "" never matches an event.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	private void startAndBind(Intent intent) {
		// The start command carries the action. Binding uses the same intent only if not yet
		// bound; if already bound, the bar is refreshed for the new playback.
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	private void stopBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void startBlink() {
		if (blinkTask != null && timeCurrentText != null) {
			blinkTask.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time text on each tick.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() { @Override public void run() {
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = ! blinkVisible;
		}
	} });

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem playingItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// Handles the event only for player type 2, with a playlist and an item, and with
				// the playlist's current index equal to the shown track. Example: the service
				// playing track 4 while track 2 is shown resets the bar and shows the play button.
				if (playerType == 2 && playlist != null && playingItem != null && playlist.getCurrentIndex() == trackIndex) {
					if (playingItem.isSameAs(playlist.getCurrentItem())) {
						PlaybackState st = PlaybackState.valueOf(state);
						boolean isPlaying = st == PlaybackState.Playing;
						setControlsPlaying(isPlaying);
						if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
							setupSeekBar();
							startBlink();
							setStatusFromCache(getCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
						} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
							stopBlink();
							setStatusFromCache(CacheStatus.PAUSED);
						} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
							resetProgress();
							startBlink();
							setStatusFromCache(getCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
						} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
							startBlink();
							if (playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null) {
									if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						// The go-to-track item is re-checked only when playback reaches Playing.
						if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
							updateGoToTrackItem();
						}
					} else {
						resetProgress();
						setControlsPlaying(false);
						startBlink();
					}
				} else {
					resetProgress();
					setControlsPlaying(false);
					startBlink();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Only positions for the shown track move the bar, and each one is also stored as
				// that track's resume point.
				if (isCurrentTrack(file)) {
					int secs = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(secs);
						setCurrentTimeText(TimeFormatter.format(secs));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, secs);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored on this screen.
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Shadows the field, hence the qualified access. The screen follows the service to
				// the new track only when the service holds this playlist and the index differs.
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast24819_Episode.this.trackIndex && Podcast24819_Episode.this.isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					setStatusFromCache(CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Events for any other URI are ignored, including the "" of an empty screen.
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
					long downloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, both the text and the bar update; the bar hides once
					// drawn reaches total. With an unknown total (0), only the byte count is
					// shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// The long byte counts are converted to int units because ProgressBar's
						// max and progress are ints.
						int iDrawn = TimeFormatter.toProgressUnits(downloaded);
						int iTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(iTotal);
							downloadProgress.setProgress(iDrawn);
							downloadProgress.setVisibility(iDrawn < iTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
					setStatusFromCache(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A server or client message, when present, is shown; otherwise the
						// generic ERROR label.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache was loaded.
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24819_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has been started.
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A download completed or the file was already cached; mark it DOWNLOADED.
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// Only the shown track's completion hides the bar and refreshes the menus and
					// status.
					if (url.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusFromCache(CacheStatus.DOWNLOADED);
						if (url != null && audioCacheService != null && playlist != null) {
							// When the service is on this track, its current position is stored
							// together with DOWNLOADED so the resume point survives. With the
							// service elsewhere, only the status is updated.
							int seekTo = -1;
							// The position is read only when the service is on this track;
							// otherwise seekTo stays -1 and only the status is written.
							if (isServicePlayingTrack()) {
								seekTo = audioService.getPosition();
							}
							if (seekTo != -1)
							{
								audioCacheService.setProgressWithStatus(url, seekTo, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUri())) {
						// The deleted message stays for 4.5 seconds, then the status is restored
						// from the player's state or, failing that, from the cache.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusFromCache(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusFromCache(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusFromCache(audioCacheService.getStatus(getCurrentUri()));
										}
									} else {
										if (audioCacheService != null) {
											setStatusFromCache(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast24819_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Shows CANCELLED and refreshes the menus, so download can be offered again.
					if (uri.equals(getCurrentUri())) {
						setStatusFromCache(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Same message choice as the downloader's ERROR event, but the
							// download bar is left as is.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromCache(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
						if (status != null) {
							// The status name in the extra must match a CacheStatus constant; the
							// label and menus then follow it.
							CacheStatus state = CacheStatus.valueOf(status);
							setStatusFromCache(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
