/*
 * Shows one episode of a playlist (title, relative date, position as "x of y", description, status
 * line, seek bar and play/pause controls) and lets the user play, stream, download, cancel,
 * delete, rewind, stop or share it. Each onStart takes a playlist from
 * Podcast24785_PlaylistManager, shows the track, binds to AudioService and AudioCacheService, and
 * registers three local broadcast receivers; onStop undoes all of this. The service connection
 * callbacks and the receivers then keep the seek bar, controls, status text and menu items in step
 * with the player and the download cache. Every view update is keyed by trackIndex, the displayed
 * item's index in playlist.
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
import android.view.ContextMenu.ContextMenuInfo;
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
 * Displays information about a single podcast episode and allows the user to play or
 * download the audio file.
 */
public class Podcast24785_Episode extends AndromoActivity {

	/**
	 * Stays -1 until onCreate looks it up with AppUtils.getActivityIndex; it is used only to build
	 * the analytics category in showTrack.
	 */
	int podcastId = -1;
	/**
	 * Comes from the playlist manager in onStart, onCreate or onNewIntent, or from the bound
	 * AudioService when that service holds the same or a matching playlist. It is null until one
	 * of these supplies it, so nearly every method checks it first.
	 */
	private Playlist playlist;
	/**
	 * -1 means no item is shown. After start-up it is changed only by showTrack, and only once
	 * getItem has returned an item for the new index. It is saved and restored under the "Track"
	 * key.
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share item is pinned to the action bar with its own icon; when false it is
	 * removed from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * These four are captured in onCreateOptionsMenu and stay null until the menu exists, so each
	 * use checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Chosen play behaviour for a remote file with no local copy. onStart reloads it from
	 * PodcastPreferences. STREAM sends a play request at once; any other mode takes the download
	 * path in playWithType.
	 */
	private PlayMode playType = PlayMode.STREAM;

	/**
	 * serviceConnected and cacheBound are set by the connection callbacks. playerBinding and
	 * cacheBinding are set when bindService is issued, so onStart does not bind a second time
	 * while a bind is still pending. onStop clears both pairs.
	 */
	private boolean serviceConnected;
	private boolean playerBinding;
	private boolean cacheBinding;
	private boolean cacheBound;

	/**
	 * Flipped by the blink runnable on each run, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean titleVisible;
	/**
	 * Created on the UI thread; used to post the delayed status refresh after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Both references come from the ServiceBinder in the connection callbacks. They are null
	 * before binding completes and after onStop or a disconnect.
	 */
	private AudioService audioService;
	private AudioCacheService audioCache;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so each is registered at most once per
	 * start.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager broadcastManager;

	private int headerColor;
	/**
	 * ARGB value: an alpha of 0xdf over white. applyColors replaces it with the theme's toolbar
	 * text color or with the header color it is given.
	 */
	private int accentColor = 0xdfffffff; // Default to a translucent white color
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Static and always true here; it gates the download entries in both the context menu and the
	 * options menu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * One instance shared by every instance of this activity.
	 */
	private static AdGate adHelper = new AdGate();

	@Override
	protected final boolean shouldShowAds() {
		// "none" is the placement key passed to the ad gate.
		return adHelper.isAllowed(this, "none");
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
		return getString(R.string.Podcast24785_activity_title);
	}

	/**
	 * A value of -1 means no color was supplied. The header text color is used as the background
	 * of both the control bar and the episode header. applyColors runs in every case, so the
	 * accent is recomputed each time.
	 */
	@Override
	protected final void applyThemeColors(int headerTextColor, int headerBackgroundColor) {
		if (headerTextColor != -1) {
			this.headerColor = headerTextColor;

			LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonLayout != null) {
				buttonLayout.setBackgroundColor(headerColor);
			}

			LinearLayout episodeLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeLayout != null) {
				episodeLayout.setBackgroundColor(headerColor);
			}
		}
		applyColors(headerBackgroundColor);
	}

	private void applyColors(int headerBackgroundColor) {
		// With no header color, the accent is the text color of the toolbar theme. If that
		// attribute resolves to 0, the current accentColor is kept, which is the translucent white
		// unless an earlier call changed it.
		if (headerBackgroundColor == -1) {
			int himself = ThemeUtils.resolveAttribute((Context)this, R.attr.toolbar_theme);
			if (himself != 0) {
				int myself = ThemeUtils.getTextColor(ThemeUtils.getThemedContext((Context)this, himself));
				this.accentColor = myself;
			}
		} else {
			this.accentColor = headerBackgroundColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps only the icon's shape (its alpha) and fills it with the accent, so the
			// play and pause glyphs take the header accent.
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The same accent is applied to the current time, status, total time, track position and
		// date texts; each view may be absent from the layout, so each is null-checked.
		TextView describer = (TextView) findViewById(R.id.time_current);
		if (describer != null)
			describer.setTextColor(this.accentColor);
		describer = (TextView) findViewById(R.id.status_text);
		if (describer != null)
			describer.setTextColor(this.accentColor);
		describer = (TextView) findViewById(R.id.time_total);
		if (describer != null)
			describer.setTextColor(this.accentColor);
		describer = (TextView) findViewById(R.id.track_text);
		if (describer != null)
			describer.setTextColor(this.accentColor);
		describer = (TextView) findViewById(R.id.date_text);
		if (describer != null)
			describer.setTextColor(this.accentColor);
	}

	@Override
	protected final void setContentLayout() {

		// The layout must contain the music_controls stub and the seek bar, time, status and text
		// views looked up by id elsewhere.
		this.setContentView(R.layout.audio_episode_main);

	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		this.finish();
		super.onBackPressed();
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break (11 when an
        // item exists, 14 and 15) fall through to the "Play" analytics event after the switch;
        // every other case returns without logging.
        switch(item.getItemId()) {

        	// Download and Play: a PendingIntent that starts this track is handed to the cache so
        	// playback can begin once the file arrives. With a bound cache the call is direct;
        	// otherwise a DOWNLOAD intent carrying the same autoplay extras is sent to
        	// AudioCacheService, so the action also works before binding completes.
        	case 11: // Download and Play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent distinct from ones made
						// earlier for other tracks; PendingIntents with equal intents and the same
						// request code would otherwise be matched as one.
						int requestId = RequestCodes.next();
						PendingIntent pendingIntent = Podcast24785.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
						if (audioCache != null) {
							audioCache.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
        		// Reached when there is no playlist or no item at the index; the selection is
        		// consumed without any action.
        		return true;

        	// Plain download without autoplay; it uses the same bound-call or intent split as
        	// Download and Play.
        	case 12: // Download
        		if (audioCache != null) {
        			audioCache.startDownload(getCurrentFile(), false);
        		} else {
		        	Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		        	downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        	downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		        	startService(downloadIntent);
        		}
        		return true;

        	// Cancelling needs the bound cache; unlike download and delete, there is no intent
        	// fallback.
        	case 13: // Cancel Download
        		if (audioCache != null) {
	        		audioCache.cancelDownload(getCurrentFile());
        		}
	        	return true;

        	// Stream forces STREAM mode whatever the preference is; Play below uses the preferred
        	// mode.
        	case 14: // Stream
        		playWithType(PlayMode.STREAM);
        		break;

        	case 15: // Play
        		playWithType(playType);
        		break;

        	case 16: // Pause
        		if (isPlayingCurrentTrack()) {
        			pausePlayback();
        		}
        		return true;

        	// Stop is sent as an intent to AudioService whenever the service is on this playlist,
        	// even if it is playing a different track.
        	case 17: // Stop
        		if (isPlayingThisPlaylist()) {
		        	Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
		        	startService(stopIntent);
        		}
        		return true;

        	// Rewind seeks the player to 0 and clears the stored progress of the playlist's
        	// current item, which is the item playing and not always the one displayed. The seek
        	// bar and time text are reset only when the displayed track is the one playing.
        	case 18: // Rewind
        		if (isPlayingThisPlaylist()) {
        			audioService.seekTo(0);
        			if (audioCache != null && playlist != null) {
        				AudioItem audioItem = playlist.getCurrentItem();
        				if (audioItem != null) {
        					audioCache.setProgress(audioItem.uri, 0);
        				}
        			}
        			if (getSeekBar() != null && isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
        		}
        		return true;

        	// Delete uses the bound cache when present, otherwise a DELETE intent with the file
        	// URI.
        	case 19: // Delete
        		if (audioCache != null) {
	        		audioCache.deleteItem(getCurrentFile());
        		} else {
		        	Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		        	deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        	startService(deleteIntent);
        		}
	        	return true;

        	default:
        		return super.onContextItemSelected(item);
    	}
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24785");
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps below inflate the controls, wire listeners, resolve the podcast id, pick up
		// the track to show, load the banner and apply the default colors.
		super.onCreate(savedInstanceState);

		// Get an instance of the BroadcastManager and we will use it throughout
		// the life of this activity.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24785_activity_title);

		// Inflate the music playback controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is swapped for episode_controls. With the inflated id set to NO_ID, the
		// inflated root keeps the id it has in its own layout file.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Find some of the UI elements and attach listeners to them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get the current podcast Id.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24785");
		}

		// Were we passed a track index that we should be displaying?
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the "Track" key is absent. The track is shown only if a
			// playlist is already held.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// This runs only when a playlist is already held and no track index is set. It then takes
		// the manager's current playlist and shows the index from the TRACK_INDEX extra; showTrack
		// ignores -1 because getItem finds no item for it.
		if (playlist != null && trackIndex == -1) {
			// Was passed an audio file to play?
			Intent intent = this.getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24785_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Load the ads.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Apply the default theme colors
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyColors derive the accent from the toolbar theme.
		this.applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The menu is built from the current state; addMenuItem skips ids already present, so an
		// item is never added twice.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Here we need to populate the menu with items that are related to
		// the current file.
		AudioItem audioItem = null;
		// Without both a bound cache and a playlist the menu keeps only its header title. Past
		// this point audioCache is non-null, which the delete check at the end relies on.
		if (audioCache != null && playlist != null) {
			audioItem = playlist.getItem(trackIndex);
		} else {
			return;
		}
		// First branch: a remote item with no local copy. Download entries need canDownload, which
		// is false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; cancel needs QUEUED or
		// DOWNLOADING.
		if (audioItem != null && audioItem.isRemote() && !audioCache.hasLocalFile(getCurrentFile())) {
			// A file that we could download.
			if (downloadsEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheStatus status = getCacheStatus(getCurrentFile());
			// Stream is offered only when the file is in none of the states streaming,
			// downloading, downloaded, playing or paused. For example NONE, QUEUED or ERROR still
			// offer it.
			boolean isSelectedForStreaming = (status != CacheStatus.STREAMING
				&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
			if (isSelectedForStreaming) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// Pause and stop apply only while this track is the one being played.
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else
		if (audioService == null) {
			// isPlayingCurrentTrack returns false when there is no service, so the negation
			// short-circuits and Play is added without touching audioService.
			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			// Offer play unless this track is already playing.
			if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

		}
		// Add the rewind item if it makes sense to.
		if (seekBar != null) {
			// Rewind appears only once the bar has moved past 0.
			int progress = seekBar.getProgress();
			if (progress > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
		}
		// Delete is offered whenever a local copy exists, in every branch above.
		if (audioCache.hasLocalFile(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated items are cached in fields so onPrepareOptionsMenu, updateGoToItem and
		// updateDownloadMenu can toggle them later. The base class completes the menu through
		// createOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.goToTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stopping the blink timer keeps its runnable from running against a destroyed activity.
		progressTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {

		// setIntent makes later getIntent calls (onStart) see the new extras. The playlist is
		// replaced only if the manager has one, and a TRACK_INDEX of -1 leaves the displayed track
		// as it is.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast24785_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Was passed an audio file to play?
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Download, cancel, delete, rewind and stop repeat the context menu cases, but are keyed
		// by menu resource ids.
		switch(item.getItemId()) {

			case R.id.cancel_download:
				if (audioCache != null) {
	        		audioCache.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
		        	Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		        	deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
		        	startService(deleteIntent);
				}
	        	return true;

			case R.id.download:
				if (audioCache != null) {
					audioCache.startDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
	        	return true;

			// Jumps to the playlist's current index. If there is no playlist or no current index,
			// a long toast gives the reason.
			case R.id.goto_current_track:
				// Show the track that the playlist is currently on.
				String message = null;
				if (playlist == null) {
					message = getString(R.string.error_no_playlist);
				} else {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					} else {
						message = getString(R.string.no_current_track);
					}
				}
				if (message != null) {
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
	        	return true;

			// Opens the podcast preferences; the chosen play mode is read back in the next
			// onStart.
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
			    startActivity(intent);
	        	return true;

			case R.id.rewind:
    			if (isPlayingThisPlaylist()) {
    				audioService.seekTo(0);
        			if (audioCache != null && playlist != null) {
        				AudioItem audioItem = playlist.getCurrentItem();
        				if (audioItem != null) {
        					audioCache.setProgress(audioItem.uri, 0);
        				}
        			}
        			if (getSeekBar() != null && isPlayingCurrentTrack()) {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
    			}
	        	return true;

			case R.id.stop:
    			if (isPlayingThisPlaylist()) {
		        	Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
		        	startService(stopIntent);
    			}
	        	return true;

			// Share text is "title (artist, album, date) uri", with only the parts present.
			// Example: title "Ep 1", artist "A", no album, parsable date gives "Ep 1 (A, <short
			// date>) <uri>"; with none of the three it is "Ep 1 <uri>". With a playlist but no
			// item the text is empty; with no playlist it is the activity title.
			case R.id.share:
				String shareText = this.getTitle().toString();
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					shareText = "";
				}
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
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date songDate  = DateParser.parse(dateString);
								if (songDate != null) {
									// Abbreviated date only, without the time of day.
									int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
									title += ", " + DateUtils.formatDateTime(this, songDate.getTime(), flags);
								}
							}
						} else
						if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date songDate = DateParser.parse(dateString);
								if (songDate != null) {
									int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
									title += ", " + DateUtils.formatDateTime(this, songDate.getTime(), flags);
								}
							}
						}
						// A date alone gets no leading comma, since nothing precedes it inside the
						// brackets.
						if (hasDate && !hasArtist && !hasAlbum) {
							Date songDate = DateParser.parse(dateString);
							if (songDate != null) {
								int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
								title += DateUtils.formatDateTime(this, songDate.getTime(), flags);
							}
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
					shareText = title;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        	startActivity(shareIntent);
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

		// Go To Current Track shows only when the service holds the same playlist, that playlist
		// has a current index, and that index is not the displayed track.
		if (this.goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				this.goToTrackItem.setVisible(isTheCurrentPlaylist
						&& currentTrack != -1 && currentTrack != trackIndex);
			} else {
				this.goToTrackItem.setVisible(false);
			}
		}

		// Download shows for a remote item with no local copy that canDownload allows; cancel for
		// such an item while QUEUED or DOWNLOADING; delete for a remote item that has a local
		// copy. Without downloads, cache or playlist all three are hidden.
		if (downloadsEnabled && audioCache != null && playlist != null) {
			boolean canDownloadAndDelete = false;
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCache.hasLocalFile(file)) {
				canDownloadAndDelete = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownloadAndDelete && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownloadAndDelete && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCache.hasLocalFile(getCurrentFile()));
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so onCreate can restore the displayed track after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Order matters here: the playlist and track are set up first, then the services are bound
		// and the receivers registered, and the seek bar is refreshed last.
		super.onStart();
		int newTrackIndex;

		// If no playlist, check if the PlaylistManager has one for us.
		if (playlist == null) {
			// On a restart the existing playlist is kept; only a missing one is fetched from the
			// manager.
			playlist = Podcast24785_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown (from the saved state or a previous start) is redisplayed;
			// otherwise the TRACK_INDEX extra of the launching intent is used.
			if (this.trackIndex != -1) {
				newTrackIndex = this.trackIndex;
				showTrack(newTrackIndex);
			} else {
				// Was passed an audio file to play?
				Intent intent = this.getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playType = PodcastPreferences.getPlayMode(this);

		// Create a connection to the audio service.
		if (!serviceConnected && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after unbindService
		// in onStop. If it is already bound, the shared cache file is selected again and this
		// podcast's file is merged in, as the connection callback does on the first bind.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else
		if (cacheBound && audioCache != null) {
			audioCache.selectCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast24785_cache.dat");
		}

		// Register the AudioService broadcast listener
		if (audioReceiver == null) {
			// One filter covers all five player broadcasts; the AudioServiceReceiver tells them
			// apart by action.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register the FileDownload broadcast listener
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Register the AudioCache broadcast listener
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		//Display the current state of the seek bar.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		// Cleanup goes in this order: save the cache, unbind both services, unregister the
		// receivers, then drop the cached views.
		super.onStop();

		// Ask the cache to save itself.
		AudioCacheService.requestSaveCache(this, audioCache);

		// Disconnect from the audio playback service.
		if (serviceConnected) {
			// Both player flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			serviceConnected = false;
			playerBinding = false;
			// Clear any references that we have to resources.
			this.audioService = null;
		}
		// Disconnect from the audio caching service.
		if (cacheBound) {
			// Cache flags are cleared in the same way so onStart issues a new start and bind.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			// Clear any references that we have to resources.
			this.audioCache = null;
		}

		// Unregister this activity's AudioService broadcast listener receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Unregister this activity's FileDownloader broadcast listener receiver.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister this activity's AudioCacheService broadcast listener receiver.
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Release resources
		statusText = null;
		seekBar = null;
	}

	// Adds the item only if the menu does not already contain it.
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * False whenever the cache is not bound. Otherwise true unless the file is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example NONE, CANCELLED or ERROR allow a download.
	 */
	private boolean canDownload(String downloadPathName) {
		boolean canDownload = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(downloadPathName);
			canDownload = (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING);
		}
		return canDownload;
	}

	/**
	 * Prefers the cache's recorded status and falls back to the caller's default when there is no
	 * cache or the status is NONE. For example, a playing track with no cache entry resolves to
	 * PLAYING.
	 */
	private CacheStatus resolveStatus(String downloadPathName, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(downloadPathName);
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Returns the URI of the displayed item, or "" when there is no playlist or no item at
	 * trackIndex. Broadcast handlers compare incoming URIs with this value.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				file = audioItem.uri;
			}
		}
		return file;
	}

	/**
	 * NONE when the cache is not bound; otherwise the cache's status for the file.
	 */
	private CacheStatus getCacheStatus(String downloadPathName) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(downloadPathName);
		}
		return cacheStatus;
	}

	/**
	 * Looked up lazily and cached; onStop clears the field so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The progress bar is found lazily like the other views.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	//Returns true if the given file is the file of the displayed track.
	private boolean isCurrentFile(String file) {
		boolean retVal = false;
		// Empty or null names never match, so "" from getCurrentFile cannot match an empty extra.
		if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Compares the playlist's own current index with the displayed track; it does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		boolean isTheCurrentTrack = false;
		if (playlist != null) {
			isTheCurrentTrack = (playlist.getCurrentIndex() == trackIndex);
		}
		return isTheCurrentTrack;
	}

	//Returns true if the given file is being downloaded.
	private boolean isDownloading(String downloadPathName) {
		// Only DOWNLOADING counts; QUEUED does not.
		boolean isDownloading = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(downloadPathName);
			isDownloading = (status == CacheStatus.DOWNLOADING);
		}
		return isDownloading;
	}

	//Returns true if the AudioService is on this activity's playlist and on the displayed track.
	private boolean isPlayingCurrentTrack() {
		boolean isCurrentPlaylistAndTrack = false;
		// Both the service's playlist (via isSamePlaylist) and its track index must match this
		// screen.
		if (audioService != null && playlist != null) {
			isCurrentPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		}
		return isCurrentPlaylistAndTrack;
	}

	//Returns true if the AudioService is playing a playlist that matches the one used in this activity.
	private boolean isPlayingThisPlaylist() {
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isCurrentPlaylist;
	}

	/**
	 * True for QUEUED or DOWNLOADING; false when the cache is not bound.
	 */
	private boolean isQueuedOrDownloading(String downloadPathName) {
		boolean isQueuedOrDownloading = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(downloadPathName);
			isQueuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return isQueuedOrDownloading;
	}

	/**
	 * Only the track the service is actually playing from this playlist can be paused. The cache
	 * is marked PAUSED before the PAUSE intent goes out, so the stored status already reads paused
	 * when the player reacts.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && isPlayingThisPlaylist()
				&& audioService.trackIndex == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Three paths: a local file or asset is played at once; a remote, non-live item is played from
	 * its cached copy or streamed if the mode is STREAM, and otherwise downloaded when canDownload
	 * allows; a live stream matches neither branch. A bound service first receives this playlist
	 * and player type 2 and is marked active.
	 */
	private void playWithType(PlayMode playType) {

		AudioItem audioItem = null;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			audioItem = playlist.getItem(trackIndex);

			// Ask the audio playback service to play this track.
			if (audioItem != null) {
	        	if (audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar's current value, so a position dragged or
					// restored earlier is honoured. The same value is stored in the cache.
					int seekTo = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.setProgress(audioItem.uri, seekTo);
					}
					// Change the title status.
					setStatusText(CacheStatus.PLAYING);
					// Starts the service and binds if needed; see startPlayerService.
					startPlayerService(playIntent);
	        	} else
	        	if (!audioItem.isLiveStream() && audioItem.isRemote()) {
		        	if (audioCache != null) {
		        		if (audioCache.hasLocalFile(audioItem.uri)) {
							Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCache.setProgress(audioItem.uri, seekTo);
							// The label reads STREAMING if the service is already streaming this
							// file, otherwise PLAYING.
							boolean isPlaying = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
							CacheStatus status = (isPlaying) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
							setStatusText(status);
							startPlayerService(playIntent);
		        		} else {
		        			if (playType == PlayMode.STREAM) {
								Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
								audioCache.setProgress(audioItem.uri, seekTo);
								// The reverse case: if the service is already playing this file
								// from a local copy the label reads PLAYING, otherwise STREAMING.
								boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile());
								CacheStatus status = (isStreaming) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
								setStatusText(status);
								startPlayerService(streamIntent);
		        			} else

		        			if (canDownload(audioItem.uri)) {
	                            // Download path for non-stream modes. It needs a non-empty URI and
	                            // available external storage. The current bar position is stored
	                            // first, so playback can resume there later.
	                            String downloadPathname = audioItem.uri;
	                            if (downloadPathname != null && downloadPathname.length() > 0) {
	                                if (StorageUtils.isExternalStorageAvailable()) {
	                        			audioCache.setProgress(audioItem.uri, getSeekPosition());
	                                    boolean downloadStarted = audioCache.startDownload(downloadPathname, true);
	                                    if (!downloadStarted) {
	                                        // A long toast reports that the cache refused to start
	                                        // the download.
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
		        		}
		        	} else {
                        // Remote items need the cache service; a long toast is shown when it is
                        // not bound.
                        Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
		        	}
	        	}
			}
		}

	}

	/**
	 * Does nothing until the cache is bound.
	 */
	private void refreshStatus(String fileName) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fileName);
			setStatusText(status);
		}
	}

	//Restores the progress of the current track.
	private void restoreProgress(String fileName) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileName);
			// Zero or missing progress resets the bar and time text to the start.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
	}

	private void resetProgress() {
		// The local variable shadows the field but holds the same lazily found view.
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar exists.
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Shows free text such as buffering, download progress or error messages, as opposed to a
	 * status label.
	 */
	private void setStatusMessage(String statusText) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line; any other status shows its label from
			// getLabel.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	//Sets the total time length of the displayed track.
	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	// Brings the seek bar, time texts and play/pause controls in line with the audio player.
	private void setupSeekBar() {

		// Get a reference to the seekbar, and update its values.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isTheCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isTheCurrentTrack = (isTheCurrentPlaylist && audioService.trackIndex == trackIndex);
			boolean isTheCurrentFile = (audioService.isPrepared() && isTheCurrentTrack);
			if (isTheCurrentFile) {
				// Example: a duration of 125000 sets the bar max to 125000 and the total text to
				// TimeFormatter's rendering of it; a duration of 0 shows "0:00".
				int fileDuration = audioService.getDuration();
				seekBar.setMax(fileDuration);
				int progress = audioService.getPosition();
				String progressString;
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressString = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(0);
					progressString = "0:00";
				}
				setCurrentTimeText(progressString);
				String durationString;
				if (fileDuration > 0) {
					durationString = TimeFormatter.format(fileDuration);
				} else {
					durationString = "0:00";
				}
				setTotalTimeText(durationString);
				if (audioService.isPlaying()) {
					// The first progressUpdater run is scheduled one second later; it keeps
					// rescheduling itself while the player plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not playing this track; show the progress saved in the cache.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCache != null && audioItem != null) {
					int progress = audioCache.getProgress(audioItem.uri);
					String progressText;
					if (progress > 0) {
						seekBar.setProgress(progress);
						progressText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
				} else {
					seekBar.setProgress(0);
				}
			}
			//Add a listener that waits for the user to move the progress indicator on this seekbar and then updates the position of the audio.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The player seeks only when it is on this playlist and
					// track, but the time text and the cached progress always update, so a later
					// play starts from the dragged position through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean isThisPlaylist = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isThisTrack = audioService.trackIndex == trackIndex;
						if (isThisPlaylist && isThisTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						if (audioCache != null) {
							audioCache.setProgress(getCurrentFile(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Not implemented.
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Not implemented.
				}
			});
			// Pause is shown only when the service plays this exact track; otherwise Play.
			updateControls(audioService.isPlaying() && isTheCurrentTrack);
		}
	}

	private void showTrack(int newTrackIndex) {
		// An index with no item (including -1) leaves the screen unchanged; this is the only place
		// that moves trackIndex to a new track.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null) {

				trackIndex = newTrackIndex;

				// Update the name on the title.
				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date songDate = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (songDate != null) {
						// Relative text at minute resolution, such as an abbreviated "3 days ago";
						// a date DateParser cannot parse is shown as the raw string.
						date = DateUtils
							.getRelativeTimeSpanString(songDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
					} else {
						date = audioItem.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1) {
					if (playlist != null) {
						// Shown 1-based: index 0 in a 12-item playlist reads "1 of 12".
						String position = getString(R.string.x_of_y,
								trackIndex + 1,
								playlist.size());
						if (textView != null) {
							textView.setText(position);
							textView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Update and show the description (if there is any).
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description is replaced by the no_description string; an empty one is
					// shown as empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				// Update and show the artist info.
				TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistName = (TextView) findViewById(R.id.artist_text);

				// artistText is fixed at empty, so the else branch runs and the artist heading,
				// line and name are hidden.
				String artistText = "";
				if (artistText != null && artistText.length() > 0) {
					if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistName != null) {
						artistName.setText(artistText);
						artistName.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) artistHeader.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistName != null) artistName.setVisibility(View.GONE);
				}

				// And music status text line
				refreshStatus(audioItem.uri);
				// Hide the download progress unless this file is downloading.
				if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set the totalTimeText
				if (audioItem.duration > 0) {
					String durationString = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTimeText(durationString);

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Stored progress is applied after the max is set, so setProgress is not clamped
				// by an older, smaller max.
				restoreProgress(audioItem.uri);

				updateGoToItem();
				updateDownloadMenu();
				// Applies the player's state last, so controls and status override what the
				// cache-based refresh showed.
				syncPlayerState();

				// Send an analytics indicator that we are displaying this audio track.
		        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);

			}
		}
	}

	private int getSeekPosition() {
		// 0 when there is no seek bar.
		int seekPosition = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void startPlayerService(Intent playIntent) {
		// The service is started so it runs independently of the binding. If not yet connected,
		// binding is requested and audioConnection calls setupSeekBar on connect; otherwise the
		// bar is refreshed now.
		startService(playIntent);
		if (!serviceConnected) {
			playerBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	//Makes the current time text blink, used while playback is paused.
	private void stopBlink() {
		// progressTimer is started here, so its runnable toggles the time text.
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	//Ends the blinking of the current time text and leaves it visible.
	private void startBlink() {
		if (progressTimer != null && currentTimeText != null) {
			// Stopping the timer can leave the text hidden mid-blink, so it is forced visible.
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Brings the controls and the status text in line with the player's current state.
	private void syncPlayerState() {
		// Playing refreshes the bar and shows the cache status (default PLAYING). Paused blinks
		// the time and shows PAUSED. Stopped resets progress. Preparing shows "buffering" for a
		// remote item with no local copy. Any other state returns without changing the status
		// line.
		if (audioService != null) {
			updateControls(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			CacheStatus status;
			if (playbackState == PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				status = CacheStatus.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
			} else {
				if (playbackState == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()
								&& (audioCache == null || !audioCache.hasLocalFile(audioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			setStatusText(status);
		}
	}

	// Starts playback when the play control is clicked.
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playWithType(playType);
	        Analytics.logEvent("Podcast Episode", "Play", "Podcast24785");
		}
	}
	// Pauses playback when the pause control is clicked.
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * Single listener instances, so updateControls can switch the buttons area between them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Reacts to player broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
	        	String playerStateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
	        	int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
	        	AudioItem audioItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
	        	// The UI follows the player only when the broadcast is for player type 2, the
	        	// playlist's current index is the displayed track, and the broadcast item matches
	        	// the playlist's current item. In every other case the screen shows the stopped
	        	// look: progress reset, Play shown, no blink.
	        	if (playerType != 2
	        		|| playlist == null
	        		|| audioItem == null
		        	|| playlist.getCurrentIndex() != trackIndex
		        	|| !audioItem.isSameAs(playlist.getCurrentItem())) {
	        		resetProgress();
	        		updateControls(false);
	        		startBlink();
	        	} else {
	        		updateControls(PlaybackState.valueOf(playerStateName) == PlaybackState.Playing);
	        		PlaybackState playbackState = PlaybackState.valueOf(playerStateName);
	        		CacheStatus status = null;
	        		// Same state mapping as syncPlayerState; Preparing and unknown states return
	        		// before the status line is touched.
	        		if (playbackState == PlaybackState.Playing) {
	        			setupSeekBar();
	        			startBlink();
	        			status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
	        		} else if (playbackState == PlaybackState.Paused) {
	        			stopBlink();
	        			status = CacheStatus.PAUSED;
	        		} else if (playbackState == PlaybackState.Stopped) {
	        			resetProgress();
	        			startBlink();
	        			status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
	        		} else if (playbackState == PlaybackState.Preparing) {
	        			startBlink();
	        			if (playlist != null) {
		        			AudioItem trackItem = playlist.getItem(trackIndex);
		        			if (trackItem != null && trackItem.isRemote()) {
		        				if (audioCache == null || !audioCache.hasLocalFile(trackItem.uri)) {
		        					setStatusMessage(getString(R.string.buffering));
		        					return;
		        				}
		        			}
	        			}
	        			return;
	        		} else {
	        			return;
	        		}
	        		setStatusText(status);

	        		// Playback may now be on another track; refresh the go-to item.
		        	if (PlaybackState.valueOf(playerStateName) == PlaybackState.Playing) {
		        		updateGoToItem();
		        	}
	        	}

	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position ticks for the displayed file move the bar and time text and are also
	        	// stored in the cache, so progress survives leaving the screen.
	        	String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
	        	if (isCurrentFile(fileName)) {
	        		int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
	    			SeekBar seekBar = getSeekBar();
	    			if (seekBar != null) {
	    				seekBar.setProgress(seekPosition);
	    				setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}
	    			if (audioCache != null) {
	    				audioCache.setProgress(fileName, seekPosition);
	    			}
	        	}
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// The now-playing text is not shown on this screen.

	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
	        	// When the player advances on this playlist, the screen follows it to the new
	        	// track; a broadcast with the same index does nothing.
	        	int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
	        	// Only need to make changes if the track has actually changed.
	        	if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
	        		showTrack(newTrackIndex);
	        	}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
	        }
	    }
	}

	/**
	 * Updates the status line and progress bar for downloads of the displayed file; broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
		            long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
		            long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
		            // With a known total, a "downloaded x of y" message is shown and the bar is
		            // sized in the units toProgressUnits returns. The bar hides once progress
		            // reaches max.
		            if (totalBytes > 0) {
		            	String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
		            	setStatusMessage(message);
		            	int progress = TimeFormatter.toProgressUnits(progressBytes);
		            	int max = TimeFormatter.toProgressUnits(totalBytes);
			            if (downloadProgress == null) {
			    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			            }
			            if (downloadProgress != null) {
			            	downloadProgress.setMax(max);
			            	downloadProgress.setProgress(progress);
			            	downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
			            }
		            } else {
		            	// With an unknown total (0) only the byte count is shown and the bar is
		            	// left unchanged.
		            	String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
		            	setStatusMessage(message);
		            }
		            updateDownloadMenu();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
		            hideDownloadProgress();
		            updateDownloadMenu();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty error message is shown inside the error_message string;
					// otherwise the ERROR status label is shown.
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
		            hideDownloadProgress();
		            updateDownloadMenu();
	            }
	        }
	    }
	}

	/**
	 * Keeps the status line, saved position and download menu in step with cache events for the
	 * displayed file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // A LOADED broadcast for either cache file selected in onStart refreshes the download
	        // menu.
	        if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
	        	String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
		        if (fileName != null && (fileName.equals("audio_cache.dat")
		        	|| fileName.equals("Podcast24785_cache.dat"))) {
		            updateDownloadMenu();
		        }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
		            updateDownloadMenu();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
	        		|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
		            updateDownloadMenu();
					setStatusText(CacheStatus.DOWNLOADED);
					// A finished download is recorded as DOWNLOADED. If the player is on this
					// track its position is stored with the status; otherwise only the status
					// changes and the saved position is kept.
					if (fromUri != null && audioCache != null && playlist != null) {
						// Store the downloaded status, together with the player position when known.
						int seekPosition = -1;
						if (isPlayingCurrentTrack()) {
							seekPosition = audioService.getPosition();
						}
						// -1 means the service is not on this track, so only the status is stored
						// and the saved position is kept.
						if (seekPosition != -1) {
							audioCache.setProgressWithStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
		            // "Deleted" is shown first, and after 4500 ms it is replaced by the player's
		            // state (playing or paused) or else the cache status for the displayed file,
		            // followed by a menu refresh.
		            setStatusMessage(context.getString(R.string.status_deleted));
		            if (handler != null) {
		            	handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else
									if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else
									if (audioCache != null) {
										setStatusText(audioCache.getStatus(getCurrentFile()));
									}
								} else
								if (audioCache != null) {
									setStatusText(audioCache.getStatus(getCurrentFile()));
								}
								updateDownloadMenu();
							}
		            	}, 4500);
		            }
	            	// A long toast confirms the deletion in addition to the status line.
	            	Toast toast = Toast.makeText(Podcast24785_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
	            	toast.show();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	            	setStatusText(CacheStatus.CANCELLED);
		            updateDownloadMenu();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	            	String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	            	if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
	            	} else {
						setStatusText(CacheStatus.ERROR);
	            	}
		            updateDownloadMenu();
	            }
	        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
	            if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
	            	String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
	            	if (statusName != null) {
	            		// The STATUS extra holds a CacheStatus constant name, and the status line
	            		// shows that status.
	            		CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(status);
			            updateDownloadMenu();
	            	}
	            }
	        }

		}
	}
	/**
	 * Exactly one of play and pause is visible. The buttons area gets the matching click listener,
	 * so tapping it toggles playback.
	 */
	private void updateControls(boolean isPlaying) {

		// Show the play or pause button, depending on whether we are playing or not.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Clicking the buttons area pauses while playing and plays otherwise.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	// Shows the 'Go To Current Track' menu item only when the player is on another track of this playlist.
	private void updateGoToItem() {

		if (this.goToTrackItem != null) {
			// The menu is invalidated only when the computed visibility differs from the current
			// one.
			boolean isVisible = this.goToTrackItem.isVisible();

			// Enable the menu item only if a current track can be displayed.
			boolean valid = false;
			// Visible only while the service is bound, a track is shown, the service holds this
			// playlist, and that playlist's current index differs from the displayed track.
			if (audioService != null && trackIndex != -1) {
				if (isPlayingThisPlaylist() && !isCurrentTrack()) {
					valid = true;
				}
			}

			// Update the menu if anything has changed.
			if (isVisible != valid) {
				this.goToTrackItem.setVisible(valid);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Shows or hides the download, cancel and delete menu items for the displayed track.
	private void updateDownloadMenu() {

		// update records whether any item changed, so the options menu is invalidated only when
		// needed.
		boolean update = false;
		boolean canDownloadAndDelete = false;
		if (audioCache != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel require a remote item with no local copy.
			if (audioItem != null && audioItem.isRemote() && !audioCache.hasLocalFile(file)) {
				canDownloadAndDelete = true;
			}
			if (downloadItem != null) {
				boolean show = canDownloadAndDelete && canDownload(file);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				// The cancel item here tracks isDownloading alone.
				boolean show = canDownloadAndDelete && isDownloading(file);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					update = true;
				}
			}
			if (deleteItem != null) {
				// Delete needs a remote item that already has a local copy.
				boolean show = audioItem != null && audioItem.isRemote() && audioCache.hasLocalFile(getCurrentFile());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					update = true;
				}
			}
		} else {
			// With no cache or playlist, any visible item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(canDownloadAndDelete);
				update = true;
			}
		}

		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs on the seek bar's message queue. Each run copies the player position to the bar and
	 * time text when the service is playing or paused on this playlist and track, then reschedules
	 * itself one second later only while playing. A paused or stopped player, or a null seek bar
	 * after onStop, ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean isPlayingOrPaused = (audioService.isPlaying() || audioService.isPaused());
				if (isPlayingOrPaused) {
					boolean isTheCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isThisTrack = (isTheCurrentPlaylist && audioService.trackIndex == trackIndex);
					if (isThisTrack) {
						int position = audioService.getPosition();
						String durationString;
						if (position > 0) {
							seekBar.setProgress(position);
							durationString = TimeFormatter.format(position);
						} else {
							seekBar.setProgress(0);
							durationString = "0:00";
						}
						setCurrentTimeText(durationString);
					}
				}
				// Check that the media is playing before asking again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * On connect, the shared cache file is selected and this podcast's cache file is merged in.
	 * Then the displayed file's status is shown, and the stored progress is restored unless the
	 * player is on this track, where setupSeekBar shows the live position instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service; a null result
			// leaves audioCache null and skips the refresh.
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// When the service is bound, update the current download status if possible.
			if (audioCache != null) {
				audioCache.selectCache("audio_cache.dat");
				audioCache.loadAndMerge("Podcast24785_cache.dat");

				if (playlist != null) {
					// Display the correct download status and menu items.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshStatus(audioItem.uri);
						// Restore the saved progress unless the player is on this track.
						if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)) {
							restoreProgress(audioItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Both flags are cleared so the next onStart binds again.
			cacheBound = false;
			// Clear any references that we have to media resources.
			audioCache = null;
		}
	};

	// Toggles the visibility of the current time text while blinking.
	private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * On connect, the seek bar is set up and then this screen's playlist is reconciled with the
	 * service's. If the screen has no playlist, it may adopt the service's playlist and show its
	 * current track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;

			setupSeekBar();

	        // The same playlist means the service's instance is adopted, so current index and
	        // state match. A different playlist is handed over only when the service is not
	        // preparing, playing or paused. A service with no or an empty playlist always receives
	        // ours.
	        if (playlist != null) {
	        	Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						// Hand our playlist to the service only if it is idle.
						if (currentPlaylist.playbackState != PlaybackState.Preparing
							&& currentPlaylist.playbackState != PlaybackState.Playing
							&& currentPlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// The playlist has not yet been set to the service. Set it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Menus are rebuilt so the Go To item reflects the service's playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on the displayed track with the same item, the time
				// text starts blinking to mark the pause.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
        			AudioItem audioItem = playlist.getCurrentItem();
        			if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
	    				stopBlink();
	    			}
				}
	        } else {
	        	// See if the AudioService already knows what we are to be showing. If it
	        	// does, then grab the current playlist from it and update the UI.
        		Playlist currentPlaylist = audioService.getPlaylist();
        		// The service's playlist is adopted only for player type 2 and when its
        		// activityClassName equals this class's name or is contained in it; the screen
        		// then shows that playlist's current track.
        		if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        			String name = getClass().getName();
        			boolean match = (name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.activityClassName));
        			if (match) {
        				playlist = currentPlaylist;
        				showTrack(playlist.getCurrentIndex());
        			}
        		}
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The flags are cleared so later calls treat the player as unbound and
			// startPlayerService binds again.
			serviceConnected = false;
			// Clear any references that we have to media resources.
			audioService = null;
		}
	};

}
