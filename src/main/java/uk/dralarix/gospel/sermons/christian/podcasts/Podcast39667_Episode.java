/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching. The screen
 * binds to AudioService to play, pause, stop and seek, and to AudioCacheService to download,
 * cancel, delete and remember each episode's saved position. Both bindings and three local
 * broadcast receivers are set up in onStart and released in onStop. User actions from the play and
 * pause buttons, the context menu and the options menu either call the bound services or send them
 * intents. Broadcasts from the services flow back into the seek bar, status text, play/pause
 * buttons and menu visibility. The fields playlist and trackIndex are the shared state that the
 * helpers read to decide whether the service is playing the episode on screen.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast39667_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance of this screen. When false, the download entries
	 * are left out of the context menu and hidden in the options menu.
	 */
	private static boolean downloadEnabled = true;
	
    /**
     * A single ad gate shared by all instances; shouldShowAds asks it on every call instead of
     * caching the answer.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

	// context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for the context menu entries. They only need to be distinct from each other, because
	 * onContextItemSelected switches on them and passes any other id to the superclass.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	// player type passed to the AudioService for this screen
	private static final int PLAYER_TYPE_EPISODE_VIEW = 2;

	/**
	 * The app-wide cache is selected first, and the podcast's own cache file is then merged into
	 * it. This happens both when the cache service connects and when an already bound service is
	 * reused in onStart.
	 */
	private static final String AppCacheFilename = "audio_cache.dat";
	private static final String PodcastCacheFilename = "Podcast39667_cache.dat";
	
	/**
	 * Stays -1 until onCreate resolves it; showTrack uses it only to build the analytics category
	 * name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
	 * changes it, and only after the playlist returns an item for the index. onSaveInstanceState
	 * stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private int headerColor;
	/**
	 * Starts as STREAM and is re-read from the podcast preferences in every onStart, so a changed
	 * preference takes effect on return to this screen.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Only used to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int themeColor = 0xdfffffff;
	/**
	 * Null until onStart, onNewIntent or the audio service connection supplies one; nearly every
	 * helper checks it before use.
	 */
	private Playlist playlist;
	
	@Override
	protected final boolean isHomeActivity() {
		return true;
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast39667_activity_title);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
	protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }	
	
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void applyThemeColors(final int whiteMainTheme, final int whiteContentTheme) {
		final int resId = whiteMainTheme;
		// A main colour of 0xffffffff leaves the header and controls with their layout background;
		// any other value is stored in headerColor and applied to both views when they exist.
		if (resId != 0xffffffff) {
			headerColor = resId;
			LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
			if (control != null)
				control.setBackgroundColor(headerColor);
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(headerColor);
		}
		
		applyThemeColor(whiteContentTheme);
	}
	
	/**
	 * Tints the play and pause icons with SRC_IN, so only the colour of the icon shapes changes,
	 * and colours the time, status, track and date texts.
	 */
	private void applyThemeColor(final int color) {
		// 0xffffffff means no explicit colour: the text colour is taken from the toolbar theme
		// attribute. If that attribute does not resolve (id 0), themeColor keeps its previous
		// value, which starts as the field initialiser.
		if (color == 0xffffffff) {
			int colorInThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorInThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorInThemeId));
			}
		} else {
			themeColor = color;
		}
		
		ImageView v;
		if ((v = (ImageView)findViewById(R.id.play)) != null)
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		if ((v = (ImageView)findViewById(R.id.pause)) != null)
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView text;
		if ((text = (TextView)findViewById(R.id.time_current)) != null)
			text.setTextColor(themeColor);
		if ((text = (TextView)findViewById(R.id.status_text)) != null)
			text.setTextColor(themeColor);
		if ((text = (TextView)findViewById(R.id.time_total)) != null)
			text.setTextColor(themeColor);
		if ((text = (TextView)findViewById(R.id.track_text)) != null)
			text.setTextColor(themeColor);
		if ((text = (TextView)findViewById(R.id.date_text)) != null)
			text.setTextColor(themeColor);
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        // The content layout must exist after super.onCreate, because the stub and buttons below
        // are found in it.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three broadcast receivers through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast39667_activity_title);
		
		// inflate the playback controls into the stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Setting the inflated id to -1 (View.NO_ID) makes the inflated controls keep the ids from
		// their own layout. That is why findViewById(R.id.play) and R.id.pause work just below.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Registering the buttons for a context menu makes a long press open onCreateContextMenu.
		// A short press goes through the play and pause listeners.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Resolved by the class name of the podcast activity, and only once per instance.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667");
		
		// On a fresh instance playlist is still null at this point, so the restored index is only
		// stored here. onStart then shows it, because it prefers a saved trackIndex over the
		// intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Runs only if a playlist was already set before onCreate. It takes the index from the
		// TRACK_INDEX extra, where -1 makes showTrack do nothing.
		if (playlist != null && trackIndex == -1) {
			// try to get track index from the Intent, and if we have one, show that track
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39667_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndexFromIntent);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The hardware volume keys adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the toolbar theme colour to the newly inflated controls; applyThemeColors may
		// later override it with an explicit colour.
		applyThemeColor(0xffffffff);
    }

	/**
	 * Starts playback of the shown episode and picks one of three paths. Assets and local files
	 * are sent straight to AudioService. Remote files are played from the cache if they are
	 * cached, played from the URL in stream mode, or otherwise downloaded first. Live streams are
	 * left alone. Every play path resumes from the current seek bar position and records that
	 * position in the cache.
	 */
	private void playEpisode(final PlayMode mode) {
        // Without a playlist, or with trackIndex out of range (for example -1 before any track is
        // shown), nothing is started.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

		// The service must hold this playlist before the PLAY intent arrives, because TRACK_INDEX
		// is an index into whatever playlist the service has.
		if (audioService != null) {
			// set this as the current playlist in the service
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_EPISODE_VIEW;
            audioService.setActive(true);
		}
		
		int trackNumber = trackIndex;
		AudioItem track = playlist.getItem(trackNumber);
		if (track != null) {
			// Local sources need no cache lookup, so the cache service may be unbound here and
			// only the progress write is skipped.
			if (track.isAsset() || track.isLocalFile()) {
				// play internal media or external media URL
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNumber);
			    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE_VIEW);
			    
			    // start from the current seek bar position
			    int seekToPosition = getSeekPosition();

			    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition);
				
				// save current progress in the cache
				String fromUri = track.uri;
				if (audioCacheService != null)
					audioCacheService.setProgress(fromUri, seekToPosition);
				
			    updateStatusText(CacheStatus.PLAYING);
			    startAudioIntent(intent);
			} else if (track.isLiveStream()) {
				// do nothing
			} else if (track.isRemote()) {
				// Check if cached and ready: if so, play it
				if (audioCacheService != null) {
					String fromUri = track.uri;
					// A cached remote file plays from the local copy. The status shows STREAMING
					// only when the service is already streaming this same file, otherwise
					// PLAYING.
					if (audioCacheService.isCached(fromUri)) {
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNumber);
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE_VIEW);
					    
					    // start from the current seek bar position
					    int seekToPosition = getSeekPosition();
					    
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition);
						
						// save current progress in the cache
					    audioCacheService.setProgress(fromUri, seekToPosition);

					    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);

					    startAudioIntent(intent);
					} else if (mode == PlayMode.STREAM) { // if we're in "stream only" mode, play it from URL
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNumber);
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE_VIEW);
					    
					    // start from the current seek bar position
					    int seekToPosition = getSeekPosition();
					    
					    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToPosition);
						
						// save current progress in the cache
					    audioCacheService.setProgress(fromUri, seekToPosition);
					   
					    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
					    
					    startAudioIntent(intent);
					} else if (isDownloadable(track.uri)) {
						String uri = track.uri;
						if (uri != null && uri.length() > 0) {
						    if (StorageUtils.isExternalStorageAvailable()) {
							    audioCacheService.setProgress(track.uri, getSeekPosition());
							    
								if (!audioCacheService.startDownload(uri, true))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    } else { 
						    	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						    }
						}
					}
				} else {
					// A remote episode cannot be checked or downloaded while the cache service is
					// unbound, so the user is told and nothing starts.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();					
				}
			}
		}
	}

	/**
	 * startService keeps AudioService running independently of this screen's binding. If a bind is
	 * already connected, its callback will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioIntent(final Intent intent) {
	    startService(intent);
	    // serviceBindRequested is set before binding so that onStart does not bind a second time
	    // while this bind is still pending.
	    if (!serviceConnected) {
		    serviceBindRequested = true;
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    } else {
	    	setupSeekBar();
	    }
	}

	/**
	 * Several branches of onCreateContextMenu can offer the same entry, such as Pause or Stop.
	 * Checking by id keeps each entry in the menu at most once.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int msgId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, msgId);
		}
	}
	
	/**
	 * Builds the long-press menu from the current cache and playback state. An uncached remote
	 * episode gets download, cancel and stream entries plus Pause and Stop. Every other episode
	 * gets Play, Pause and Stop. Rewind and Delete can be added in any case. Nothing is offered
	 * until both the cache service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			int trackNumber = trackIndex;
			AudioItem track = playlist.getItem(trackNumber);
			// Both checks use the file of the shown track, so the branch means the shown episode
			// is remote and not yet in the cache.
			if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
				// isDownloadable rules out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so both
				// download entries appear only for an idle, uncached file.
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// offer streaming unless the file is already streaming, downloading, downloaded, playing or paused
				String currentFile = getCurrentFile();
				// Streaming is offered only while the file is in none of the five listed states.
				// For example, a QUEUED file can still be streamed, but a PAUSED one cannot.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(currentFile);
					canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItemIfAbsent(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
				}

				// add "Pause" option if it is not already in the context menu
				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}

				// add "Stop" option if it is not already in the context menu
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// add "Play" option if it is not already in the context menu
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}	
			} else {
				// add "Play" option if it is not already in the context menu
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}	
				
				// add "Pause" option if it is not already in the context menu
				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}

				// add "Stop" option if it is not already in the context menu
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind makes sense only when the bar is past position 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}

			// Offered for any cached episode, whichever branch above was taken.
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItemIfAbsent(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Entries that use break (download-and-play, stream and play) fall through to the analytics
	 * "Play" event at the end. Entries that return true skip it, and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_AND_PLAY:
			// get the playPendingIntent
			if (playlist == null) return true;
			AudioItem track = playlist.getItem(trackIndex);
			if (track == null) return true;
			// Each request gets a fresh request code, so this PendingIntent does not match and
			// replace one made earlier for another episode.
			int requestCode = RequestCodes.next();
			PendingIntent playPendingIntent = Podcast39667.getPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
			// With a bound cache service the download starts directly. Otherwise the same request,
			// with its autoplay PendingIntent, is sent as a DOWNLOAD intent that starts the
			// service.
			if (audioCacheService != null) {
				audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playPendingIntent);
			} else {
				// start the cache service in the background and get it to download with autoplay
				Intent autoplayIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				autoplayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				autoplayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
				autoplayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
				startService(autoplayIntent);
			}
			break;
		case MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null) {
				// The plain download passes false for the flag that playEpisode sets to true, and
				// sends no autoplay intent.
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case MENU_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		case MENU_ITEM_STREAM:
			playEpisode(PlayMode.STREAM);
			break;
		case MENU_ITEM_PLAY:
			playEpisode(playerMode);
			break;
		case MENU_ITEM_PAUSE:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case MENU_ITEM_STOP:
			// STOP is sent only when the service holds this playlist, so playback started by
			// another screen is not stopped from here.
			if (isPlayingThisPlaylist()) {
			    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    startService(stopIntent);
			}
			return true;
		case MENU_ITEM_REWIND:
			// set the position and media player back to zero 
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null)
						audioCacheService.setProgress(currentTrack.uri, 0);
				}
				
				// make sure to update the seekbar progress if it exists
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case MENU_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		Analytics.logEvent("Podcast Episode", "Play", "Podcast39667");
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is on, the share item is always shown as an action with its icon. When it
		// is off, the item is removed so that it is never offered.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // Returns the result of the superclass's own menu setup, so that it decides whether the
        // menu is displayed.
        return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cases that return true finish their work here. Preferences and share only build an intent
	 * and break, so the activity is started once after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		
		switch (item.getItemId()) {
		case R.id.rewind:
			// set the position and media player back to zero 
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null)
						audioCacheService.setProgress(currentTrack.uri, 0);
				}
				
				// make sure to update the seekbar progress if it exists
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.goto_current_track:
			// move to the "current" item in the playlist if there is one
			int messageId = -1;
			if (playlist != null) {
				int newTrackIndex = playlist.getCurrentIndex();
				if (newTrackIndex != -1) {
					showTrack(newTrackIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
			    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.share:
			// Without a playlist the activity title is shared. With one, the text becomes the
			// title followed by an optional bracket of artist, album and date and then the URI.
			// For a title T, artist A, no album and a date that parses, the text is "T (A, <date>)
			// <uri>".
			String what = getTitle().toString();
			if (playlist != null) {
				what = "";
		        AudioItem track = playlist.getItem(trackIndex);
		        if (track != null) {
		        	what = track.title;
        			String trackArtist = track.artist;
        			String trackAlbum = track.album;
        			String trackDate = track.date;
        			boolean haveTrackArtist = trackArtist != null && trackArtist.length() > 0;
        			boolean haveTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
        			boolean haveTrackDate = trackDate != null && trackDate.length() > 0;
        			// The bracket is opened only when at least one detail is non-empty. Details
        			// are joined with ", ", and a date that DateParser cannot parse is left out.
        			if (haveTrackArtist || haveTrackAlbum || haveTrackDate) {
        				what += " (";
        				
        				if (haveTrackArtist) {
            				what += trackArtist;
            				if (haveTrackAlbum)
            					what += ", " + trackAlbum;
            				if (haveTrackDate) {
	            				Date date = DateParser.parse(trackDate);
	            				if (date != null) {
	            					what += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            				}
            				}					            			
        				} else if (haveTrackAlbum) {
            				what += trackAlbum;
            				if (haveTrackDate) {
	            				Date date = DateParser.parse(trackDate);
	            				if (date != null) {
	            					what += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            				}
            				}
        				} else if (haveTrackDate) {
            				Date date = DateParser.parse(trackDate);
            				if (date != null) {
            					what += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				}
        				}
        				
        				what += ")";
        			}

        			// The URI is always appended after a space, even when no details were added.
        			what += " ";
        			what += track.uri;
		        }
			}
			
            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text. The
            // text is wrapped in the listening_to string.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.listening_to, what));
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}
	
	
	// stash a reference to the menu item so that we don't have to repeatedly find it when updating it
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Recomputes the menu visibility each time the menu is prepared, with the same rules
	 * updateMenuItems applies between preparations.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Going to the current track only makes sense when the service holds this playlist and
			// its current index is set and differs from the one on screen.
			if (playlist != null && audioService != null) { // can only switch to current track if this is the service's playlist
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentPlaylist && newTrackIndex != -1 && newTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Without downloads enabled, a bound cache service or a playlist, all three cache items
		// are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem track = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote episodes that are not yet cached. Delete
			// applies only to remote episodes that are cached.
			boolean isDownloadableOnline = track != null && track.isRemote() && !audioCacheService.isCached(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableOnline && isDownloadable(currentFile)); 
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableOnline && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isCached(getCurrentFile())); 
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
	
	/**
	 * Reuses this instance for a new request. setIntent makes later getIntent calls in onStart see
	 * the new extras. The previous playlist is kept if the manager has none, and the shown track
	 * changes only when TRACK_INDEX is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    if (intent != null) {
	    	setIntent(intent);
	    	Playlist newPlaylist = Podcast39667_PlaylistManager.getCurrentPlaylist();
	    	if (newPlaylist != null) {
    			playlist = newPlaylist;
	    	}
			int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackNumber != -1) {
				showTrack(trackNumber);
			}
	    }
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
	public void onDestroy() {
		// Stops the blink timer before the activity is destroyed, so it does not keep toggling the
		// time text afterwards.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
	    super.onSaveInstanceState(saveState);
	    // onCreate reads this value back under the same "Track" key.
	    saveState.putInt("Track", trackIndex);
	}
	
	/**
	 * Restores what is shown, re-reads the play mode, binds to both services if needed, registers
	 * the receivers and refreshes the seek bar. onStop undoes each of these steps, so they run
	 * again on every return to the screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast39667_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// show the saved track, or else the track index passed in the intent
			int trackNumberFromIntent = -1;
			// A track already shown or restored takes precedence. The intent extra is used only
			// when trackIndex is still -1.
			if (trackIndex != -1) {
				trackNumberFromIntent = trackIndex;
				showTrack(trackNumberFromIntent);
			} else {
                // try to get track index from the Intent, and if we have one, show that track
                Intent intent = getIntent();
                if (intent != null) {
                    trackNumberFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNumberFromIntent != -1) {
                        showTrack(trackNumberFromIntent);
                    }
                }
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);

		// Binds with a START action that carries this screen's player type. The requested flag
		// stops a second bind while the first is still pending, and onStop clears both flags.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE_VIEW);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started so that it keeps running for downloads after unbinding.
		// BIND_IMPORTANT raises its priority while bound. If it is already bound, the caches are
		// simply reloaded.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
		    // start the cache service
		    Intent cacheStartIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    startService(cacheStartIntent);

		    // bind to the cache service; the binding is kept until onStop
		    bindService(cacheStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// explicitly request the cache service to load the cache
			audioCacheService.selectCache(AppCacheFilename);
			audioCacheService.loadAndMerge(PodcastCacheFilename);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field back to null, so registrations never stack.
		if (audioServiceReceiver == null) {
			// Create a new audio state changed broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (fileDownloaderReceiver == null) {
			// Create a new file download complete broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null) {
			// Create a new audio cache download complete broadcast receiver
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		
		// Runs last so that the bar reflects the playlist and track restored above.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		// The cache is asked to save before the binding is dropped, because audioCacheService is
		// set to null below.
		super.onStop();
		
		// ask the audio cache service to save the cache
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Clearing both flags and the reference lets the next onStart bind again, and makes
		// helpers treat the service as unavailable meanwhile.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
                        serviceConnected = false;
                        serviceBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
		    unbindService(audioCacheServiceConnection);
		    cacheBound = false;
		    cacheBindRequested = false;
		    audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The view references are dropped here and looked up again lazily by the getters and
		// setters.
		statusText = null;
		seekBar = null;
	}
	
	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * A short press on play starts the episode in the preferred mode and logs the play.
	 */
	final class PlayClickListener implements View.OnClickListener {
	    @Override
	    public final void onClick(View v) {
			playEpisode(playerMode);
		    
		    Analytics.logEvent("Podcast Episode", "Play", "Podcast39667");
	    }
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * A short press on pause only pauses when the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * serviceConnected is true only between onServiceConnected and onStop or a disconnect.
	 * serviceBindRequested covers the time from bindService until onStop.
	 */
	private boolean serviceConnected;
        private boolean serviceBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

	    @Override
	    public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
	        // The binder hands out the service through serviceRef. If that reference returns null,
	        // the screen stays unconnected and nothing else in this callback runs.
	        audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
	        if (audioService == null) return;
                serviceConnected = true;
	        setupSeekBar();
                // With a playlist of its own, the screen shares the service's instance when both
                // are the same playlist. Otherwise it gives the service its own playlist, unless
                // the service's playlist is preparing, playing or paused.
                if (playlist != null) {
                        // if this is the service's playlist, use the service's instance;
                        // otherwise hand our playlist to the service unless it is busy with its own
                        Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                        if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                                if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                                        playlist = serviceCurrentPlaylist;
                                } else {
                                        // Replacing a playlist in one of these three states would
                                        // take over playback that is already in progress, so the
                                        // service keeps its playlist.
                                        if (serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                                serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                                serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                                        audioService.setPlaylist(playlist);
                                                        audioService.playerType = PLAYER_TYPE_EPISODE_VIEW;
                                        }
                                }
                        } else {
                                // if the AudioService has no current playlist, set our current playlist to it
                                audioService.setPlaylist(playlist);
                                audioService.playerType = PLAYER_TYPE_EPISODE_VIEW;
                        }

                        // The go-to-track item depends on the service's playlist, so the options
                        // menu is rebuilt once the service is known.
                        supportInvalidateOptionsMenu();
                        // if paused on the current item of this playlist, blink the position so the user can resume
                        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                                AudioItem track = playlist.getCurrentItem();
                                if (track != null) {
                                        if (track.isSameAs(audioService.getCurrentItem()))
                                        startBlink();
                                }
                        }
                } else {
                        // else use the current playlist from the audioservice, if it belongs to this activity and we're playing it
                        Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                        // Without a playlist of its own, the screen adopts the service's playlist
                        // only if that playlist was started from an episode view and its owner
                        // name matches this class, either exactly or as a substring. It then shows
                        // the service's current track.
                        if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_EPISODE_VIEW) {
                                String myClassName = getClass().getName();
                                if (myClassName.equals(serviceCurrentPlaylist.ownerName) || myClassName.contains(serviceCurrentPlaylist.ownerName)) {
                                        playlist = serviceCurrentPlaylist;
                                        showTrack(playlist.getCurrentIndex());
                                }
                        }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // The playing state can no longer be queried, so helpers fall back to their
                // unbound behaviour until the next bind.
                serviceConnected = false;
                audioService = null;
            }
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Marked bound even if the reference is null, so onStart does not bind again. The
			// cache work below runs only if the reference is non-null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.selectCache(AppCacheFilename);
				audioCacheService.loadAndMerge(PodcastCacheFilename);
				
				if (playlist != null) {
					// get the selected item
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// set the status
						updateCacheStatus(track.uri);
						// When the service is on this exact track, setupSeekBar already shows the
						// live position. The saved progress is loaded only otherwise, so it does
						// not overwrite the live one.
						boolean setFromCurrentPosition = audioService != null ? (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) : false;
						if (!setFromCurrentPosition) {
							updateProgress(track.uri);
						}
					}
					
					// set the menu items
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Visibility of the current time for the next blink tick. Each tick applies it and then
	 * inverts it.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick alternates the current time text between visible and invisible. Nothing happens
	 * until that text view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private View buttonsView;
	
	/**
	 * Polls the service once per second while it is playing and moves the bar only when the
	 * service is on the shown track. It stops rescheduling itself when playback pauses, and it
	 * stops altogether once the service or bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentPlaylist = playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex) : false;
	
					if (isCurrentPlaylist) {
						int position = audioService.getPosition();
						// A position of 0 or less is shown as "0:00", so a negative value never
						// reaches the bar or the formatter.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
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
		}
	};
	
	/**
	 * Returns true for any other state, including NONE, CANCELLED and ERROR, so a failed or
	 * cancelled download can be started again. Without a bound cache service it returns false.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(url);
		// can only download if not already queued, downloading, downloaded or playing
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Used where both a waiting and an active download should offer cancelling.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * A null or empty URL never matches, so a broadcast without a file is ignored even when no
	 * track is shown.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFile());
	}
	
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(url);
			updateStatusText(status);
		}
	}
	
	/**
	 * Reports NONE while the cache service is unbound, so callers need not check the binding.
	 */
	private CacheStatus getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		} else {
			return CacheStatus.NONE;
		}
	}
	
	/**
	 * Prefers the cache's own state and uses the fallback only for NONE or an unbound service. A
	 * DOWNLOADED file with fallback PLAYING shows DOWNLOADED, and an unknown file shows PLAYING.
	 */
	private CacheStatus resolveCacheState(final String url, final CacheStatus fallback) {
		final CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallback;
	}
	
	/**
	 * STOPPED and READY show an empty status line; every other state shows its localised label.
	 */
	private void updateStatusText(final CacheStatus status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null) {
			statusText.setText(status == CacheStatus.STOPPED || status == CacheStatus.READY ? "" : status.getLabel(this));
		}
	}

	/**
	 * Shows the position saved in the cache. A saved 0 or less, or a missing bar, resets the bar
	 * and time to the start. Nothing changes while the cache service is unbound.
	 */
	private void updateProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			// A position of 0 resets the seek bar to the start with resetProgress.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				resetProgress();
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * Looks up the download bar once and hides it; later calls reuse the cached reference.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Handles playback broadcasts from AudioService. State changes update the controls only when
	 * they concern this player type and the shown track. Position changes are mirrored into the
	 * bar and the cache. A track change moves the screen along with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				// check that it's the current playlist audio state changed
	            String newState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
	            int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
	            AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
	            // The broadcast counts as current only if it comes from an episode view, the
	            // playlist's current index is the shown one, and the item in the broadcast is the
	            // playlist's current item.
	            boolean current = playerType == PLAYER_TYPE_EPISODE_VIEW && playlist != null && currentItem != null
	            		&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
	            if (current) {
					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// for null or unknown names.
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing);
					
					// start/stop the seek bar updates and the blinking
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
					    setupSeekBar();
					    stopBlink();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Paused) {
						startBlink();
						updateStatusText(CacheStatus.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// if this is not a local file or a cached online file, then show buffering etc
						if (playlist != null) {
							final AudioItem track = playlist.getItem(trackIndex);
							// The buffering message is shown only for a remote file with no cached
							// copy. For local or cached files, preparing is expected to be quick
							// and the status is left as it was.
							if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
		            	updateGotoTrackItem();
	            } else {
	            	resetProgress();
	            	updatePlayPauseButtons(false);
	            	stopBlink();
	            }
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (isCurrentFile(fileName)) {
					// Position is in milliseconds and defaults to 0. Each update is also saved as
					// the episode's progress, so a later play resumes from here.
					int milliseconds = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
				    	seekBar.setProgress(milliseconds);
				    	setCurrentTimeText(TimeFormatter.format(milliseconds));
					}
					if (audioCacheService != null) {
						// set the position
						audioCacheService.setProgress(fileName, milliseconds);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Defaults to -1. showTrack ignores indexes the playlist has no item for.
				int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track, so the screen shows what is
				// playing, as long as the service plays this playlist.
				if (isPlayingThisPlaylist() && newTrackIndex != trackIndex)
					showTrack(newTrackIndex);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, so a broadcast that arrives during an unbind
				// is ignored.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Resets the bar if it can be found, and always resets the time text to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Returns 0 when there is no bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Always looks the bar up again, because onStop clears the reference. When the service is
	 * prepared on the shown track, the bar's maximum and position come from the service, and the
	 * once-per-second updater is started if it is playing. Otherwise the saved cache progress is
	 * shown. Nothing is changed without a bound service.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        isCurrentPlaylist = isCurrentPlaylist && audioService.trackIndex == trackIndex;
	
	        if (audioService.isPrepared() && isCurrentPlaylist) {
	        	// Duration and position are both in milliseconds, so a 30-minute track sets the
	        	// maximum to 1800000, and the bar's progress is the position in ms.
	        	seekBar.setMax(audioService.getDuration());
	        	int position = audioService.getPosition();
	        	if (position > 0) {
			    	seekBar.setProgress(position);
			    	setCurrentTimeText(TimeFormatter.format(position));
	        	} else {
			    	seekBar.setProgress(0);
			    	setCurrentTimeText("0:00");
	        	}
	            int duration = audioService.getDuration();
	            setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
		    	if (audioService.isPlaying()) {
			    	seekBar.postDelayed(progressUpdater, 1000);
		    	}
	        } else {
	        	AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
	        	if (audioCacheService != null && track != null) {
	            	int position = audioCacheService.getProgress(track.uri);
	            	if (position > 0) {
				    	seekBar.setProgress(position);
				    	setCurrentTimeText(TimeFormatter.format(position));
	            	} else {
				    	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
	            	}
	            } else {
			    	seekBar.setProgress(0);
	            }
	        }
	        
		    // Replaced on each call. Only user drags act on it: they seek the service when it is
		    // on the shown track, and always update the time text and the saved progress, so that
		    // a later play starts from the dragged point.
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
			        if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				        isCurrentPlaylist = isCurrentPlaylist && audioService.trackIndex == trackIndex;

				        if (isCurrentPlaylist) {
							audioService.seekTo(progress);
			            }
			            
				    	setCurrentTimeText(TimeFormatter.format(progress));				    
				        if (audioCacheService != null) {
				        	audioCacheService.setProgress(getCurrentFile(), progress);
				        }
			        }
				}
			});

	        // The pause button is shown only when the service is playing the shown track.
	        updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlaylist);
		}
	}

	/**
	 * Starts the blink timer without first checking the time text; the timer's task checks that
	 * itself on each tick.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Does nothing until the time text has been looked up. Otherwise it stops the timer and forces
	 * the text visible, because it might have stopped on an invisible tick.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Returns the shown episode's URI, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
				return track.uri;
		}
		return "";
	}
	
	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isCurrentPlaylist = audioService != null && playlist != null;
		if (isCurrentPlaylist) {
			isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		
			if (isCurrentPlaylist) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
			    Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			    startService(pauseIntent);			
			}
		}
	}
	
	/**
	 * True when the playlist's own current index is the shown one. It does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlayingThisPlaylist: the service must also be on the shown track. It can be
	 * true while paused or stopped, because it does not check the playing state.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Shows exactly one of play and pause. It also points a press on the surrounding buttons view
	 * at the matching listener, so that a press there toggles playback.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
			
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}		
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);			
	}

	/**
	 * Lazy lookup that repopulates the bar reference after onStop cleared it. It may still return
	 * null when the layout has no bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;		
	}
	
	
	/**
	 * Handles cache broadcasts. Each one is acted on only when its URI, or for LOADED its file
	 * name, belongs to this screen, and it then updates the status text, the download bar and the
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals(AppCacheFilename) || filename.equals(PodcastCacheFilename))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					
					updateStatusText(CacheStatus.DOWNLOADED);
					
					// The position is -1 unless the service is on the shown track. In that case
					// the live position is stored together with DOWNLOADED; otherwise only the
					// status changes and the saved position is kept.
					if (audioCacheService != null && playlist != null) {
						// save the progress/position to the cache with status Downloaded
						int seekPos = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (seekPos != -1) {
							audioCacheService.setProgressWithStatus(fromUri, seekPos, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Shows a deleted message at once. After 4500 ms the normal status is
					// restored: the playing or paused state if the service is bound, otherwise the
					// file's cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
		
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else {
									if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}					
						}, 4500);
					}
					Toast.makeText(Podcast39667_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache broadcasts, this one carries the file under the FILE
				// extra, not FROM_URI.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheStatus constant, because valueOf
						// throws for an unknown name.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						updateStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	
	/**
	 * Handles download progress, cancellation and errors for the shown episode. It updates the
	 * status text and the download bar, and hides the bar once the download ends in a cancellation
	 * or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Then only the bytes received so far
					// are shown, and the bar is left unchanged.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts are converted to int progress units with the same
						// conversion, so that their ratio is kept on the bar.
						setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * The bar stays visible while progress is below the maximum and hides on completion. For
	 * example, 40 of 100 is visible, 100 of 100 is hidden.
	 */
	private void setDownloadProgress(int progressValue, int maxValue) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if (downloadProgress != null) {
			downloadProgress.setMax(maxValue);
			downloadProgress.setProgress(progressValue);
			downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache state of the shown
	 * episode. The menu is invalidated only when at least one visibility actually changed, which
	 * avoids rebuilding it on every progress broadcast.
	 */
	private void updateMenuItems()  {
		boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isDownloadableOnline = track != null && track.isRemote() && !audioCacheService.isCached(currentFile);
					
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = isDownloadableOnline && isDownloadable(currentFile);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					updated = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is offered here only during an active download, while
				// onPrepareOptionsMenu also offers it for a queued one.
				boolean shouldBeVisible = isDownloadableOnline && isDownloading(currentFile);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					updated = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
            	boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		
		if (updated)
			supportInvalidateOptionsMenu();
	}
	
	// (re)synchronise the current playback state with the AudioService, if it exists
	private void syncPlaybackState() {
		if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            
            if (state == AudioService.PlaybackState.Playing) {
            	// we are definitely playing ... sync seekbar & stop blink
            	setupSeekBar();
            	stopBlink();
            	updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
            	// we are definitely paused ... start blink
            	startBlink();
            	updateStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
            	resetProgress();
            	stopBlink();
            	updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
            	stopBlink();
            	if (playlist != null) {
					// if this is not a local file or a cached online file, then show buffering etc
            		final AudioItem track = playlist.getItem(trackIndex);
            		if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
						setStatusMessage(getString(R.string.buffering));
            		}
            	}
            }
		}
	}
	
	/**
	 * Shows the playlist item at trackNumber: title, position in the list, date, description,
	 * cache status, duration and saved progress. It then re-syncs the playback controls. An index
	 * with no item, such as -1 or past the end, leaves everything unchanged, trackIndex included.
	 */
	private void showTrack(int trackNumber) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackNumber);
			if (track != null) {
				trackIndex = trackNumber;
				
				String itemTitle = track.title;
				String itemDescription = track.description;
				String trackDate = track.date;
				String dateString = "";
				// A date that DateParser understands is shown relative to now, in minute steps. A
				// date it cannot parse is shown as the raw string.
				if (trackDate != null && trackDate.length() > 0) {
					Date date = DateParser.parse(trackDate);
					Date dateNow = new Date();
					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateString = trackDate;
					}
				}
				
				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(itemTitle);

				int trackCount = 0;
				tv = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					trackCount = playlist.size();
					// The index is zero-based, so the first of ten episodes is shown as x_of_y
					// filled with 1 and 10.
					String trackString = getString(R.string.x_of_y, (trackIndex + 1), trackCount);
					if (tv != null) {
						tv.setText(trackString);
						tv.setVisibility(View.VISIBLE);
					}						
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				tv = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}						
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
					// A null description shows the no_description text, while an empty description
					// is shown as empty.
					tv.setText(itemDescription == null ? getString(R.string.no_description) : itemDescription);
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView)findViewById(R.id.artist_text);
				String artistText = "";
				// The artist heading, line and text are shown or hidden together, depending only
				// on artistText being non-empty.
				boolean hasArtist = artistText.length() > 0;
				if (hasArtist) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(artistText);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				
				updateCacheStatus(track.uri);
				
				// hide the download progress unless the selected item is downloading
				if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
			    // Duration is in seconds here, while the bar uses milliseconds. A 125-second track
			    // sets the maximum to 125000. Setting the maximum before updateProgress keeps the
			    // saved position from being clamped to the previous track's length.
			    if (track.duration > 0) {
			    	setTotalTimeText(TimeFormatter.formatSeconds(track.duration));

	                if (getSeekBar() != null) {
	                	seekBar.setMax(track.duration * 1000);
	                }
			    }
			    
				// show the position saved in the cache
				updateProgress(track.uri);
			    
			    updateGotoTrackItem();
			    updateMenuItems();
			    
			    // Runs after the saved progress is shown, so a live position from the service can
			    // take its place through setupSeekBar.
			    syncPlaybackState();
			    
				
				// EVENT: Track
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", itemTitle);
			}
		}
	}
	
	
	/**
	 * Shows the go-to-track item when the service holds this playlist and the playlist's current
	 * index is not the shown one. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem() {
		// update the "goto current track" item
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 ? isPlayingThisPlaylist() && !isCurrentTrack() : false;
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished first, and the superclass's back handling then runs as well.
		finish();

		super.onBackPressed();
	}
}
