/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart binds the audio playback service and the audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers, so service calls and broadcasts only reach this screen
 * between those callbacks. loadTrack fills the header views for trackIndex and then syncs the seek
 * bar, status text and menus from whatever service state is available. The service connection
 * callbacks and the broadcast receivers re-run parts of that same sync as state arrives. Play,
 * pause, download, delete, rewind and stop requests go to the services directly when they are
 * bound, and most of them fall back to start-service intents otherwise.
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

/**
 * Each check of whether the service is on this episode compares the playlist through
 * isSamePlaylist and the service's trackIndex against this activity's trackIndex. Both fields
 * therefore have to describe the shown episode together, and loadTrack sets trackIndex only after
 * it has found an item in playlist.
 */
public class Podcast24908_Episode extends AndromoActivity {

	/**
	 * -1 means the index has not been looked up yet; onCreate resolves it once, and loadTrack uses
	 * it only to build the analytics label.
	 */
	int activityIndex = -1;
	/**
	 * Static, so it is shared by every instance; it gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static and shared across instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	/**
	 * May be swapped for the service's own instance when isSamePlaylist matches, after which the
	 * activity and the service read the same current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded; onSaveInstanceState stores it under "Track" and onStart reloads
	 * it when it is set.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The three receivers are non-null only while registered: onStart creates and registers them,
	 * and onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The views below are looked up lazily by their setters; onStop clears statusView and seekBar
	 * so the next use finds them again.
	 */
	private TextView statusView;
	private ProgressBar downloadProgress;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Starts false, so the first blink tick hides the time, the second shows it, and so on for as
	 * long as the timer runs.
	 */
	private boolean textBlinkVisible;
	/**
	 * The runnable applies the current flag and then inverts it, so the time text flips visibility
	 * once per BlinkTimer tick.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is only set once setCurrentTimeText has run, so there is nothing to
			// blink before that.
			if (currentTimeView == null)
				return;
			currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			textBlinkVisible = !textBlinkVisible;
		}
	});

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set only when applyThemeColors receives a primary color other than 0xffffffff.
	 */
	private int backgroundColor;

	/**
	 * Fixed at true, so onCreateOptionsMenu always pins the share item as an action.
	 */
	private boolean showShareAction = true;

	/**
	 * Defaults to STREAM and is replaced from PodcastPreferences on each onStart; the play button
	 * and the context Play entry pass it to startPlayback.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Created during construction, so it posts to the thread that built the activity; the DELETED
	 * handler uses it to restore the real status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default accent used until applyAccentColor receives a color or resolves one from the theme.
	 */
	private int accentColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, which is why each update checks them for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Plays in the mode chosen in preferences and then logs a Play analytics event with the string
	 * below as its label.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playbackSource);

			String downloadPerVisitOrUser = "Podcast24908";
			Analytics.logEvent("Podcast Episode", "Play", downloadPerVisitOrUser);
		}
	}

	/**
	 * Pauses only if the service is currently on this episode; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Reconciles this activity's playlist with the one the audio service already holds, so that
	 * opening an episode does not interrupt other playback in progress.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef; if that returns null, the
			// connection is ignored and nothing is marked connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
				return;

			audioServiceConnected = true;

			// setupSeekBar does nothing until audioService is set, so it is run again now that the
			// service is available.
			setupSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this playlist and tagged with player type 2, the same
				// value that startPlayback and the state broadcasts use for this screen.
				if (servicePlaylist == null || servicePlaylist.size() == 0) { // Set the new playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When the playlists match, the service's instance is used so that its current
					// index and playback state are read directly.
					if (playlist.isSamePlaylist(servicePlaylist)) { // If playlists are equal, use the service's one
						playlist = servicePlaylist;
					} else {
						// A different playlist replaces the service's only when that playlist is
						// not Preparing, Playing or Paused; otherwise this screen just shows its
						// own track without taking over playback.
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
							// The service is idle. Use this playlist.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can recompute the goto and
				// download items now that the service is known.
				Podcast24908_Episode.this.supportInvalidateOptionsMenu();

				// Blinking applies only when the playlist's current index is the shown track and
				// the service is paused on that same item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						// Blink the time while paused
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
			else
			{// Take over the service's playlist if it belongs to this activity
				// No playlist of its own: the service's playlist is adopted only if it is
				// non-empty, has player type 2, and its owner matches this class name exactly or
				// by containment of ownerName.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() <= 0 || audioService.getPlayerType() != 2)
				 	return;

				String activityName = Podcast24908_Episode.this.getClass().getName();
				if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName))
				{
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioServiceBinding is not reset here; onStop resets it.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	private boolean audioServiceConnected;
	private AudioService audioService;
	private boolean audioServiceBinding;

	/**
	 * Loads the shared cache file first and then merges this podcast's cache file, so the
	 * per-podcast entries are applied on top of the shared ones.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Marked bound even when the reference is null, which stops onStart from binding again
			// until onStop clears the flag.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.loadCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24908_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// While the service plays this exact track, the POSITION_CHANGED
						// broadcasts keep the seek bar current, so the stored cache position is
						// not applied over the live one.
						boolean playlistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if (!playlistPlaying) // When playing, the position is updated from the progress broadcast
							updateProgressFromCache(audioItem.uri);
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;

	/**
	 * Prefers the cache's status and falls back to defaultResult only when the cache reports NONE
	 * or is unbound. For example, if the cache reports DOWNLOADED for the current uri, a Playing
	 * state shows DOWNLOADED; if it reports NONE, it shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileToCheck, CacheItem.CacheStatus defaultResult) {
		CacheItem.CacheStatus result = audioCacheService != null ? audioCacheService.getStatus(fileToCheck) : CacheItem.CacheStatus.NONE;
		if (result != CacheItem.CacheStatus.NONE)
			return result;

		return defaultResult;
	}

	/**
	 * A one-second polling loop: each run updates the seek bar and reposts itself only while the
	 * service is playing, so a pause or stop ends the chain. setupSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			// seekBar is null after onStop, so a run that is already posted exits there and the
			// chain stops.
			if (seekBar == null || audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// The bar moves only when the service is on this playlist and this track; for other
			// tracks the loop keeps going without touching the bar.
			boolean playlistOnCurrentTrack = playlistPlaying && audioService.trackIndex == trackIndex;
			if (playlistOnCurrentTrack) {
				int currentPosition = audioService.getPosition();
				// Positions are in milliseconds, the same unit as the seek bar's max; zero or a
				// negative value shows "0:00".
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * 0xffffffff means take the accent from the theme: the toolbar_theme attribute's text color is
	 * used, and if the attribute resolves to 0 the previous accent is kept. The result tints the
	 * play and pause icons and colors five text views.
	 */
	private void applyAccentColor(int accentColor)
	{
		if (accentColor == 0xffffffff)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// SRC_IN replaces the icon's colors with the accent while keeping the icon's alpha, so the
		// shape stays the same.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
	}

	/**
	 * A primary color of 0xffffffff leaves the backgrounds alone; any other value paints both the
	 * controls bar and the episode header.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor)
	{
		if (primaryColor != 0xffffffff)
		{
			backgroundColor = primaryColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(backgroundColor);
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null)
				ll.setBackgroundColor(backgroundColor);
		}
		applyAccentColor(accentColor);
	}

	@Override
	protected final boolean isHomeActivity() {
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
		return getString(R.string.Podcast24908_activity_title);
	}

	/**
	 * Ads depend only on the shared gate and the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * finish is called before super.onBackPressed, so the activity closes whether or not the base
	 * class also does.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Branches that return true skip
	 * the analytics line at the end; 14 and 15 break out and log a Play event, and so does 11 when
	 * it finds an item, because its break leaves the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The download gets a pending intent that points back at this playlist and
						// track, and the autoplay flag is set along with it.
						final int requestCode = RequestCodes.next();
						final PendingIntent notificationPendingIntent = Podcast24908.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
						{
							// When the cache service is bound, it is called directly; otherwise
							// the same request is sent as a DOWNLOAD intent whose extras carry the
							// uri, the autoplay flag and the pending intent.
							audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, notificationPendingIntent);
						}
						else
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", notificationPendingIntent);
							startService(intent);
						}
						break;
					}
				}

			} return true;
			// Plain download with autoplay off, by direct call or intent as in the entry above.
			case 12: {
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}

			} return true;
			// Cancel only works while the cache service is bound; there is no intent fallback.
			case 13: {
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}

			} return true;
			// Forces streaming whatever the preference says.
			case 14: {
				startPlayback(PlayMode.STREAM);

			} break;
			case 15: {
				startPlayback(playbackSource);

			} break;
			// Pauses only if the service is on this playlist and on the shown track.
			case 16: {
				if (isCurrentTrackPlaying())
					pausePlayback();
			} return true;
			// Stop applies when the service holds this playlist, even if it is playing a different
			// track of it.
			case 17: {
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}

			} return true;
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item, which may not be the shown track. The seek bar is reset only when the
			// service is on the shown track.
			case 18: {
				if (isPlaylistPlaying())
				{
					// Rewind the episode to the beginning
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

			} return true;
			// Delete works by direct call when bound, or else by a DELETE intent carrying the uri.
			case 19: {
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

			} return true;
			default:
				return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast24908");

		return true;
	}

	/**
	 * Builds the controls, wires the play, pause and buttons views to both click listeners and the
	 * context menu, and loads the track named by the saved state or the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24908_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 leaves the inflated root with its own layout id instead of assigning a new one.
			stub.setInflatedId(-1);
			// Inflate layout
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved once per instance; loadTrack uses it for the analytics activity name.
		if (activityIndex == -1)
			activityIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24908");

		// "Track" is always written by onSaveInstanceState; the track is loaded here only if a
		// playlist is already present, and otherwise onStart loads it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null)
			{
				// -1 is used when the extra is absent; loadTrack ignores any index that has no
				// item, leaving trackIndex unchanged.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24908_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xffffffff makes applyAccentColor resolve the accent from the toolbar theme.
		applyAccentColor(0xffffffff);
	}

	/**
	 * Adds an item only when no item with that id exists yet, so requesting the same id twice
	 * yields a single entry.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId)
	{
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	/**
	 * Forces the time visible after stopping, because the last blink tick may have left it hidden;
	 * it does nothing until currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * The menu is built on each long press from the current cache and service state; without a
	 * bound cache service or a playlist it shows only the header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {

			AudioItem audioItem = playlist.getItem(trackIndex);
			// A remote, uncached episode gets download, cancel, stream, pause and stop entries; a
			// local, asset or already-cached one gets play, pause and stop entries.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {

				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheStatus status;
				// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED; for example, QUEUED or NONE shows it.
				boolean showStream = audioCacheService != null && (status = audioCacheService.getStatus(getCurrentUri())) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
				if (showStream)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

				if (isCurrentTrackPlaying() && audioService.isPlaying() ) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {

				// With no service bound, isCurrentTrackPlaying is false, so the condition
				// short-circuits and Play is added without touching audioService.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}

			}

			// Rewind depends only on the seek bar being past 0, not on whether anything is
			// playing.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isCached(getCurrentUri()))
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);

		}

	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later updates can toggle
	 * them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflated menu to the base class's createOptionsMenu for its own items.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep ticking after the activity is destroyed.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);

			Playlist currentPlaylist = Podcast24908_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one; otherwise the current one is
			// kept.
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// -1 means the new intent names no track, and the shown track stays.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.goto_current_track:
				// Jumps to the playlist's current index; -1 means nothing is current, and a toast
				// says so.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return true;

			case R.id.download:

				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;

			case R.id.cancel_download:

				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}

				return true;

			case R.id.delete:

				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}

				return true;

			case R.id.rewind:
				// Same rewind steps as the context-menu entry: seek to 0, clear the current item's
				// stored progress, and reset the bar only when the service is on the shown track.
				if (isPlaylistPlaying())
				{
					// Rewind the episode to the beginning
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case R.id.stop:
				// Stop is sent as an intent only when the service holds this playlist.
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;

			// Builds "title (artist, category, date) uri", leaving out missing parts. Example:
			// title "Ep 5", artist "A", no category and a parsable date gives "Ep 5 (A, <formatted
			// date>) <uri>". A date that DateParser cannot parse is dropped, so a date-only item
			// then yields "Ep 5 () <uri>".
			case R.id.share:
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					// With a playlist present, the text starts empty and stays empty if trackIndex
					// has no item; the activity title is used only when there is no playlist.
					shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String category = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasCategory || hasDate)
							title += " (";
						if (hasArtist) {
							title += artist;
							if (hasCategory)
								title += ", " + category;
							if (hasDate)
							{
								Date dt = DateParser.parse(date);
								if (dt != null)
									title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasCategory) {
							title += category;
							if (hasDate) {
								Date dt = DateParser.parse(date);
								if (dt != null)
									title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasDate)
						{
							Date dt = DateParser.parse(date);
							if (dt != null)
								title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						if (hasArtist || hasCategory || hasDate)
							title += ")";
						shareText = title + " ";
						shareText += audioItem.uri;
					}
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is placed into the listening_to string and sent as plain
				// EXTRA_TEXT.
				String subject = getString(R.string.listening_to, shareText);
				intent.putExtra(Intent.EXTRA_TEXT, subject);

				startActivity(intent);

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

		// Goto is shown when the service holds this playlist and the playlist's current index is
		// set and differs from the shown track.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrack = playlist.getCurrentIndex();
				boolean multipleTracks = currentPlaylistTrack != -1 && currentPlaylistTrack != trackIndex;
				gotoCurrentItem.setVisible(playlistPlaying && multipleTracks);

			} else
				gotoCurrentItem.setVisible(false);
		}

		// Download needs a remote, uncached item whose status allows a new download; cancel needs
		// QUEUED or DOWNLOADING; delete needs a remote, cached item.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileToCheck = getCurrentUri();

			boolean isDownloadable = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				boolean featureEnabled = audioItem.isRemote();
				boolean fileCached = audioCacheService.isCached(fileToCheck);
				isDownloadable = featureEnabled && !fileCached;
			}

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && isDownloadable(fileToCheck));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileToCheck));

			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));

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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate so the same episode reopens after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are loaded first, then the play mode is read, the
	 * services are bound, the receivers are registered, and finally the seek bar is synced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast24908_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// A trackIndex kept from the saved state or an earlier start takes priority over the
			// intent's TRACK_INDEX extra.
			boolean trackIsLoaded = this.trackIndex != -1;
			if (trackIsLoaded)
				loadTrack(this.trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playbackSource = PodcastPreferences.getPlayMode(this);

		// The binding flag stops a second bind while the first is still pending; the START intent
		// carries player type 2.
		if (!audioServiceConnected && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it is not tied only to this binding;
		// if it is already bound, its cache files are reloaded instead.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24908_cache.dat");
		}

		// Each receiver is registered with the local broadcast manager only if it is not already
		// registered, so repeated starts without a stop do not register twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Runs here too, in case the audio service was already bound before this start.
		setupSeekBar();
	}

	/**
	 * Two modes: while the service is active on this exact track, the bar shows the live position
	 * and duration and polling starts; otherwise the bar shows the position stored in the cache
	 * for the shown item.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playlistOnCurrentTrack = playlistPlaying && audioService.trackIndex == trackIndex;

			boolean duringPlay = audioService.isActive();
			if (duringPlay && playlistOnCurrentTrack)
			{
				// Duration and position come from the service in milliseconds, the same unit
				// loadTrack uses when it sets the max from the item's duration in seconds.
				int maxTrackPosition = audioService.getDuration();
				seekBar.setMax(maxTrackPosition);

				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

			}
			else
			{ // Restore the position stored in the cache

				// This branch does not set the max; the bar keeps the one loadTrack derived from
				// the item's duration.
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null)
				{
					int positionFromCache = audioCacheService.getProgress(audioItem.uri);
					if (positionFromCache > 0)
					{
						int progress = positionFromCache;
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// Replaces any earlier listener, since this method runs on each start, connection and
			// Playing state.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here; the setProgress calls made by the updater and
					// broadcasts also fire this callback but are ignored, so they do not cause
					// seeks.
					if (fromUser && audioService != null) {
						boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistOnCurrentTrack = playlistPlaying && audioService.trackIndex == trackIndex;
						if (playlistOnCurrentTrack)
						{
							// A drag seeks the service only when it is on this track; otherwise
							// the position is just stored in the cache, and startPlayback later
							// sends it as the resume point.
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));

						String fileToCheck = getCurrentUri();
						if (audioCacheService != null)
							audioCacheService.setProgress(fileToCheck, progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

			});

			// Shows Pause only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && playlistOnCurrentTrack);
		}
	}

	/**
	 * True for any track of this playlist and any playback state, as long as the service holds the
	 * same playlist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's trackIndex.
	 */
	private boolean isPlaylistOnCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Marks the cache entry PAUSED before sending the PAUSE intent, and only when the service is
	 * on the shown track.
	 */
	private void pausePlayback() {
		boolean playlistPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean playlistOnCurrentTrack = playlistPlaying && audioService.trackIndex == trackIndex;

		if (audioService != null && playlist != null && playlistOnCurrentTrack)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(playIntent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save runs before unbinding, while audioCacheService still refers to the bound
		// service; the next lines clear that reference.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Resetting both flags lets the next onStart bind again.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * The seek bar's progress in milliseconds is used as the resume position; without a seek bar
	 * it is 0.
	 */
	private int getSeekPosition()
	{
		int currentPosition = 0;
		if (getSeekBar() != null)
			currentPosition = seekBar.getProgress();
		return currentPosition;
	}

	/**
	 * Returns "" when there is no playlist or item; the receivers reject empty URIs, so an empty
	 * result never matches a broadcast.
	 */
	private String getCurrentUri()
	{
		String result = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				result = audioItem.uri;
		}
		return result;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Ignores an index with no item, so trackIndex only ever points at an existing item. Position
	 * text example: trackIndex 2 in a 10-item playlist passes 3 and 10 to x_of_y.
	 */
	private void loadTrack(final int trackIndex)
	{
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		this.trackIndex = trackIndex;

		final String title = audioItem.title;
		final String description = audioItem.description;
		final String date = audioItem.date;
		String dateRelative = "";
		// Relative time with minute resolution; a date that cannot be parsed is shown as the raw
		// string.
		if (date != null && date.length() > 0) {
			Date dt = DateParser.parse(date);
			Date now = new Date();
			if (dt != null)
				dateRelative = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateRelative = date;
		}

		TextView text = (TextView) findViewById(R.id.title_text);
		if (text != null)
			text.setText(title);

		text = (TextView) findViewById(R.id.track_text);
		// trackIndex was just set from a found item, so this branch shows the "x of y" text.
		if (this.trackIndex != -1 && playlist != null) {
			final String posText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (text != null)
			{
				text.setText(posText);
				text.setVisibility(View.VISIBLE);
			}
		} else if (text != null)
			text.setVisibility(View.GONE);

		text = (TextView) findViewById(R.id.date_text);
		boolean hasDateString = dateRelative != null && dateRelative.length() > 0;
		if (hasDateString)
		{
			if (text != null)
			{
				text.setText(dateRelative);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if (text != null)
			text.setVisibility(View.GONE);

		text = (TextView) findViewById(R.id.description_text);
		if (text != null)
			text.setText(description != null ? description : getString(R.string.no_description));

		// participants stays empty, so hasParticipants is false and the artist heading, line and
		// text are hidden.
		String participants = "";
		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		text = (TextView) findViewById(R.id.artist_text);
		boolean hasParticipants = participants.length() > 0;

		if (hasParticipants)
		{
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(participants);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		updateCacheStatus(audioItem.uri);
		// The download bar stays only while the cache reports DOWNLOADING for this uri.
		if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The item duration is in seconds and the bar works in milliseconds; for example, 1800 s
		// gives a max of 1,800,000.
		if (audioItem.duration > 0) // duration, in seconds
		{
			String format = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTimeText(format);

			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000); // The seekbar works with milliseconds
		}

		// Cached progress is applied first; refreshPlaybackState can then overwrite it through
		// setupSeekBar with the live position when the service is playing.
		updateProgressFromCache(audioItem.uri);

		updateGotoTrackItem();
		updateDownloadMenuItems();
		refreshPlaybackState();

		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast24908_Episode.this, activityIndex) + ")", "Show Track", title);
	}

	private boolean isDownloading(String fileToCheck) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileToCheck);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, NONE
	 * included; when the cache service is unbound, it returns false.
	 */
	private boolean isDownloadable(String fileToCheck)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileToCheck);
		return (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Drives the cancel entries in the context menu and in onPrepareOptionsMenu; false when the
	 * cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileToCheck) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileToCheck);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * A null or empty uri never counts as the current track, even when getCurrentUri also returns
	 * "".
	 */
	private boolean isCurrentTrack(String fileToCheck)
	{
		String currentFile = getCurrentUri();
		return fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(currentFile);
	}

	private CacheItem.CacheStatus getCacheStatus(String fileToCheck) {
		return audioCacheService != null ? audioCacheService.getStatus(fileToCheck) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label from getLabel.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		CacheItem.CacheStatus currentCacheStatus = status;

		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				statusView.setText("");
			} else {
				String cacheStatus = currentCacheStatus.getLabel(this);
				statusView.setText(cacheStatus);
			}
		}

	}

	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	private void updateCacheStatus(String fileToCheck) {
		if (audioCacheService != null)
			updateStatusText(audioCacheService.getStatus(fileToCheck));
	}

	/**
	 * With no stored position, or no bound cache service, the bar and time reset to zero.
	 */
	private void updateProgressFromCache(String fileToCheck) {
		int positionFromCache = audioCacheService != null ? audioCacheService.getProgress(fileToCheck) : 0;
		if (positionFromCache > 0)
		{
			if (getSeekBar() != null) {
				seekBar.setProgress(positionFromCache);
				setCurrentTimeText(TimeFormatter.format(positionFromCache));
			}
		}
		else
		{
			resetProgress();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Looks the bar up again after onStop has cleared it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Handles playback broadcasts from the audio service: state changes update the controls for
	 * the shown track, positions move the bar and are saved, and track changes load the new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

				final AudioService.PlaybackState playbackState;
				// A state change counts only when it is for player type 2, there is a playlist,
				// the playlist's current index is the shown track, and the broadcast item is that
				// same item; anything else resets the controls to idle.
				boolean playlistPlaying = playerType == 2 && playlist != null;
				boolean broadcastIsRelevant = playlistPlaying && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem());
				if (broadcastIsRelevant)
				{
					// The STATE extra must be the exact name of a PlaybackState constant for
					// valueOf to accept it.
					playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						stopBlink();
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlink();
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// "Buffering" is shown only for remote items that are not cached.
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Accepted only for the shown uri; the position is saved to the cache too, so a
				// later visit resumes there.
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentTrack(fileToCheck)) {

					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(fileToCheck, seekPosition);
				}

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 (extra absent) is passed to loadTrack, which ignores it because no item has
				// that index.
				final int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if (isPlaylistPlaying() && newTrackIndex != Podcast24908_Episode.this.trackIndex)
					loadTrack(newTrackIndex);


			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					updateStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * The menu is invalidated only when visibility actually changes, so repeated Playing
	 * broadcasts do not rebuild it.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean isPlayingWithDifferentIndex = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isPlaylistOnCurrentTrack();
			if (gotoCurrentItem.isVisible() != isPlayingWithDifferentIndex)
			{
				gotoCurrentItem.setVisible(isPlayingWithDifferentIndex);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Mirrors the state-change receiver but reads the service directly; unlike that path, it does
	 * not check that the service is on the shown track before updating the buttons and status.
	 */
	private void refreshPlaybackState() {

		if (audioService == null)
			return;

		updatePlayPauseButtons(audioService.isPlaying());

		final AudioService.PlaybackState playbackState = audioService.getState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			updateStatusText(status);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			updateStatusText(status);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}

	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible, and a tap anywhere on the buttons area triggers
	 * the matching action.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Local files and assets play directly, live streams do nothing, and remote items play from
	 * the cache if cached, stream in STREAM mode, and otherwise start a download.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// The playlist is handed to the service before the PLAY intent, so the intent's
		// TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;

		if (audioItem.isLocalFile()) {

			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			// The seek bar's position in milliseconds is sent as SEEK_TO and also stored in the
			// cache, so playback starts where the bar shows.
			int currentPosition = getSeekPosition();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);

			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, currentPosition);

			updateStatusText(CacheItem.CacheStatus.PLAYING);

			startAndBindAudioService(playIntent);

		} else if (audioItem.isAsset()) {

			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

			int currentPosition = getSeekPosition();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);

			if (audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, currentPosition);

			updateStatusText(CacheItem.CacheStatus.PLAYING);

			startAndBindAudioService(playIntent);

		} else if (audioItem.isLiveStream()) {

		} else if (audioItem.isRemote()) {

			if (audioCacheService != null) {

				// Play local file
				if (audioCacheService.isCached(audioItem.uri)) {

					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

					int currentPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);

					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, currentPosition);

					CacheItem.CacheStatus status;
					// STREAMING is shown while the service still streams this same track;
					// otherwise PLAYING.
					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming())
						status = CacheItem.CacheStatus.STREAMING;
					else
						status = CacheItem.CacheStatus.PLAYING;
					updateStatusText(status);

					startAndBindAudioService(playIntent);

				}
				// Stream episode
				else if (playMode == PlayMode.STREAM) {
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

					int currentPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);

					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.uri, currentPosition);

					CacheItem.CacheStatus status;
					// PLAYING is shown if the service already plays this track from a local file;
					// otherwise STREAMING.
					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
						status = CacheItem.CacheStatus.PLAYING;
					else
						status = CacheItem.CacheStatus.STREAMING;
					updateStatusText(status);

					startAndBindAudioService(playIntent);

				} else {

					// Download the episode
					if (isDownloadable(audioItem.uri)) {
						String fileToCheck = audioItem.uri;
						if (fileToCheck != null && fileToCheck.length() > 0) {
							// The download starts only with external storage available; each
							// failure path shows a toast instead.
							if (StorageUtils.isExternalStorageAvailable()) {
								int progress = getSeekPosition();
								audioCacheService.setProgress(audioItem.uri, progress);
								boolean downloading = audioCacheService.startDownload(fileToCheck, true);
								if (!downloading) {
									String errorMessage = getString(R.string.error_unable_to_start_download);
									Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								String errorMessage = getString(R.string.error_external_storage_not_available);
								Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			} else {
				String errorMessage = getString(R.string.error_unable_to_access_cache);
				Toast.makeText(Podcast24908_Episode.this, errorMessage, Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * The service is started first so that it keeps running after unbinding; it is bound only if
	 * not already connected, and otherwise the seek bar is synced right away.
	 */
	private void startAndBindAudioService(Intent intent)
	{

		startService(intent);

		if (!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}

	}

	/**
	 * Each branch acts only when the broadcast's uri equals the shown track's uri, so broadcasts
	 * for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this screen loads trigger a menu update.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24908_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null)
					{
						// The service's current position is saved with the DOWNLOADED status.
						// Without the service on this track, the position is -1 and only the status is set.
						final int currentPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (currentPosition != -1)
							audioCacheService.setProgressWithStatus(fileToCheck, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fileToCheck, CacheItem.CacheStatus.DOWNLOADED);

					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {

					setStatusText(context.getString(R.string.status_deleted));
					// "Deleted" stays for 4.5 seconds and is then replaced by the playing, paused
					// or cached status, whichever applies at that time.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Display the correct status text eventually
								if (audioService != null) {
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									else
									{
										if (audioCacheService != null)
										{
											CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
											updateStatusText(status);
										}
									}
								} else {
									if (audioCacheService != null)
									{
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
										updateStatusText(status);
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					String message = context.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast24908_Episode.this, message, Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					final String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant for
						// valueOf to accept it.
						CacheItem.CacheStatus currentCacheStatus = CacheItem.CacheStatus.valueOf(status);
						updateStatusText(currentCacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors for the shown uri, updating the status
	 * text, the progress bar and the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through toProgressUnits; for
					// example, 500 of 1000 units shows the bar, and 1000 of 1000 hides it.
					if (totalBytes > 0) {
						String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(text);

						int progressKB = TimeFormatter.toProgressUnits(progressBytes);
						int totalKB = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					} else {
						// When the total size is unknown, only the text is updated; the progress
						// bar is left as it was.
						String text = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(text);
					}

					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileToCheck = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileToCheck != null && fileToCheck.length() > 0 && fileToCheck.equals(getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors the rules in onPrepareOptionsMenu, but invalidates the menu only when some
	 * visibility actually changed.
	 */
	private void updateDownloadMenuItems()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean invalidate = false;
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
			if (invalidate)
				supportInvalidateOptionsMenu();
			return;
		}

		String fileToCheck = getCurrentUri();
		boolean invalidate = false;
		boolean isDownloadable = false;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			boolean featureEnabled = audioItem.isRemote();
			boolean fileCached = audioCacheService.isCached(fileToCheck);
			isDownloadable = featureEnabled && !fileCached;
		}

		if (downloadItem != null) {
			boolean newValue = isDownloadable && isDownloadable(fileToCheck);
			if (downloadItem.isVisible() != newValue) {
				downloadItem.setVisible(newValue);
				invalidate = true;
			}
		}

		if (cancelDownloadItem != null) {
			// Here the cancel item is visible only while the status is DOWNLOADING.
			boolean newValue = isDownloadable && isDownloading(fileToCheck);
			if (cancelDownloadItem.isVisible() != newValue) {
				cancelDownloadItem.setVisible(newValue);
				invalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean newValue = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
			if (deleteItem.isVisible() != newValue)
			{
				deleteItem.setVisible(newValue);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

}
