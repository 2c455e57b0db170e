/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. Each start binds the audio playback service and the audio cache
 * service and registers three local broadcast receivers. Each stop saves the cache, unbinds both
 * services and unregisters the receivers, so every service reference can be null between those
 * points. Buttons and menus lead into playEpisode, pausePlayback and the cache service, either
 * through the bound service or, when it is unbound, through started-service intents. The shown
 * track index is set only by showTrack, and every handler compares it with the service's playlist
 * and track to decide whether an event concerns this screen.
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

public class Podcast24885_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance shares it. When false, the download entries never appear in the
	 * context menu and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One gate shared by all instances; shouldShowAds asks it on each call.
	 */
	private static AndromoActivity.AdGate licensing = new AndromoActivity.AdGate();

   	/**
   	 * Set by audioConnection and cleared in onStop or on disconnect, so every use checks it for
   	 * null first.
   	 */
   	private AudioService audioService;
	private boolean serviceConnected;
	/**
	 * Set when a bind is requested and cleared in onStop; onStart binds only while both this flag
	 * and serviceConnected are false, which prevents a second bind while one is outstanding.
	 */
	private boolean serviceBindPending;
   
	/**
	 * Set by cacheConnection and null between onStop and the next connection, which is why menu
	 * code falls back to started-service intents or hides entries.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Plays the same role as serviceBindPending, for the cache service.
	 */
	private boolean cacheBindPending;
   
	/**
	 * Non-null while registered: onStart creates and registers it, and onStop unregisters and
	 * clears it. The other two receivers follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Visibility the blinker applies on its next tick; it is flipped after each tick.
	 */
	private boolean blinkVisible;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Local broadcasts stay inside this app's process. All three receivers are registered and
	 * unregistered through this one manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Obtained from the playlist manager in onCreate, onStart or onNewIntent, or adopted from the
	 * audio service in audioConnection.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, where -1 means none yet. Only showTrack sets it, and
	 * only when the playlist has an item at that index; onSaveInstanceState keeps it under
	 * "Track".
	 */
	private int currentTrackIndex = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share entry.
	 */
	private boolean shareEnabled = true;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu is first created, so each update
	 * checks it before use.
	 */
	private MenuItem gotoCurrentTrackItem;

	/**
	 * The download, cancel and delete items have their visibility toggled by onPrepareOptionsMenu
	 * and updateMenuItems.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up on first use; only the file-downloader progress handler makes it visible.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Replaced in every onStart by the stored preference. In playEpisode it decides whether an
	 * uncached file is streamed or downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Cached view references (lazy-loaded)
	private SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTimeText; startBlinking does nothing until this has been looked
	 * up.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * onStop clears this field and seekBar, so the next use looks them up again.
	 */
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Created with the activity, so its runnables run on the thread that built it. It is used to
	 * restore the status text after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed-time text between visible and invisible. startBlinking and
	 * stopBlinking decide when the timer runs.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			// Toggle play-time text as part of 'blinker' UI
			if ( timeCurrentText != null ) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar once a second while playing. It writes the position only when the
	 * service is on this playlist and on the shown track, but it reschedules itself whenever the
	 * service is playing. The loop therefore ends on its own once playback pauses or stops.
	 * setupSeekBar starts it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public final void run() {
			// Update seek bar and elapsed time display
			if ( seekBar != null && audioService != null ) {
				if ( audioService.isPlaying() || audioService.isPaused() ) {
					boolean isCurrentSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentSource && audioService.trackIndex == currentTrackIndex;
					if ( isCurrentTrack ) {
						int pos = audioService.getPosition();
						// Positions are in milliseconds; zero or a negative value shows 0:00.
						if ( pos > 0 ) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Index of this podcast's activity in the app's activity list. It is looked up once in
	 * onCreate and used to name the analytics events in showTrack.
	 */
	int sourceId = -1;

	// Derives the display status from cache state, falling back when the cache has no status
	private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
		CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : fallback;
	}

	private int backgroundColor;
	/**
	 * Starting tint for icons and texts until applyTint replaces it with a theme or foreground
	 * color.
	 */
	private int tintColor = -536870913;

	@Override
	protected final boolean shouldShowAds() {
		// Ads show only when the shared gate allows them for this activity.
		return licensing.isAllowed(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		// The class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public final void loadAds() {
		// After the base class loads its ads, a banner is also requested for the content ad
		// layout.
		super.loadAds();
		
		// Content Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the current background untouched. The foreground is passed on
		// to applyTint, where -1 means use the theme color.
		if ( backgroundColor != -1 ) {
			this.backgroundColor = backgroundColor;
			// The same background goes to the controls bar and to the episode header, each only if
			// the layout contains it.
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicLayout != null ) {
				musicLayout.setBackgroundColor(this.backgroundColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if ( episodeHeader != null ) {
				episodeHeader.setBackgroundColor(this.backgroundColor);
			}
		}
		applyTint(foregroundColor);
	}
	
	/**
	 * Sets tintColor and applies it to the play and pause icons and to the time, status, track and
	 * date texts. Each view is skipped if the layout lacks it.
	 */
	private void applyTint(int color) {
		// A value of -1 asks for the text color of the toolbar theme. If that theme attribute
		// resolves to 0, tintColor keeps its last value and that value is applied.
		if ( color == -1 ) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if ( themeAttr != 0 ) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		
		// Tint the play/pause icons
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if ( playIcon != null ) {
			// SRC_IN keeps each icon's shape and replaces its colors with the tint.
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if ( pauseIcon != null ) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Tint text elements
		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if ( timeCurrentTextView != null ) {
			timeCurrentTextView.setTextColor(tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if ( statusTextView != null ) {
			statusTextView.setTextColor(tintColor);
		}
		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if ( timeTotalTextView != null ) {
			timeTotalTextView.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if ( trackTextView != null ) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if ( dateTextView != null ) {
			dateTextView.setTextColor(tintColor);
		}
	}

	@Override
	protected final String getActivityType() {
		// Screen name for analytics
		return "Podcast Episode";
	};

	@Override
	protected final String getActivityTitle() {
		// Action bar title
		return getString(R.string.Podcast24885_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// Layout file to use
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {
		// Close episode activity on back button
		finish();
		// Carry on with back history
		super.onBackPressed();
	}
	
	@Override
	protected final boolean isHomeActivity() {
		// Reports this screen as a home activity through the overridden hook.
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent contextMenuIntent;
		
		switch ( item.getItemId() ) {
			
			case 11: {
					// Download and Play on Completion
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(currentTrackIndex);
						if ( audioItem != null ) {
							// A fresh request code keeps this pending intent from matching an
							// earlier one for the same target, so an earlier autoplay request is
							// not replaced.
							int pendingIntentId = RequestCodes.next();
							// This pending intent plays this track of this playlist once the
							// download completes.
							PendingIntent autoplayIntent = Podcast24885.playPendingIntent(this, playlist, currentTrackIndex, audioItem.title, pendingIntentId);
							if ( audioCacheService != null ) {
								// When the cache service is bound it is asked directly. When
								// unbound, it is started with a DOWNLOAD intent that carries the
								// same uri, the autoplay flag and the pending intent.
								audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
							} else {
								Intent autoplayIntentStart = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								autoplayIntentStart.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
								autoplayIntentStart.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								autoplayIntentStart.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(autoplayIntentStart);
							}
							// This break skips the return below and falls through to logging a
							// Play event. With no playlist or no item, the case returns without
							// logging.
							break;
						}
					}
				}
				return true;
				
			case 12: {
					// Download
					if ( audioCacheService != null ) {
						// The same request as case 11, without autoplay; the unbound fallback
						// sends AUTOPLAY false to match.
						audioCacheService.startDownload(getCurrentFile(), false);
					} else {
						Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
				
			case 13: {
					// Cancel Download
					if ( audioCacheService != null ) {
						// Cancelling needs the bound service; when the service is unbound this
						// entry does nothing.
						audioCacheService.cancelDownload(getCurrentFile());
					}
				}
				return true;
				
			case 14: {
					// Stream
					playEpisode(PlayMode.STREAM);
				}
				break;
				
			case 15: {
					// Play
					playEpisode(playMode);
				}
				break;

			case 16:
				// Pause (isPlayingThisTrack implies audioService != null)
				if ( isPlayingThisTrack() ) {
					pausePlayback();
				}
				return true;
					
			case 17: {
					// Stop
					if ( isPlaylistPlaying() ) {
						// STOP is sent to the audio service as a started-service intent and
						// applies to whatever track the service has from this playlist.
						contextMenuIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(contextMenuIntent);
					}
				}
				return true;
			
			case 18: {
					// Rewind (isPlaylistPlaying implies audioService != null)
					if ( isPlaylistPlaying() ) {
						// Moves the service to 0 and clears the saved progress of the playlist's
						// current item, which is the service's track and may differ from the shown
						// one. The shown seek bar is reset only when it displays that track.
						audioService.seekTo(0);
						if ( audioCacheService != null && playlist != null ) {
							AudioItem audioItem = playlist.getCurrentItem();
							if ( audioItem != null ) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
						if ( getSeekBar() != null && isPlayingThisTrack() ) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
				
			case 19: {
					// Delete
					if ( audioCacheService != null ) {
						// Deletion goes to the bound service, or to a started service with a
						// DELETE intent when unbound.
						audioCacheService.deleteItem(getCurrentFile());
					} else {
						Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						startService(deleteIntent);
					}
				}
				return true;
	
			default:
				// Ids not listed here go to the base class.
				return super.onContextItemSelected(item);
		}
		
		//
		// Log play event
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24885");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
       
		// Taken here because onStart registers the receivers through it and onStop unregisters
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
       
		setActivityTitle(R.string.Podcast24885_activity_title);
		
		// Configure music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if ( musicControlsStub != null ) {
			// The controls stub is replaced by the episode controls layout. An inflated id of -1
			// (View.NO_ID) lets the inflated view keep the id from its own layout.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if ( inflated == null ) {
				// ViewStub failed to inflate the controls
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Both buttons and the surrounding buttons area also open the context menu on long press.
		// The click listeners were assigned at field initialisation, before onCreate runs.
		if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
       
		if ( buttonsView == null ) buttonsView = findViewById(R.id.buttons);
		if ( buttonsView != null ) {
			registerForContextMenu(buttonsView);
		}
		
		// Source ID used for analytics
		if ( sourceId == -1 ) {
			// Looked up only once per instance.
			sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885");
		}

		// Attempt to restore instance state
		if ( savedInstanceState != null ) {
			// Restores the index saved by onSaveInstanceState. showTrack runs here only if a
			// playlist is already held; otherwise onStart shows the track after it fetches the
			// playlist.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if ( ( playlist != null ) && ( currentTrackIndex != -1 ) ) {
				showTrack(currentTrackIndex);
			}
		}
		// Runs only when a playlist is already held but no track has been chosen. The track comes
		// from the launching intent's TRACK_INDEX extra, which defaults to -1.
		if ( ( playlist != null ) && ( currentTrackIndex == -1 ) ) {
			// Initialise track display
			Intent intent = getIntent();
			if ( intent != null ) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// Retrieve playlist from local class manager
				playlist = Podcast24885_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		// Requests a banner for the content ad layout as the screen is built.
		AdLoader.loadBanner(this, contentAdLayout);
		
		//
		// Set up hardware buttons to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Apply default tint (theme color for icons)
		applyTint(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if ( menu != null ) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ( audioCacheService != null && playlist != null ) {
				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				// The first branch covers a downloadable item not yet cached and offers download,
				// cancel, stream, pause and stop. The second covers cached or non-downloadable
				// items and offers play, pause and stop.
				if ( audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFile()) ) {
					// File isn't already downloaded, allow download
					if ( downloadEnabled && canDownload(getCurrentFile()) ) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// Cancel appears while the file is QUEUED or DOWNLOADING.
					if ( isQueuedOrDownloading(getCurrentFile()) ) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// STREAM option — streamable check delegates to audioCacheService
					boolean streamable;
					// Stream is offered only while the file is not streaming, downloading,
					// downloaded, playing or paused, for example for NONE, QUEUED, CANCELLED or
					// ERROR.
					if ( audioCacheService != null ) {
						CacheStatus st = audioCacheService.getStatus(getCurrentFile());
						streamable = (st != CacheStatus.STREAMING && st != CacheStatus.DOWNLOADING
							&& st != CacheStatus.DOWNLOADED && st != CacheStatus.PLAYING && st != CacheStatus.PAUSED);
					} else {
						streamable = false;
					}
					if ( streamable ) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// PAUSE option - only if playing this track
					if ( isPlayingThisTrack() && audioService.isPlaying() ) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// STOP option - only if playing this track
					if ( isPlayingThisTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// File is already downloaded - or is not a downloadable file
					if ( audioService != null ) {
						// Play option - only if not playing this track
						if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						// PAUSE option - only if playing this track
						if ( isPlayingThisTrack() && audioService.isPlaying() ) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						// STOP option - only if playing this track
						if ( isPlayingThisTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// No audio service: play option only
						if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// REWIND option - only if seekBar progress > 0
				if ( seekBar != null && seekBar.getProgress() > 0 ) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered for any cached file, whichever branch ran above.
				if ( audioCacheService.isCached(getCurrentFile()) ) {
					// Delete option available
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater inflater = getMenuInflater();
		// The four item references kept below are used later by onPrepareOptionsMenu and
		// updateMenuItems, which toggle their visibility.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing on, the share entry is pinned to the action bar with its icon; with sharing
		// off, it is removed.
		if ( shareEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The final menu setup is passed to the base class helper together with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy() {
		// Stops the blinker so its runnable stops changing the time text once the activity is
		// destroyed.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if ( intent != null ) {
			setIntent(intent);
			Playlist newPlaylist = Podcast24885_PlaylistManager.getCurrentPlaylist();
			if ( newPlaylist != null ) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if ( trackIndex != -1 ) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean optionsItemHandled = true;
		
		switch ( item.getItemId() ) {
			
			case R.id.goto_current_track: {
					if ( playlist != null ) {
						// Jumps to the playlist's current index. An index of -1 means nothing is
						// current, and a toast says so.
						int topicIndex = playlist.getCurrentIndex();
						if ( topicIndex != -1 ) {
							showTrack(topicIndex);
						} else {
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			
			case R.id.download: {
					// Follows the same download path as context entry 12, without autoplay.
					if ( audioCacheService != null ) {
						audioCacheService.startDownload(getCurrentFile(), false);
					} else {
						Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;

			case R.id.cancel_download: {
					if ( audioCacheService != null ) {
						audioCacheService.cancelDownload(getCurrentFile());
					}
				}
				break;

			case R.id.delete: {
					if ( audioCacheService != null ) {
						audioCacheService.deleteItem(getCurrentFile());
					} else {
						Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
						startService(deleteIntent);
					}
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.rewind: {
					// Repeats the rewind steps of context entry 18: seek the service to 0, clear
					// the saved progress, and reset the shown bar only when it displays the
					// playing track.
					if ( isPlaylistPlaying() ) {
						audioService.seekTo(0);
						if ( audioCacheService != null && playlist != null ) {
							AudioItem audioItem = playlist.getCurrentItem();
							if ( audioItem != null ) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
						if ( getSeekBar() != null && isPlayingThisTrack() ) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			
			case R.id.stop: {
					if ( isPlaylistPlaying() ) {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
				}
				break;

			case R.id.share: {
					// Builds "title (artist, album, date) uri" and leaves out empty parts and any
					// date that does not parse. Example: title "Ep 1", artist "A", no album and a
					// parseable date give "Ep 1 (A, <short date>) uri".
					String shareText = "";
					String name = getTitle().toString();
					
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(currentTrackIndex);
						if ( audioItem != null ) {
							String subtitle = audioItem.title;
							String artist = audioItem.artist;
							String album = audioItem.album;
							String date = audioItem.date;
							boolean haveArtist = ( artist != null && artist.length() > 0 );
							boolean haveAlbum = ( album != null && album.length() > 0);
							boolean haveDate = ( date != null && date.length() > 0 );
							if ( haveArtist || haveAlbum || haveDate ) {
								subtitle += " (";
								if ( haveArtist ) {
									subtitle += artist;
									if ( haveAlbum ) {
										subtitle += ", " + album;
									}
									if ( haveDate ) {
										Date songDate = DateParser.parse(date);
										if ( songDate != null ) {
											subtitle += ", " + DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else {
									if ( haveAlbum ) {
										subtitle += album;
										if ( haveDate ) {
											Date songDate = DateParser.parse(date);
											if ( songDate != null ) {
												subtitle += ", " + DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									}
								}
								// Date-only case: the date goes in with no comma because nothing
								// precedes it inside the parentheses, giving "Ep 1 (<short date>)
								// uri".
								if ( !haveArtist && !haveAlbum && haveDate ) {
									Date songDate = DateParser.parse(date);
									if ( songDate != null ) {
										subtitle += DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
									}
								}
								subtitle += ")";
							}
							subtitle += " ";
							shareText = subtitle;
							shareText += audioItem.uri;
						}
						// With a playlist, the shared name is the built text, which stays empty
						// when no item exists at the index. The activity title is used only when
						// there is no playlist.
						name = shareText;
					}
						
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The listening_to string formats the name into the shared sentence.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
					startActivity(intent);
				}
				break;

			default:
				optionsItemHandled = super.onOptionsItemSelected(item);
		}
		
		return optionsItemHandled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if ( gotoCurrentTrackItem != null ) {
			if ( playlist != null && audioService != null ) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// This local shadows the field: it holds the playlist's current index, while
				// this.currentTrackIndex is the shown track. Go-to is visible only when the
				// service holds this playlist and its current track differs from the shown one.
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCurrentPlaylist && ( currentTrackIndex != -1 ) && ( currentTrackIndex != this.currentTrackIndex ));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Download needs a downloadable, uncached item whose status allows a new download. Cancel
		// needs that item to be queued or downloading. Delete needs a downloadable item that is
		// already cached.
		if ( downloadEnabled && audioCacheService != null && playlist != null ) {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = ( audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(file) );
			if ( downloadItem != null ) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if ( downloadItem != null ) {
				downloadItem.setVisible(false);
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(false);
			}
			if ( deleteItem != null ) {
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
		super.onSaveInstanceState(outState);
		// onCreate reads this back so the same track shows after recreation.
		outState.putInt("Track", currentTrackIndex);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if ( playlist == null ) {
			// Retrieve playlist from local class manager
			playlist = Podcast24885_PlaylistManager.getCurrentPlaylist();
		}
		if ( playlist != null ) {
			int trackIndex;
			// A restored or earlier index takes priority over the intent's TRACK_INDEX.
			if ( currentTrackIndex != -1 ) {
				trackIndex = currentTrackIndex;
				showTrack(trackIndex);
			} else {
				// Initialise track display from intent
				Intent intent = getIntent();
				if ( intent != null ) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if ( trackIndex != -1 ) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);
		if ( !serviceConnected && !serviceBindPending ) {
			serviceBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 marks this podcast player. The same value is checked in state
			// broadcasts and when adopting the service's playlist.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if ( !cacheServiceBound && !cacheBindPending ) {
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// A started service keeps running after onStop unbinds, until it is stopped, so cache
			// work does not depend on this screen staying bound.
			this.startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to that of this client.
			this.bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if ( cacheServiceBound && audioCacheService != null ) {
			// Already bound: reselect the shared cache, then merge this podcast's cache file.
			// These are the same two steps, in the same order, that cacheConnection performs on
			// connect.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24885_cache.dat");
		}

		if ( audioServiceReceiver == null ) {
			// State, text, position, track and error broadcasts from the audio service go to
			// AudioServiceReceiver.
			IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if ( fileDownloaderReceiver == null) {
			// Progress, cancel and error broadcasts from the file downloader go to
			// FileDownloaderReceiver.
			IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if ( fileDownloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if ( audioCacheServiceReceiver == null ) {
			// Download, status, delete, cancel and error broadcasts from the cache go to
			// AudioCacheServiceReceiver.
			IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
			}
		}
       
		// Looks the seek bar up again after onStop cleared it. If the audio service is still
		// bound, it also reloads the position and the play/pause controls.
		setupSeekBar();
	}
   
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The cache is asked to save before the service reference is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Unbinding and clearing the flags and references makes any later callback or delayed
		// runnable see no service, and lets the next onStart bind again.
		if ( serviceConnected ) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		if ( cacheServiceBound ) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if ( audioCacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The next use looks these views up again.
		statusText = null;
		seekBar = null;
	}
   
	/**
	 * Shows the episode at trackIndex and makes it the shown track. An index with no item leaves
	 * the screen and currentTrackIndex unchanged. After the texts are filled it refreshes the
	 * status, duration, saved progress, menu items and play controls.
	 */
	private void showTrack(int trackIndex) {
		if ( playlist != null ) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ( audioItem != null ) {
				currentTrackIndex = trackIndex;
				
				// Store values for the current item
				String title = audioItem.title;
				String subtitle = audioItem.description;
				String date = "";
				String artist = "";
				
				if ( audioItem.date != null && audioItem.date.length() > 0 ) {
					Date itemDate = DateParser.parse(audioItem.date);
					Date systemDate = new Date();
					if ( itemDate != null ) {
						// A parseable date is shown relative to now with abbreviated units; an
						// unparseable date is shown as stored.
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), systemDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}
				
				TextView textView = (TextView) findViewById(R.id.title_text);
				if ( textView != null ) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if ( currentTrackIndex != -1 && playlist != null ) {
					int trackCount = playlist.size();
					// Shown one-based: index 4 in a playlist of 10 reads as 5 of 10.
					String s = getString(R.string.x_of_y, ( currentTrackIndex + 1 ), trackCount);
					if ( textView != null ) {
						textView.setText(s);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView) findViewById(R.id.date_text);
				if ( date != null && date.length() > 0 ) {
					if ( textView != null ) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if ( textView != null ) {
					// A null description shows the no-description text.
					if ( subtitle == null ) {
						subtitle = getString(R.string.no_description);
					}
					textView.setText(subtitle);
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ( artist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if ( artistText != null ) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if ( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				refreshStatus(audioItem.uri);
				// The download bar is hidden unless this file is currently downloading.
				if ( getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING ) {
					hideDownloadProgress();
				}
				
				// The item duration is in seconds while the seek bar counts milliseconds, so 300 s
				// sets a max of 300000. With no duration, the previous max and total time text
				// stay.
				if ( audioItem.duration > 0 ) {
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
					if ( getSeekBar() != null ) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				
				// Runs after setMax, so the saved position falls within the new range rather than
				// being clamped to the old one.
				restoreSavedProgress(audioItem.uri);
				
				updateGotoCurrentItem();
				updateMenuItems();
				// Runs last, so the play/pause buttons and status text reflect the live service
				// over the cache-based status set above.
				syncPlaybackState();
				
				// Log track display event
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True only for DOWNLOADING, not QUEUED, and false without a cache service.
	 */
	private boolean isDownloading(String file) {
		return audioCacheService != null && audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Used by the cancel entries; both states count because a queued download can also be
	 * cancelled.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if ( audioCacheService == null ) return false;
		CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * A null or empty file never matches, so broadcasts cannot match while no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * With no cache service the status is NONE, so showTrack then hides the download bar.
	 */
	private CacheStatus getCacheStatus(String file) {
		return audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
	}

	/**
	 * Adds each id at most once, which lets both context-menu branches offer the same entry
	 * safely.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if ( menu.findItem(id) == null ) {
			menu.add(0, id, 0, titleRes);
		}
	}

	/**
	 * Shows free text, unlike setStatusText, which shows a CacheStatus label.
	 */
	private void showStatusMessage(String text) {
		if ( statusText == null ) statusText = (TextView) findViewById(R.id.status_text);
		if ( statusText != null ) statusText.setText(text);
	}

	/**
	 * Without a cache service, the status text is left as it was.
	 */
	private void refreshStatus(String file) {
		if ( audioCacheService != null ) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Shows the position saved in the cache for this file, or 0:00 when none is saved or the seek
	 * bar is missing. Without a cache service, nothing changes.
	 */
	private void restoreSavedProgress(String file) {
		if ( audioCacheService != null ) {
			int progress = audioCacheService.getProgress(file);
			if ( progress > 0 && getSeekBar() != null ) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if ( timeTotalText == null ) timeTotalText = (TextView) findViewById(R.id.time_total);
		if ( timeTotalText != null ) timeTotalText.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if ( timeCurrentText == null ) timeCurrentText = (TextView) findViewById(R.id.time_current);
		if ( timeCurrentText != null ) timeCurrentText.setText(text);
	}

	/**
	 * Later callers read the seekBar field directly after checking this for non-null.
	 */
	private SeekBar getSeekBar() {
		if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whatever its state or track.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's own current index and does not ask the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * True when the service is on this playlist and this track, also while paused or stopped, so
	 * it does not by itself mean audio is playing.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == currentTrackIndex;
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, so status readers see the pause at
	 * once. Does nothing when the service is not on this track.
	 */
	private void pausePlayback() {
		if ( isPlayingThisTrack() ) {
			if ( audioCacheService != null ) {
				audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Milliseconds; 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item. Every
	 * file comparison in the receivers goes through this.
	 */
	private String getCurrentFile() {
		if ( playlist != null ) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if ( audioItem != null ) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private void hideDownloadProgress() {
		if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if ( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Go-to is visible when the service plays this playlist on a track other than the shown one.
	 * The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if ( gotoCurrentTrackItem != null ) {
			boolean oldState = gotoCurrentTrackItem.isVisible();
			boolean newState = audioService != null && currentTrackIndex != -1
				&& isPlaylistPlaying() && !isCurrentTrack();
			if ( oldState != newState ) {
				gotoCurrentTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Example: NONE, CANCELLED or ERROR allow a download; QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING do not. With no cache service the answer is no.
	 */
	private boolean canDownload(String fileName) {
		if ( audioCacheService == null ) return false;
		CacheStatus status = audioCacheService.getStatus(fileName);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
			&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * Recomputes the download, cancel and delete visibility for the shown track, and invalidates
	 * the menu once only if any of them changed. Without a cache service or a playlist, all three
	 * are hidden. Here cancel is visible only while the file is DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if ( audioCacheService == null || playlist == null ) {
			if ( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		} else {
			String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isDownloadable()
				&& !audioCacheService.isCached(file);
			if ( downloadItem != null ) {
				boolean oldState = downloadItem.isVisible();
				boolean newState = isDownloadable && canDownload(file);
				if ( oldState != newState ) {
					downloadItem.setVisible(newState);
					invalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean oldState = cancelDownloadItem.isVisible();
				boolean newState = isDownloadable && isDownloading(file);
				if ( oldState != newState ) {
					cancelDownloadItem.setVisible(newState);
					invalidate = true;
				}
			}
			if ( deleteItem != null ) {
				boolean oldState = deleteItem.isVisible();
				boolean newState = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentFile());
				if ( oldState != newState ) {
					deleteItem.setVisible(newState);
					invalidate = true;
				}
			}
		}
		if ( invalidate ) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Applies the service's current state to the controls, blinker and status text, as the state
	 * broadcast handler does, but without checking which track the service is on.
	 */
	private void syncPlaybackState() {
		if ( audioService != null ) {
			setPlayingControls(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			// Playing reloads the seek bar and starts its updater, and a cache status such as
			// DOWNLOADED is shown in place of PLAYING.
			if ( state == PlaybackState.Playing ) {
				setupSeekBar();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
			} else if ( state == PlaybackState.Paused ) {
				stopBlinking();
				setStatusText(CacheStatus.PAUSED);
			} else if ( state == PlaybackState.Stopped ) {
				// Stopped clears the progress and makes the time text blink.
				resetProgress();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
			} else if ( state == PlaybackState.Preparing ) {
				startBlinking();
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					// Buffering is shown only for downloadable items that are not yet cached, that
					// is, items being fetched over the network.
					if ( audioItem != null && audioItem.isDownloadable()
							&& ( audioCacheService == null || !audioCacheService.isCached(audioItem.uri) ) ) {
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Also looks the seek bar up if onStop cleared it, so a reset after a restart still reaches
	 * the view.
	 */
	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Starting the service before binding keeps it alive after unbinding. When already connected
	 * the seek bar is refreshed at once; otherwise onServiceConnected does it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if ( !serviceConnected ) {
			serviceBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Plays the shown track in one of three ways: local files and assets play at once, cached
	 * downloads play from the cache, and uncached downloads stream or, outside STREAM mode, are
	 * downloaded first with playback left to the download. Live streams and non-downloadable
	 * remote items start nothing here. Each start sends the seek bar position as SEEK_TO and saves
	 * it.
	 */
	private void playEpisode(PlayMode playMode) {
		if ( playlist != null && playlist.isValidIndex(currentTrackIndex) ) {
			if ( audioService != null ) {
				// The bound service gets this playlist first, so TRACK_INDEX in the PLAY intent
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if ( audioItem != null ) {
				boolean usesGeneratedUrl = audioItem.isLocalFile() || audioItem.isAsset();
				if ( usesGeneratedUrl ) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// Example: a seek bar at 90000 ms sends SEEK_TO 90000 and stores 90000 as this
					// file's progress.
					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if ( audioCacheService != null ) {
						audioCacheService.setProgress(audioItem.uri, seekTo);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if ( audioItem.isLiveStream() || !audioItem.isDownloadable() ) {
					// Stream-only or not downloadable: nothing to do here
				} else if ( audioCacheService != null ) {
					if ( audioCacheService.isCached(audioItem.uri) ) {
						// File is cached, play from cache
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(audioItem.uri, seekTo);
						// Shows STREAMING if the service is already streaming this same file,
						// otherwise PLAYING.
						CacheStatus newStatus = ( audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
						setStatusText(newStatus);
						startAudioService(intent);
					} else {
						// File not cached, queue for download or stream
						if ( playMode == PlayMode.STREAM ) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// The reverse check: PLAYING if the service already plays this file
							// from local storage, otherwise STREAMING.
							CacheStatus newStatus = ( audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
							setStatusText(newStatus);
							startAudioService(intent);
						} else {
							// A download starts only when the status allows it, the uri is
							// non-empty and external storage is available. A disallowed status or
							// an empty uri does nothing, while missing storage shows a toast.
							if ( canDownload(audioItem.uri) ) {
								String fromUri = audioItem.uri;
								if ( fromUri != null && fromUri.length() > 0 ) {
									if ( StorageUtils.isExternalStorageAvailable() ) {
										int seekTo = getSeekPosition();
										audioCacheService.setProgress(audioItem.uri, seekTo);
										// The true argument here contrasts with the plain download
										// entries, which pass false. A false return means the
										// download could not start.
										if ( !audioCacheService.startDownload(fromUri, true) ) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					// Without a bound cache service, a remote downloadable item cannot be checked,
					// so only an error toast appears.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
   
	/**
	 * Exactly one of play and pause is visible, and a tap on the whole buttons area does what the
	 * visible button would.
	 */
	private void setPlayingControls(boolean playing) {
			if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
 			if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		
			// Swap visibility of play and pause buttons only
   			if ( playButton != null ) {
   				playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
   			}
   			if ( pauseButton != null ) {
   				pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
   			}

			if ( buttonsView == null ) buttonsView = findViewById(R.id.buttons);
			if ( buttonsView != null ) {
				buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
			}
	}

	/**
	 * STOPPED and READY show no text; any other status shows its label.
	 */
	private void setStatusText(CacheStatus status)
	{
		if ( statusText == null ) statusText = (TextView) findViewById(R.id.status_text);
		if ( statusText != null ) {
			if ( status == CacheStatus.STOPPED || status == CacheStatus.READY ) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
   
	/**
	 * Always looks the seek bar up afresh. When the service is prepared on the shown track of this
	 * playlist, it shows the live duration and position and starts the once-a-second updater if
	 * playing; otherwise it shows this file's saved progress. It then installs the drag listener
	 * and sets play or pause. Without a bound audio service, only the lookup happens.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null && audioService != null ) {
			boolean isCurrentSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentSource && audioService.trackIndex == currentTrackIndex;
			
			boolean prepared = audioService.isPrepared();
			if ( prepared && isCurrentTrack ) {
				// The service duration sets the max in the same millisecond scale that showTrack
				// uses.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if ( pos > 0 ) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(( duration > 0 ) ? TimeFormatter.format(duration) : "0:00");
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// Not playing this track: show the saved progress of the current item
				AudioItem audioItem = ( playlist != null ) ? playlist.getItem(currentTrackIndex) : null;
				if ( audioCacheService != null && audioItem != null ) {
					int savedPos = audioCacheService.getProgress(audioItem.uri);
					if ( savedPos > 0 ) {
						seekBar.setProgress(savedPos);
						setCurrentTimeText(TimeFormatter.format(savedPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
					// Only user drags act; setProgress calls made by the updaters arrive with
					// fromUser false and are ignored.
					if ( fromUser && audioService != null ) {
						// Only seek if this is the current track of the current playlist
						boolean isCurrentSource = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentSource && audioService.trackIndex == currentTrackIndex;
						if ( isCurrentTrack ) {
							// Dragging while another track plays only moves the bar and saves this
							// file's progress, which playEpisode later sends as SEEK_TO.
							audioService.seekTo(newProgress);
						}
						// Update current time display
						setCurrentTimeText(TimeFormatter.format(newProgress));
						// Save progress to the cache
						if ( audioCacheService != null ) {
							String currentFile = getCurrentFile();
							audioCacheService.setProgress(currentFile, newProgress);
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// Pause is shown only when the service is playing the shown track.
			setPlayingControls(audioService.isPlaying() && isCurrentTrack);
		}
	}
   
	private void stopBlinking() {
		if ( blinker != null ) {
			blinker.stop();
		}
	}

	/**
	 * Needs the time text already looked up; otherwise the blinker does not start.
	 */
	private void startBlinking() {
		if ( blinker != null && timeCurrentText != null ) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
   
	/**
	 * Receives the audio service and reconciles playlists: it hands this playlist over, adopts the
	 * service's playlist, or leaves a busy foreign playlist alone.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			// A null service ends here without marking the connection as made.
			audioService = (AudioService) binder.serviceRef.get();
			if ( audioService == null ) {
				// Service no longer available
				return;
			}
			
			serviceConnected = true;
			// Refreshes the seek bar now that the service is available.
			setupSeekBar();
			
			if ( playlist != null ) {
				// Sync playing status with the audioService
			    Playlist servicePlaylist = audioService.getPlaylist();
			    // A missing or empty service playlist means nothing is loaded, so this playlist is
			    // handed over.
			    boolean currentPlaylistIsPlaying = ( servicePlaylist != null && servicePlaylist.size() != 0 );
				if ( !currentPlaylistIsPlaying ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if ( playlist.isSamePlaylist(servicePlaylist) ) {
					// Restore state of ongoing same-type play back from service
					playlist = servicePlaylist;
				} else if ( servicePlaylist.playbackState != PlaybackState.Preparing
						&& servicePlaylist.playbackState != PlaybackState.Playing
						&& servicePlaylist.playbackState != PlaybackState.Paused ) {
					// Replace the idle playlist of the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilds the menu so the go-to and download entries reflect the now-known
				// service.
				supportInvalidateOptionsMenu();
				
				// Paused on this track: update the time display
				if ( audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused ) {
					AudioItem audioItem = playlist.getCurrentItem();
					if ( audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()) ) {
						stopBlinking();
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's podcast playlist
				// only if it belongs to this activity class, by exact class name or by owner name,
				// and then shows its current track.
				if ( servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2 ) {
					String className = getClass().getName();
					if ( className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName) ) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clears the reference so later handlers treat the service as unbound.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles taps on the play button and on the buttons area while stopped: plays in the
	 * preferred mode, then logs a Play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View aView) {
			playEpisode(playMode);
			// Log play event
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24885");
		}
	}

	/**
	 * Handles taps on the pause button and on the buttons area while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View aView) {
			pausePlayback();
		}
	}

	/**
	 * Both listeners are created at field initialisation, before onCreate attaches them.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * On connect, it selects the shared cache, merges this podcast's cache file, then refreshes
	 * the status, saved progress and menu items for the shown track.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// Marked bound even if the binder holds no service, so onStop still unbinds.
			cacheServiceBound = true;
			if ( audioCacheService != null ) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24885_cache.dat");
				
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if ( audioItem != null ) {
						// Update status based on cache state
						refreshStatus(audioItem.uri);
						
						// Display saved progress if not currently playing
						boolean isCurrentlyPlaying = ( audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == currentTrackIndex );
						// Saved progress is applied only when the service is not on this track, so
						// the live position is not overwritten.
						if ( !isCurrentlyPlaying ) {
							restoreSavedProgress(audioItem.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Applies audio-service broadcasts to the shown track: state changes, position updates, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) ) {
				// Enable/Disable appropriate buttons
				String playbackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// Only process state changes for the podcast player
				if ( playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameAs(playlist.getCurrentItem()) ) {
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					PlaybackState state = PlaybackState.valueOf(playbackState);
					boolean playing = ( state == PlaybackState.Playing );
					setPlayingControls(playing);
					if ( state == PlaybackState.Playing ) {
						setupSeekBar();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if ( state == PlaybackState.Paused ) {
						stopBlinking();
						setStatusText(CacheStatus.PAUSED);
					} else if ( state == PlaybackState.Stopped ) {
						resetProgress();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if ( state == PlaybackState.Preparing ) {
						startBlinking();
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem(currentTrackIndex);
							if ( audioItem != null && audioItem.isDownloadable()
									&& ( audioCacheService == null || !audioCacheService.isCached(audioItem.uri) ) ) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Go-to visibility is recomputed only when the state is Playing.
					if ( PlaybackState.valueOf(playbackState) == PlaybackState.Playing ) {
						updateGotoCurrentItem();
					}
				} else {
					// Not current item: reset controls
					resetProgress();
					setPlayingControls(false);
					startBlinking();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// The seek bar and the saved progress follow the reported position only for the
				// shown file.
				if ( isCurrentFile(fromUri) ) {
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if ( getSeekBar() != null ) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					if ( audioCacheService != null ) {
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Nothing to update
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) ) {
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when the service plays this playlist; a
				// report of the same index is ignored.
				if ( isPlaylistPlaying() && trackIndex != currentTrackIndex ) {
					showTrack(trackIndex);
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
				if ( audioService != null ) {
					// The error status is shown only while the audio service is bound.
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Applies cache-service broadcasts to the shown file. Every branch except LOADED checks the
	 * broadcast uri against getCurrentFile first.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Refreshes the menu after either the shared cache file or this podcast's cache
				// file is loaded.
				if ( filename != null && ( filename.equals("audio_cache.dat") || filename.equals("Podcast24885_cache.dat") ) ) {
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Both actions mean the file is now in the cache, so the bar is hidden, the menu
				// refreshed and DOWNLOADED shown.
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					hideDownloadProgress();
					updateMenuItems();
					
					setStatusText(CacheStatus.DOWNLOADED);
					
					// Save the current position together with the downloaded status
					if ( fromUri != null && audioCacheService != null && playlist != null ) {
						// -1 marks that no player is on this track. Then only the DOWNLOADED status is
						// stored, and any saved position stays as it was.
						int progress = ( isPlayingThisTrack() ) ? audioService.getPosition() : -1;
						if ( progress != -1 ) {
							audioCacheService.setProgressWithStatus(fromUri, progress, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					// The deleted message replaces the status for a while before the runnable
					// below restores it.
					showStatusMessage(context.getString(R.string.status_deleted));
					// Restore the status text after a short delay
					if ( handler != null ) {
						// After 4.5 s, the deleted message is replaced by PLAYING or PAUSED when
						// the service is in either state, otherwise by the file's cache status,
						// and the menu is refreshed.
						final int DELAY = 4500;
						handler.postDelayed(new Runnable() {
							public final void run() {
								if ( audioService != null ) {
									if ( audioService.isPlaying() ) {
										setStatusText(CacheStatus.PLAYING);
									} else if ( audioService.isPaused() ) {
										setStatusText(CacheStatus.PAUSED);
									} else if ( audioCacheService != null ) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else {
									if ( audioCacheService != null ) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, DELAY);
					}
					Toast.makeText(Podcast24885_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					// A cancelled download shows CANCELLED and brings the download entries back
					// through updateMenuItems.
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						// A non-empty error message is shown formatted; otherwise the generic
						// ERROR label is used.
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ( file != null && file.length() > 0 && file.equals(getCurrentFile()) ) {
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if ( statusString != null ) {
						// The STATUS extra must name a CacheStatus constant; valueOf throws
						// otherwise.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Applies file-downloader progress, cancel and error broadcasts for the shown file to the
	 * status text, the download bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String from_uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile()) ) {
					// Handle progress broadcast
					long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows bytes done of the total. The bar uses
					// toProgressUnits for both max and progress so they share one scale, and it
					// hides once the progress reaches the total.
					if ( totalBytes > 0 ) {
						String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(statusText);
						// Update download progress
						int kilobytesDownloaded = TimeFormatter.toProgressUnits(progressBytes);
						int totalKilobytes = TimeFormatter.toProgressUnits(totalBytes);
						if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if ( downloadProgress != null ) {
							downloadProgress.setMax(totalKilobytes);
							downloadProgress.setProgress(kilobytesDownloaded);
							// Hide progress bar when transfer is complete
							downloadProgress.setVisibility((kilobytesDownloaded < totalKilobytes) ? View.VISIBLE : View.GONE);
						}
					} else {
						// Total size unknown
						String statusText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						// With an unknown total, only the text changes and the bar keeps its last
						// state.
						showStatusMessage(statusText);
					}
					// Refresh menu items
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String from_uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFile()) ) {
					setStatusText(CacheStatus.CANCELLED);
					// A cancelled transfer also hides the bar.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()) ) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					// An error also hides the bar and refreshes the entries, so download can be
					// offered again.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
