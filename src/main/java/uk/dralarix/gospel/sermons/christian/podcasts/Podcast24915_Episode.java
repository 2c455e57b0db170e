/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching through
 * two bound services: an audio service that plays tracks and a cache service that downloads files
 * and keeps a status and saved position per file. onStart fetches the playlist, loads the track
 * into the views, binds both services and registers local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters, so the service references are only usable between those two
 * calls. Buttons, the options menu and the context menu either call the bound services directly
 * or, when the cache is not bound, send action intents to it. Broadcasts about state, position,
 * track changes, downloads and cache status flow back into shared view helpers, which first check
 * that they concern the displayed file via trackIndex and getCurrentFile.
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

public class Podcast24915_Episode extends AndromoActivity {
	/**
	 * Checked before download entries are offered in the context menu and the options menu;
	 * nothing here changes it, and being static it is shared by every instance.
	 */
	private static boolean downloadsEnabled = true;
	private AudioService audioService;
	private AudioCacheService audioCache;
	private boolean audioConnected;
	/**
	 * Set as soon as a bind to the audio service is issued, so onStart does not bind a second time
	 * while the connection is still pending; cleared in onStop after unbinding.
	 */
	private boolean audioBindRequested;
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	/**
	 * Used to name this screen in analytics events; it stays -1 until onCreate resolves it.
	 */
	int themeIndex=-1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Toggled by the blink timer on each tick to alternate the current-time label between visible
	 * and invisible.
	 */
	private boolean blinkVisible;
	private int headerColor;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means nothing is loaded. Only loadTrack
	 * sets it, after a successful lookup, and it is saved across recreation under the key Track.
	 */
	private int trackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu is first created, so every helper
	 * that touches these items checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = true;
	/**
	 * Replaced on each onStart by the stored preference; the play button and the context Play
	 * entry use it, while the context Stream entry forces STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows the deletion of a cached file.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB tint for the play and pause icons and the header labels, replaced by applyTint with
	 * either a given color or the toolbar theme's text color.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Shared by all instances; shouldShowAds asks it whether ads may be shown on this screen.
	 */
	private static AdGate adsGate = new AdGate();
	
	// Binder to audio service
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Called when the service goes away unexpectedly; clearing the reference sends every later
		// audioService check down its not-connected path.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioConnected = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; if that reference is already cleared,
			// the connection is ignored and audioConnected stays false.
			ServiceBinder sbinder = (ServiceBinder)binder;
			audioService = (AudioService)sbinder.serviceRef.get();
			if(audioService == null ) return;
			audioConnected = true;
			
			// Position and duration can now be read from the service, so the seek bar is refreshed
			// right away.
			setupSeekBar();
			
			// With a playlist already shown, reconcile it with the service's playlist so that both
			// sides refer to one instance where possible.
			if(playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means the current index and playback state
					// read here are exactly the ones the service updates.
					if(playlist.isSamePlaylist(servicePlaylist)) playlist = servicePlaylist;
					else {
						// A different playlist replaces the service's only when the service is not
						// preparing, playing or paused, so opening this screen never interrupts
						// active playback of another list.
						if(servicePlaylist.playbackState !=PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// An empty or missing service playlist is simply replaced by this one, marked
					// as player type 2.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuild the options menu so the go-to-current-track item reflects the new link
				// to the service.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the very track shown, the time label is held
				// steady instead of blinking.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
				
			} else {
				// No playlist yet: take over the service's playlist only if it was started by
				// player type 2 and belongs to this activity, matched by full class name or by the
				// owner name appearing in the class name, then show its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast24915_Episode.this.getClass().getName();
					if(activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};

	// Binder to cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Clears the cache reference so helpers fall back to their not-bound behaviour, such as
		// sending intents or reporting NONE.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheConnected = false;
			audioCache = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sbinder = (ServiceBinder)binder;
			// Unlike the audio connection, cacheConnected is set even when the reference is empty;
			// the null check below guards every use.
			audioCache = (AudioCacheService)sbinder.serviceRef.get();
			cacheConnected = true;

			if(audioCache != null) {
				// The shared cache file is selected first and this podcast's own cache file is
				// then merged into it; onStart repeats the same pair, in the same order, when
				// already connected.
				audioCache.selectCache("audio_cache.dat");
				audioCache.loadAndMerge("Podcast24915_cache.dat");
				
				if(playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					
					if(item != null) {
						// Status for the displayed track is shown as soon as cache data is
						// available.
						updateCacheStatus(item.uri);
						boolean playingThisItem = false; 
						// If the service is playing this exact track, setupSeekBar already shows
						// the live position, so the cached position must not overwrite it.
						if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) playingThisItem = true;
						if(!playingThisItem) updateProgressFromCache(item.uri);
					}
					
					// Download, cancel and delete visibility depends on cache contents, so it is
					// recomputed once the cache is bound.
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Each tick alternates the current-time label between visible and invisible; the blinking
	 * marks that the shown time is not advancing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeText != null) {
				if(blinkVisible) currentTimeText.setVisibility(View.VISIBLE);
				else currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() {
		if(blinker != null) blinker.stop();
	}

	/**
	 * Requires the time label to exist; the label is made visible at once when blinking begins.
	 */
	private void startBlinking() {
		if(blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected final void applyThemeColors(int color, int tcolor) {
		// A color of -1 leaves the header and control backgrounds unchanged; the tint is applied
		// either way, where -1 means use the toolbar theme's text color.
		if(color != -1) {
			headerColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) layout.setBackgroundColor(headerColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null) layout.setBackgroundColor(headerColor);
		}

		applyTint(tcolor);
	}

	/**
	 * For -1 the tint comes from the text color of the themed toolbar context; if that theme
	 * attribute does not resolve, the previous tintColor is kept. Icons get an SRC_IN color
	 * filter, so they keep only their shape and take the tint color, while the time, status, track
	 * and date labels use it as text color.
	 */
	private void applyTint(int color) {
		if(color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = color;
			}
		} else  tintColor = color;

		ImageView button = (ImageView)Podcast24915_Episode.this.findViewById(R.id.play);
		if(button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)Podcast24915_Episode.this.findViewById(R.id.pause);
		if(button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)Podcast24915_Episode.this.findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(tintColor);

		textView = (TextView)Podcast24915_Episode.this.findViewById(R.id.status_text);
		if(textView != null) textView.setTextColor(tintColor);

		textView = (TextView)Podcast24915_Episode.this.findViewById(R.id.time_total);
		if(textView != null) textView.setTextColor(tintColor);

		textView = (TextView)Podcast24915_Episode.this.findViewById(R.id.track_text);
		if(textView != null) textView.setTextColor(tintColor);
		
		textView = (TextView)Podcast24915_Episode.this.findViewById(R.id.date_text);
		if(textView != null) textView.setTextColor(tintColor);
	}

	@Override
	public final String[] getActivityClasses() {
		// Returns the class names listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the preferred mode and then logs a Play analytics event for this podcast.
			startPlayback(playbackMode);
			
			String analyticsLabel = "Podcast24915";
			Analytics.logEvent("Podcast Episode", "Play", analyticsLabel);
		}
	};
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pauses only if the service is on this track; see pausePlayback.
			pausePlayback();
		}
	};
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * startService keeps the audio service running after this activity unbinds. Binding happens
	 * only when not yet connected; when already connected the seek bar is refreshed here because
	 * onServiceConnected will not fire again.
	 */
	private void startPlaybackService(Intent playIntent) {
		startService(playIntent);
		if(!audioConnected) {
			audioBindRequested = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}			
	}

	/**
	 * Recomputes visibility of the download, cancel and delete items and invalidates the menu only
	 * when at least one of them actually changed, avoiding needless menu rebuilds.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		if(audioCache != null && playlist != null) {
			String fromUri = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			// streamed means the item can be downloaded but has no local copy yet; download and
			// cancel are shown only then, and delete only when a local copy exists.
			boolean streamed = (audioItem != null) && audioItem.isDownloadable() && !audioCache.hasLocalFile(fromUri);

			if(downloadItem != null) {
				boolean show = streamed && isDownloadable(fromUri);
				if(!(downloadItem.isVisible() == show)) {
					downloadItem.setVisible(show);
					invalidateMenu = true;
				}
			}
			if(cancelDownloadItem != null) {
				// Here cancel appears only while actively downloading, not while queued.
				boolean show = streamed && isDownloading(fromUri);
				if(!(cancelDownloadItem.isVisible() == show)) {
					cancelDownloadItem.setVisible(show);
					invalidateMenu = true;
				}
			}
			if(deleteItem != null) {
				boolean show = (audioItem != null) && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFile());
				if(!(deleteItem.isVisible() == show)) {
					deleteItem.setVisible(show);
					invalidateMenu = true;
				}
			}
		} else {
			// Without a cache connection or playlist none of the three can act, so each visible
			// one is hidden.
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}

		if(invalidateMenu) supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Nothing beyond the header title is added until the cache service is bound and a playlist
		// is loaded.
		if(audioCache != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A downloadable item with no local file gets download, cancel, stream, pause and stop
			// entries as its state allows.
			if(audioItem != null && audioItem.isDownloadable() && !audioCache.hasLocalFile(getCurrentFile())) {
				if(downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel is offered for queued downloads as well as running ones.
				if(isQueuedOrDownloading(getCurrentFile())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				boolean isStreamable = true;
				if(audioCache != null) {
					CacheStatus status = audioCache.getStatus(getCurrentFile());
					if(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED
							|| status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
						isStreamable = false;
					}
				}
				if(isStreamable ) addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if(isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if(audioService == null) { // service not active
				// isPlayingThisTrack is false when the service is null, so the first operand is
				// true and the second, which would call into the service, is never evaluated; Play
				// is therefore always added here.
				if(!isPlayingThisTrack() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else { // service active
				// For a local or non-downloadable item with a bound service: Play unless already
				// playing this track, Pause while playing it, Stop while playing or paused on it.
				if(!isPlayingThisTrack() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if(isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind when the seek position is not 0
			if(seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete appears whenever a local copy exists, whatever branch ran above.
			if(audioCache.hasLocalFile(getCurrentFile())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		// Skips ids already present, so repeated calls never duplicate an entry.
		if(menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, textId);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case 15: // play
				startPlayback(playbackMode);
				break;
			case 14: // play from stream
				startPlayback(PlayMode.STREAM);
				break;
			case 16: // pause
				if(isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				// Stop is sent only when the service holds this playlist, so playback of another
				// podcast is never stopped from here.
				if(isServicePlayingPlaylist()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				} 
				return true;
			case 18: // rewind
				// Rewind resets the service position and clears the saved position of the
				// playlist's current item; the bar is zeroed only if that current track is also
				// the one displayed.
				if(isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if(audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) audioCache.setProgress(currentItem.uri, 0);
					}
					if(getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}
				return true;
			case 19: // delete
				// With the cache bound the file is deleted directly; otherwise the delete action
				// and the file uri are sent to the cache service, which startService launches if
				// needed.
				if(audioCache != null) audioCache.deleteItem(getCurrentFile());
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case 12: // download
				if(audioCache != null) {
					// A plain download; with no bound cache the same request goes out as an intent
					// with AUTOPLAY false.
					audioCache.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						// A fresh request code keeps this pending intent distinct from earlier
						// ones; it is handed to the cache service together with the autoplay flag,
						// directly or through intent extras.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast24915.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(audioCache != null) {
							audioCache.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
						} else {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Breaking here logs the Play event; without a playlist or item the case
						// returns without logging.
						break;
					}
				}
				return true;
			case 13: // cancel download
				// Cancelling needs the bound cache; there is no intent fallback.
				if(audioCache != null) audioCache.cancelDownload(getCurrentFile());
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		String analyticsLabel = "Podcast24915";
		Analytics.logEvent("Podcast Episode", "Play", analyticsLabel);
		return true;
	}

	private SeekBar getSeekBar() {
		// Looked up lazily because onStop clears the field.
		if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setCurrentTime(String time) {
		// Finds the label on first use; both time setters do nothing if the view is absent from
		// the layout.
		if(currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null) currentTimeText.setText(time);
	}
	
	private void setTotalTime(String time) {
		if(totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null) totalTimeText.setText(time);
	}

	/**
	 * Restores the saved position for a file, or zeroes the bar and label when none is stored
	 * (progress 0 or less); does nothing without the cache.
	 */
	private void updateProgressFromCache(String from) {
		if(audioCache != null) {
			int progress = audioCache.getProgress(from);
			if(progress > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else {
				resetSeekBar();
			}
		}
	}

	private void updateCacheStatus(String from) {
		if(audioCache != null) showCacheStatus(audioCache.getStatus(from));
	}


	private void showCacheStatus(CacheStatus status) {
		if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its own label.
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY) statusText.setText("");
			else  statusText.setText(status.getLabel(this));
		}
	}

	private void showStatusText(String text) {
		if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) statusText.setText(text);		
	}
	
	private void hideDownloadProgress() {
		if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Also retargets the combined buttons view, so tapping it pauses while playing and plays
	 * otherwise.
	 */
	private void setPlayingState(boolean playing) {
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing?pauseClickListener:playClickListener);
		}
		if(playButton != null) playButton.setVisibility(playing?View.GONE:View.VISIBLE);
		if(pauseButton != null) pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
	}

	/**
	 * Both queued and running downloads count here; false when the cache is not bound.
	 */
	private boolean isQueuedOrDownloading(String from) {
		if(audioCache == null) return false;
		CacheStatus status = audioCache.getStatus(from);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	private boolean isDownloading(String from) {
		if(audioCache == null) return false;
		CacheStatus status = audioCache.getStatus(from);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * True for any status other than queued, downloading, downloaded or playing, so NONE, STOPPED,
	 * CANCELLED and ERROR all allow a new download; false when the cache is not bound.
	 */
	private boolean isDownloadable(String from) {
		if(audioCache == null) return false;
		CacheStatus status = audioCache.getStatus(from);
		return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
	}
	
	/**
	 * Reports NONE when the cache is not bound.
	 */
	private CacheStatus getCacheStatus(String from) {
		CacheStatus status;
		if(audioCache != null) status = audioCache.getStatus(from);
		else status = CacheStatus.NONE;
		return status;		
	}
	
	/**
	 * Shows the episode at index and makes it the displayed track; with no playlist or no item
	 * there nothing changes, so -1 has no effect. After filling the labels it refreshes cache
	 * status, duration, saved position, menus and the play state from the service, in that order.
	 */
	private void loadTrack(int index) {
		if(playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if(item == null) return;
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		
		String dateText = "";
		// A parsable date becomes a span relative to now at minute resolution with abbreviated
		// units and month; an unparsable one is shown as given, and an empty one hides the date
		// label.
		if(item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if(date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		if(textView != null) textView.setText(title);
		
		textView = (TextView)findViewById(R.id.track_text);
		String pageText = "";
		if(trackIndex != -1 && playlist != null) {
			// Position is shown one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to
			// x_of_y.
			pageText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
			if(textView != null) {
				textView.setText(pageText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if(textView != null) textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if(dateText != null && dateText.length() > 0) {
			if(textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if(textView != null) textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.description_text);
		if(textView != null) {
			// A missing description is replaced by the no_description text rather than leaving the
			// label stale.
			if(description == null) description = getString(R.string.no_description);
			textView.setText(description);
		}
		
		// artist is fixed empty here, so the artist heading, divider line and text are always
		// hidden.
		String artist = "";
		TextView heading = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		if(artist.length() > 0) {
			if(heading != null) heading.setVisibility(View.VISIBLE);
			if(line != null) line.setVisibility(View.VISIBLE);
			if(textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else  {
			if(heading != null) heading.setVisibility(View.GONE);
			if(line != null) line.setVisibility(View.GONE);
			if(textView != null) textView.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);
		// The download progress bar is kept only for a file that is currently downloading.
		if(getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();

		// item.duration is scaled by 1000 for the seek bar, so a duration of 1800 gives a max of
		// 1800000; with no positive duration the previous total and max are left as they were.
		if(item.duration > 0) {
			String totalTime = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(totalTime);
			if(getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		
		// The saved position is applied before syncPlaybackState, which may replace it with the
		// live one when this track is playing.
		updateProgressFromCache(item.uri);
		
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeIndex) + ")", "Show Track", title);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24915_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared gate, passing the string none.
		return adsGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadAds() {
		// Adds the content banner after the base ads; onCreate also loads the same banner.
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Compares the playlist's own current index with the displayed track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	/**
	 * True only when the service holds this playlist and its track index equals the displayed one;
	 * actions that act on this track check this first.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) return seekBar.getProgress();
		else return 0;
	}
	
	private void pausePlayback() {
		// Pausing applies only to the track shown; the cache is marked PAUSED before the pause
		// action is sent, so the status is recorded before the service reports back.
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			{
				if(audioCache != null) audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Chooses how to play the displayed track: local files and assets play directly, live streams
	 * and non-downloadable items do nothing, and other items play from a local copy, stream in
	 * STREAM mode, or otherwise start a download. An invalid trackIndex returns before anything is
	 * sent.
	 */
	private void startPlayback(PlayMode mode) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) return;

		{
			// A bound service is handed this playlist and marked active first, so the PLAY
			// intent's track index refers to this list.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if(item == null) return;
			Intent intent;

			// Each PLAY intent carries the track index, player type 2 and the seek bar position,
			// and the same position is saved in the cache so it survives if this activity goes
			// away.
			if(item.isLocalFile() || item.isAsset()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				if(audioCache != null) audioCache.setProgress(item.uri, seekPosition);
				showCacheStatus(CacheStatus.PLAYING);
				startPlaybackService(intent);
			} else if(item.isLiveStream() || !item.isDownloadable()) {
			} else {
				if(audioCache != null) {
					if(audioCache.hasLocalFile(item.uri)) {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(item.uri, seekPosition);
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()?CacheStatus.STREAMING:CacheStatus.PLAYING);
						startPlaybackService(intent);
					} else if(mode == PlayMode.STREAM) {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
						audioCache.setProgress(item.uri, seekPosition);
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()?CacheStatus.PLAYING:CacheStatus.STREAMING);
						startPlaybackService(intent);
					} else if(isDownloadable(item.uri)) {
						String fromUri = item.uri;
						if(fromUri != null && fromUri.length() > 0) {
							// Downloads need external storage; without it a toast is shown
							// instead.
							if(StorageUtils.isExternalStorageAvailable()) {
								audioCache.setProgress(item.uri, getSeekPosition());
								if(!audioCache.startDownload(fromUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				} else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the displayed item's uri, or an empty string when there is none, so callers can pass
	 * the result straight to the cache.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) return item.uri;
		}
		return "";
	}
	
	/**
	 * An empty or null uri never matches, so a broadcast without a file cannot match the empty
	 * string getCurrentFile returns when nothing is loaded.
	 */
	private boolean isCurrentFile(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()));
	}
	
	private void resetSeekBar() {
		// Re-finds the bar if onStop cleared it, then zeroes bar and label.
		if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Always re-finds the seek bar. With the service prepared on this track, the bar takes the
	 * service's duration and position and, while playing, schedules progressUpdater one second
	 * later; otherwise the cached position for the displayed item is shown. A drag listener is
	 * installed and the play or pause button is set.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a bound service nothing here runs, including the listener and the button state.
		if(seekBar != null && audioService != null) {
			boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean trackMatches = audioService.trackIndex == trackIndex;
			boolean playingThisItem = playlistsMatch && trackMatches; 
			if(audioService.isPrepared() && playingThisItem) {
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				if(currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = null;
				if(playlist != null) item = playlist.getItem(trackIndex); 
				if(audioCache != null && item != null) {
					int progress = audioCache.getProgress(item.uri);
					if(progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache or item only the bar is zeroed; the time label keeps its text.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBarObj, int progress, boolean fromTouch) {
					// Only user drags act: setProgress calls from the updaters arrive with
					// fromTouch false, which keeps service updates from feeding back into seekTo.
					if(fromTouch && audioService != null) {
						boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackMatches = audioService.trackIndex == trackIndex;
						boolean playingThisItem = playlistsMatch && trackMatches;
						// A drag on a track the service is not playing only records the new
						// position in the cache, where the next play picks it up through the seek
						// bar.
						if(playingThisItem) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
						if(audioCache != null) audioCache.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBarObj) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBarObj) {
				}});
			
			boolean playing = audioService.isPlaying() && playlistsMatch && trackMatches;
			if(playing) {
				setPlayingState(true);
			} else setPlayingState(false);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays, moving the bar only when the
	 * service is on the displayed track; a paused service gets one update and no reschedule, and
	 * once onStop clears seekBar it does nothing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null) {
				if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean trackMatches = audioService.trackIndex == trackIndex;
					boolean playingThisItem = playlistsMatch && trackMatches; 
					if(playingThisItem) {
						int currentPos = audioService.getPosition();
						if(currentPos > 0) {
							seekBar.setProgress(currentPos);
							setCurrentTime(TimeFormatter.format(currentPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Reads the state from the bound service and updates the button, seek bar, blinking and status
	 * line; applyPlaybackState does the same for a state taken from a broadcast.
	 */
	private void syncPlaybackState() {
		if(audioService != null) {
			// Ensure that the Play/Pause button is displayed correctly
			setPlayingState(audioService.isPlaying());

			// Show the cache status correctly
			PlaybackState state = audioService.getState();
			if(state == PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				String fromUri = getCurrentFile();
				// The cache's own status wins, so STREAMING or DOWNLOADING stays visible while
				// playing; PLAYING is shown only if the cache reports NONE or is not bound.
				CacheStatus currentStatus = CacheStatus.PLAYING; 
				CacheStatus status = currentStatus;
				if(audioCache != null) status = audioCache.getStatus(fromUri);
				if(status == CacheStatus.NONE) status = currentStatus;
				showCacheStatus(status);
			} else if(state == PlaybackState.Paused) {
				// Paused is the one state in which the time label is held steady.
				stopBlinking();
				CacheStatus status = CacheStatus.PAUSED;
				showCacheStatus(status);
			} else if(state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				String fromUri = getCurrentFile();
				CacheStatus currentStatus = CacheStatus.STOPPED; 
				CacheStatus status = currentStatus;
				if(audioCache != null) status = audioCache.getStatus(fromUri);
				if(status == CacheStatus.NONE) status = currentStatus;
				showCacheStatus(status);
			} else if(state == PlaybackState.Preparing) { // show buffering when streaming a file that isn't cached
				// Buffering is shown only for a downloadable item without a local copy, that is,
				// one being streamed.
				startBlinking();
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					boolean streaming = false;
					if(currentItem != null && currentItem.isDownloadable()) {
						if(audioCache == null || !audioCache.hasLocalFile(currentItem.uri)) streaming = true;
					}
					if(streaming) showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void applyPlaybackState(PlaybackState state) {
		// Called with a broadcast state already checked to concern the displayed track; unlike
		// syncPlaybackState, the button follows the given state rather than asking the service.
		setPlayingState(state == PlaybackState.Playing);

		if(state == PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			String fromUri = getCurrentFile();
			CacheStatus currentStatus = CacheStatus.PLAYING;
			CacheStatus status = currentStatus;
			if(audioCache != null) status = audioCache.getStatus(fromUri);
			if(status == CacheStatus.NONE) status = currentStatus;
			showCacheStatus(status);
		} else if(state == PlaybackState.Paused) {
			stopBlinking();
			showCacheStatus(CacheStatus.PAUSED);
		} else if(state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			String fromUri = getCurrentFile();
			CacheStatus currentStatus = CacheStatus.STOPPED;
			CacheStatus status = currentStatus;
			if(audioCache != null) status = audioCache.getStatus(fromUri);
			if(status == CacheStatus.NONE) status = currentStatus;
			showCacheStatus(status);
		} else if(state == PlaybackState.Preparing) { // show buffering when streaming a file that isn't cached
			startBlinking();
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null && currentItem.isDownloadable() && (audioCache == null || !audioCache.hasLocalFile(currentItem.uri))) {
					showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// Stores the status together with the current playback position, if known
	private void storeStatus(String fromUri, CacheStatus status) {
		if(fromUri != null && audioCache != null && playlist != null) {
			int position;
			// Only the service's live position is worth saving, and it is read only when the
			// service is on this track.
			if(isPlayingThisTrack()) position = audioService.getPosition();
			else position = -1;
			// -1 stands for no service on this track; then only the status is written.
			if(position != -1) audioCache.setProgressWithStatus(fromUri, position, status);
			else audioCache.setStatus(fromUri, status);
		}
	}
	
	/**
	 * Shows the go-to item when the service is on this playlist but the playlist's current track
	 * is not the one displayed; the menu is invalidated only when visibility changed.
	 */
	private void updateGotoItem() {
		if(gotoTrackItem == null) return;

		boolean notify = false;
		boolean validTrack = playlist != null && trackIndex != -1;
		boolean visible = audioService != null && validTrack && isServicePlayingPlaylist() && !isCurrentTrack();
		if(gotoTrackItem.isVisible() != visible) {
			notify = true;
			gotoTrackItem.setVisible(visible);
		}

		if(notify) supportInvalidateOptionsMenu();
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean visible = playlistsMatch && currentTrack != -1 && !(currentTrack == trackIndex);
				gotoTrackItem.setVisible(visible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if(downloadsEnabled && audioCache != null && playlist != null) {
			String fromUri = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean streamed = (audioItem != null) && audioItem.isDownloadable() && !audioCache.hasLocalFile(fromUri);

			if(downloadItem != null) downloadItem.setVisible(streamed && isDownloadable(fromUri));
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(streamed && isQueuedOrDownloading(fromUri));
			if(deleteItem != null) deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFile()));
		} else {
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Shares the title, an optional parenthesised list of artist, album and formatted date
			// joined by commas, then a space and the uri; for example title Grace, artist Choir
			// and no album or date give Grace (Choir) followed by the uri. Without a playlist the
			// activity title is shared instead.
			case R.id.share:
				String title = "";
				String content = getTitle().toString();

				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null) {
						title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean haveArtist = artist != null && artist.length() > 0;
						boolean haveAlbum = album != null && album.length() > 0;
						boolean haveDate = date != null && date.length() > 0;
						if(haveArtist || haveAlbum || haveDate) {
							title = title + " (";
							if(haveArtist) {
								title = title + artist;
								if(haveAlbum) title = title + ", " + album;
								if(haveDate) {
									Date dateObj = DateParser.parse(date);
									if(dateObj != null) {
										title = title + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(haveAlbum) {
								title = title + album;
								if(haveDate) {
									Date dateObj = DateParser.parse(date);
									if(dateObj != null) {
										title = title + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(haveDate) {
								Date dateObj = DateParser.parse(date);
								if(dateObj != null) {
									title = title + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = title + ")";
						}
						title = title + " ";
						title = title + currentItem.uri;
					}
					// With a playlist but no item at the displayed index, title is still empty
					// here and that empty text is what gets shared.
					content = title;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
				startActivity(intent);
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.stop:
				if(isServicePlayingPlaylist()) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.download:
				if(audioCache != null) {
					audioCache.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if(audioCache != null) audioCache.cancelDownload(getCurrentFile());
				break;
			case R.id.delete:
				if(audioCache != null) audioCache.deleteItem(getCurrentFile());
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			case R.id.rewind:
				// Same rule as the context menu rewind: service position and the current item's
				// saved position reset, bar zeroed only for this track.
				if(isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if(audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) audioCache.setProgress(currentItem.uri, 0);
					}
					if(getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}
				break;
			case R.id.goto_current_track:
				// Loads the playlist's current track and returns early; otherwise the toast names
				// whichever piece is missing.
				int errorMessageId = 0;
				if(playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					} else errorMessageId = R.string.no_current_track;
				} else errorMessageId = R.string.error_no_playlist;
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires play and pause clicks and long presses, resolves the
		// theme index, restores the saved track, loads the banner and applies the default tint.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24915_activity_title);				

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared by the inflated layout instead of overriding it with an
			// inflated id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) stub.setVisibility(View.GONE);
		}
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on these views open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if(themeIndex == -1) themeIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915");
		
		if(savedInstanceState != null) {
			// getInt would give 0 if the key were absent; onSaveInstanceState always writes it, so
			// -1 survives as -1.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) loadTrack(trackIndex);
		}
		
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				// This local shadows the field; loadTrack assigns the field itself when the index
				// is valid, and -1 leaves it unchanged.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24915_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTint(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reuses this instance for a new episode: the manager's current playlist replaces the
		// shown one when there is one, and TRACK_INDEX is shown unless it is -1.
		if(intent != null) {
			setIntent(intent);
	
			Playlist servicePlaylist = Podcast24915_PlaylistManager.getCurrentPlaylist();
			if(servicePlaylist != null) playlist = servicePlaylist;
	
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) loadTrack(trackIndex);
		}
	}

	@Override
	public void onStart() {
		// Fetches the playlist if missing and reloads the track, preferring the index kept in the
		// field over the launch intent's TRACK_INDEX; the play mode preference is reread on each
		// start.
		super.onStart();
		if(playlist == null) playlist = Podcast24915_PlaylistManager.getCurrentPlaylist();
		if(playlist != null) {
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; startPlaybackService starts it when
		// playback begins.
		if(!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
			// running after this activity unbinds in onStop.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheConnected) {
			if(audioCache != null) {
				audioCache.selectCache("audio_cache.dat");
				audioCache.loadAndMerge("Podcast24915_cache.dat");
			}
		}
		
		// Registered once per start; onStop unregisters each receiver and clears its field so the
		// next onStart registers a fresh one.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		// Acts only if the audio service is still connected; after a fresh bind the connection
		// callback calls it again.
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

		// Saving is requested before unbinding, while audioCache still holds the reference.
		AudioCacheService.requestSaveCache(this, audioCache);

		// The bind flags are cleared together with the unbind so the next onStart binds again.
		if(audioConnected) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if(cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			audioCache = null;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cached views are dropped so the lazy lookups find them again; clearing seekBar also ends
		// progressUpdater at its next run.
		statusText = null;
		
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable no longer touches the time label once the activity
		// ends.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles local broadcasts from the audio service: state changes, position updates, track
	 * changes and errors; now-playing text changes are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// A state is applied only for player type 2, when the playlist's current index is
				// the displayed track and the broadcast item matches the playlist's current item;
				// any other state change resets the bar, shows Play and blinks. The STATE extra
				// must name a PlaybackState constant, or valueOf throws.
				if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					applyPlaybackState(PlaybackState.valueOf(state));
					// Starting playback may change which track is current, so the go-to item is
					// refreshed.
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) updateGotoItem();
				} else {
					resetSeekBar();
					setPlayingState(false);
					startBlinking();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Positions for other files are ignored; for this file the bar and label move and
				// the position is saved in the cache.
				if(isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if(audioCache != null) audioCache.setProgress(fileUri, position);
				}
			} else if(!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
					int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
					// Follows the service to its new track only while it plays this playlist and
					// the index differs, so the shown track is not reloaded needlessly.
					if(isServicePlayingPlaylist() && index != trackIndex) loadTrack(index);
				} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && audioService != null) {
					// Errors are shown only while the audio service is bound.
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts about the displayed file, matched by uri against
	 * getCurrentFile, updating status text, download bar and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// A load of either the shared cache file or this podcast's one changes what is
				// cached, so menu visibility is recomputed.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24915_cache.dat"))) {
					updateMenuItems();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Finished or already cached: the bar goes away, the status becomes DOWNLOADED
					// and is stored, with the live position when the service is on this track.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					storeStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Deleted is shown for 4500 ms, then the status is recomputed: PLAYING or
					// PAUSED from the bound service, otherwise the cache's status for the file.
					showStatusText(context.getString(R.string.status_deleted));
					
					if(handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying()) showCacheStatus(CacheStatus.PLAYING);
									else {
										if(audioService.isPaused()) showCacheStatus(CacheStatus.PAUSED);
										else {
											if(audioCache != null) showCacheStatus(audioCache.getStatus(getCurrentFile()));
										}
									}
								} else if(audioCache != null) showCacheStatus(audioCache.getStatus(getCurrentFile()));
								
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast24915_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						// A message from the service is shown inside error_message; with none, the
						// generic ERROR label is used.
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else showCacheStatus(CacheStatus.ERROR);
					updateMenuItems();
				} 
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra, not FROM_URI; the STATUS extra
				// must name a CacheStatus constant, or valueOf throws.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if(statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reports raw download progress, cancellation and errors for the displayed file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long leveledLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar are both shown, the byte counts converted
					// to ints by toProgressUnits before they reach the bar; with a total of 0 or
					// less only the amount downloaded so far appears as text.
					if(totalLength > 0) {
						String message = TimeFormatter.formatProgress(context, leveledLength, totalLength, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(message);

						int progress = TimeFormatter.toProgressUnits(leveledLength);
						int total = TimeFormatter.toProgressUnits(totalLength);
						if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if(downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);

							int vis = View.VISIBLE;
							// Once the converted progress reaches the converted total, the
							// download is treated as complete and the bar is hidden.
							if(progress >= total) vis = View.GONE;

							downloadProgress.setVisibility(vis);
						}
					} else {
						String message = TimeFormatter.formatProgress(context, leveledLength, context.getString(R.string.downloading_x_bytesize));
						showStatusText(message);
					}

					updateMenuItems();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else showCacheStatus(CacheStatus.ERROR);
					// The bar is hidden on error whichever text is shown.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
