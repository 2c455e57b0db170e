/*
 * Shows one podcast episode from the playlist held by Podcast24713_PlaylistManager, with play and
 * pause buttons, a seek bar, a status line and menus to stream, download, cancel or delete its
 * audio file. onStart takes the playlist, shows the track from the saved index or the TRACK_INDEX
 * extra, binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The fields playlist
 * and trackIndex pick the shown item, and the file-related broadcast handlers act only when their
 * URI equals getCurrentFileUri(). playTrack turns a user choice into PLAY intents or a cache
 * download, and the service connections reconcile this playlist with the one the player already
 * holds.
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

/************************************************
 * Activity for displaying audio track details.
 * Takes a playlist and the index of the track
 * to display. The playlist must be set in
 * Podcast24713_PlaylistManager otherwise there's
 * nothing to show.
 */
public class Podcast24713_Episode extends AndromoActivity {
	/** Enables the download options in the menus **/
	private static boolean downloadsEnabled = true;

	/**
	 * Static, so every instance of this activity shares it; shouldShowAds asks it whether ads may
	 * be shown.
	 */
	static private AndromoActivity.AdGate consentHelper = new AndromoActivity.AdGate();

	/**
	 * Handles player broadcasts: state changes, position ticks, track changes and errors. It is
	 * created and registered with the local broadcast manager in onStart and unregistered and
	 * dropped in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A state change updates the controls only when it comes from player type 2, this
			// playlist's current index is the shown track and the broadcast item is that same
			// item; any other state broadcast puts the screen back to its idle look.
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// The item travels as a Parcelable, so it is a separate object and is compared
				// with isSameAs, not by reference.
				final AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// Player type 2 is the music player
				if ( playerType == 2 &&
					 playlist != null && item != null &&
					 trackIndex == playlist.getCurrentIndex() && item.isSameAs(playlist.getCurrentItem()) ) {
					
					// Enum valueOf needs the extra to be exactly one constant name of
					// PlaybackState; a null or unknown string throws instead of being ignored.
					AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
					
					// The pause button is shown only while Playing; every other state shows the
					// play button and makes a tap on the buttons area start playback.
					showControls( pbState == AudioService.PlaybackState.Playing );
					
					if ( pbState == AudioService.PlaybackState.Playing ) {
						// Rebuilds the seek bar from the service (duration, position, update
						// loop), because a Playing broadcast can arrive before any position tick.
						setupSeekBar();
						// startBlinking stops the blink timer and leaves the current time shown
						// steadily.
						startBlinking();
						// resolveStatus keeps the cache's own status when it has one; for example
						// a cache status of STREAMING is shown as is, while NONE falls back to
						// PLAYING.
						setStatusLabel(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					} else if ( pbState == AudioService.PlaybackState.Paused ) {
						// stopBlinking starts the blink timer, so the current time flashes while
						// paused.
						stopBlinking();
						setStatusLabel(CacheItem.CacheStatus.PAUSED);
					} else if ( pbState == AudioService.PlaybackState.Stopped ) {
						// A stopped player shows 0:00 and an empty bar; STOPPED and READY both
						// give an empty status line in setStatusLabel.
						resetProgress();
						startBlinking();
						setStatusLabel(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					} else if ( pbState == AudioService.PlaybackState.Preparing ) {
						startBlinking();
						// The buffering text is shown only for a downloadable item that has no
						// local copy, or when the cache service is not bound and so cannot say.
						if ( playlist != null ) {
							AudioItem plItem = playlist.getItem(trackIndex);
							if ( plItem != null &&
								 plItem.isDownloadable() && 
								 ( (audioCacheService==null) || !audioCacheService.hasLocalFile(plItem.uri) ) ) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// Parses the state string again; the goto-current-track item is recomputed
					// only for Playing.
					if ( AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing )
						updateGotoItem();
					
				} else {
					// The broadcast is for another player, playlist or track, so this screen shows
					// the idle state: empty progress, play button, steady time.
					resetProgress();
					showControls(false);
					startBlinking();
				}
				
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) ) {
				// Position ticks carry the file URI, so they are matched to the shown track by URI
				// rather than by index.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				
				if ( isCurrentTrack(fileUri) ) {
					// The position is in the seek bar's units; showTrack sets the bar maximum to
					// the item duration in seconds times 1000, so a position of 65000 is shown
					// through TimeFormatter.format.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					
					// getSeekBar looks the bar up on first use, since onStop sets the field to
					// null.
					if ( getSeekBar() != null ) {
						seekBar.setProgress(position);
			
						setCurrentTime(TimeFormatter.format(position));
					}
	
					// Saving each tick in the cache lets the position be restored by
					// updateProgress when the track is shown again later.
					if ( audioCacheService != null ) {
						audioCacheService.setProgress(fileUri, position);
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Now playing text isn't shown here
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) ) {
				// A missing index extra gives -1, which is not a valid index for showTrack, so
				// nothing is shown then.
				int plIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				
				// The screen follows the player to its new track only when the service holds this
				// same playlist; tracks of another playlist are ignored.
				if ( plIndex != trackIndex && isPlaylistPlaying() ) {
					showTrack(plIndex);
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
				// The error label is shown only while the player service is bound.
				if ( audioService != null ) {
					setStatusLabel(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles progress, cancel and error broadcasts from the file downloader for the shown file.
	 * The DOWNLOADED action in its filter has no branch here; completion is handled through the
	 * cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				// The length check matters because getCurrentFileUri returns an empty string when
				// nothing is shown, and an empty URI would otherwise match it.
				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					
					// With a known total, both the text and the bar show progress; with a total of
					// 0 or less only the byte count is written and the bar is left as it was.
					if ( total > 0 ) {
						// Update message text with download progress
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update progress bar
						setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Refreshing the menu here keeps the download and cancel items in step with
					// the downloader while it runs.
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					setStatusLabel(CacheItem.CacheStatus.CANCELLED);
					// A cancelled or failed download leaves no bar on screen, whatever its last
					// value was.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error_message
					// text; otherwise only the generic ERROR label is shown.
					if ( errorMessage != null && errorMessage.length()>0 ) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusLabel(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts: cache loaded, downloading, downloaded or already cached,
	 * deleted, cancelled, error and status change, each only for the shown file except LOADED.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				if ( filename!=null ) {
					// Only the two cache files this activity selects and merges in the cache
					// connection and onStart cause a menu refresh, as their contents decide which
					// download items apply.
					if ( filename.equals("audio_cache.dat") ||
						 filename.equals("Podcast24713_cache.dat") ) {
						updateMenuItems();
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					hideDownloadProgress();
					updateMenuItems();
					// The label is set before the cache record is updated; the record update below
					// may itself produce a later status broadcast.
					setStatusLabel(CacheItem.CacheStatus.DOWNLOADED);
					if ( audioCacheService != null && fromUri != null && playlist != null ) {
						// Keep the current playback position, if any, while marking the file as downloaded
						int playPosition = -1;
						// playPosition stays -1 unless the player is bound and its playlist and
						// index match the shown track, so a file downloaded while not playing
						// keeps whatever progress the cache already holds.
						if (audioService != null && isPlayingThisTrack())
							playPosition = audioService.getPosition();
						if ( playPosition != -1 )
							audioCacheService.setProgressWithStatus(fromUri, playPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					// The deleted message stays for 4500 ms; the delayed task then puts back a
					// label taken from the player when it is playing or paused, or else from the
					// cache.
					setStatusMessage(context.getString(R.string.status_deleted));
					// handler is final and set at construction, so the delayed restore is always
					// posted.
					if ( handler != null ) {
						handler.postDelayed(new Runnable() {
						     @SuppressWarnings("synthetic-access")
						 	 @Override
						     public void run() {
								if ( audioService != null ) {
									// Player state wins over cache state: a playing or paused
									// player shows PLAYING or PAUSED even though the local file is
									// gone.
									if ( audioService.isPlaying() )
										setStatusLabel(CacheItem.CacheStatus.PLAYING);
									else if ( audioService.isPaused() )
										setStatusLabel(CacheItem.CacheStatus.PAUSED);
									else if ( audioCacheService != null )
										setStatusLabel(audioCacheService.getStatus(getCurrentFileUri()));
								} else if ( audioCacheService != null ) {
									setStatusLabel(audioCacheService.getStatus(getCurrentFileUri()));
								}
						    	 updateMenuItems();
						     }
						}, 4500);
					}
					// The toast is shown at once, alongside the status message, before the delayed
					// label restore.
					Toast.makeText(Podcast24713_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					setStatusLabel(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) ) {
					String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if ( errorMessage != null && errorMessage.length()>0 ) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusLabel(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if ( fileUri != null && fileUri.length()>0 && fileUri.equals(getCurrentFileUri()) ) {
					// A status broadcast without a STATUS extra is ignored; with one, the label
					// and the menu follow the cache.
					String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if ( status != null ) {
						// valueOf needs an exact CacheStatus constant name; any other string
						// throws.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatusLabel(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Attached to the pause button and, while playing, to the whole buttons area by showControls.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays with the mode read from PodcastPreferences in onStart, so a preference change applies
	 * the next time the activity starts.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24713" );
		}
	}

	/**
	 * Context menu ids, all offsets from Menu.FIRST and each distinct; onContextItemSelected
	 * switches on them and addMenuItem uses them to avoid duplicates.
	 */
	static private final int AUDIO_CONTEXT_MENU_PLAY = Menu.FIRST + 14;
	static private final int AUDIO_CONTEXT_MENU_STREAM = Menu.FIRST + 13;
	static private final int AUDIO_CONTEXT_MENU_STOP = Menu.FIRST + 16;
	static private final int AUDIO_CONTEXT_MENU_PAUSE = Menu.FIRST + 15;
	static private final int AUDIO_CONTEXT_MENU_REWIND = Menu.FIRST + 17;
	static private final int AUDIO_CONTEXT_MENU_DELETE = Menu.FIRST + 18;
	static private final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
	static private final int AUDIO_CONTEXT_MENU_DOWNLOAD = Menu.FIRST + 11;
	static private final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
	
    /**
     * Set by playerConnection and cleared on disconnect or in onStop; every use is guarded because
     * it is null until the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when a bind request is made and cleared in onStop, so onStart does not bind a second
     * time while a connection is still on its way.
     */
    private boolean playerBindPending;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Same role as playerBindPending, for the cache service.
     */
    private boolean cacheBindPending;
    /**
     * Found once in onCreate and used only to name the podcast in analytics events.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the shown track; -1 means no track shown yet. It is saved under the
     * key "Track" and only changes in showTrack, after the item there is found.
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast24713_PlaylistManager, or replaced by the service's own playlist object
     * when that one matches, so index and state are shared with the player.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four are null until onCreateOptionsMenu has run; updateMenuItems and
     * onPrepareOptionsMenu only toggle their visibility.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareItem = true;
    /**
     * Only a default; onStart overwrites it from PodcastPreferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private int headerColor;
	/**
	 * Looked up lazily and set to null in onStop, so the next use finds the view again;
	 * setupSeekBar always looks it up afresh.
	 */
	private SeekBar seekBar;
	/**
	 * Created with the thread that builds the activity, so delayed tasks posted to it run there.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Default tint used until applyTint replaces it.
	 */
	private int tintColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Toggled on each blink tick; read before toggling, so visibility alternates between visible
	 * and invisible.
	 */
	private boolean statusBlinkVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles the playlist the player holds with this one when the bind completes, then syncs
	 * the seek bar, menu and blink state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; when it gives null nothing is marked
			// bound and the rest is skipped.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if ( audioService == null ) return;
			
			serviceBound = true;

			// Called before the playlist is reconciled, so it uses whatever playlist the service
			// held when the bind completed.
			setupSeekBar();
			
			if ( playlist != null ) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty player takes this playlist; a matching one replaces this activity's
				// object so both share index and state; a different playlist is replaced only
				// while it is not preparing, playing or paused.
				if ( audioPlaylist == null || audioPlaylist.size()==0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if ( playlist.matches(audioPlaylist) ) {
					playlist = audioPlaylist;
				} else if ( audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
							audioPlaylist.playbackState != AudioService.PlaybackState.Paused ) {
					// The service holds another playlist that isn't active, so replace it with this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Lets onPrepareOptionsMenu recompute the goto-current-track item now that the
				// service is known.
				supportInvalidateOptionsMenu();

				// When the player is paused on the shown track, the time starts flashing to match
				// what a Paused broadcast would do.
				if ( audioService != null &&
					 playlist.getCurrentIndex() == trackIndex &&
					 audioService.state == AudioService.PlaybackState.Paused ) {
					AudioItem playlistItem = playlist.getCurrentItem();
					
					if ( playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()) ) {
						stopBlinking();
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only if
				// that playlist was started by player type 2 from this activity class, or its
				// owner name is part of this class name, and then shows its current track.
				Playlist audioPlaylist = audioService.getPlaylist();
				if ( audioPlaylist != null && audioPlaylist.size()>0 ) {
					if ( audioService.getPlayerType() == 2 ) {
						String currentClassName = Podcast24713_Episode.this.getClass().getName();
						String podcastClassName = audioPlaylist.activityClassName;
						String classNamePrefix = audioPlaylist.ownerName;
						
						if ( currentClassName.equals(podcastClassName) ||
							 currentClassName.contains(classNamePrefix) ) {
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects and merges the cache files for this podcast, then restores the status and saved
	 * position of the shown track once the cache is available.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// Marked bound even when the binder yields no service, so onStop still unbinds it.
			cacheServiceBound = true;

			if ( audioCacheService != null ) {
				// The main cache is selected first and the podcast's own file merged into it; the
				// cache receiver refreshes the menu when either file reports LOADED.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24713_cache.dat");

				if ( playlist != null ) {
					AudioItem currenItem = playlist.getItem(trackIndex);
					if ( currenItem != null ) {
						updateStatus(currenItem.uri);
						// When the player is already on this track its live position is used by
						// setupSeekBar, so the saved cache position is not applied over it.
						boolean playingThis = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
						if ( !playingThis )
							updateProgress(currenItem.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time text in turn; the tick timing belongs to
	 * BlinkTimer. Nothing happens until that text view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { @SuppressWarnings("synthetic-access") public void run() {
 		if ( currentTimeText != null ) { 
			currentTimeText.setVisibility( statusBlinkVisible ? View.VISIBLE : View.INVISIBLE );
			statusBlinkVisible = ! statusBlinkVisible;
		}
	} });
	
	/**
	 * Moves the seek bar and time text from the player position while the player is playing or
	 * paused, and reposts itself every 1000 ms only while playing, so the loop ends on pause, stop
	 * or once seekBar is set to null in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@SuppressWarnings("synthetic-access")
		public void run() {
			if (seekBar != null) {
				if ( audioService != null && (audioService.isPlaying() || audioService.isPaused()) ) {
					// The bar is only moved for the shown track; a playlist or track mismatch
					// still lets the loop continue while playing.
					boolean playingThis = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
					if ( playingThis ) {
						int pos = audioService.getPosition();
						// A position of 0 or less is shown as 0:00.
						if ( pos > 0 ) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24713_activity_title);
	}

	/**
	 * A primary colour of -1 means none given: the header backgrounds keep their layout colour,
	 * but the tint is applied in every case.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		if(primaryColor != -1) {
			this.headerColor = primaryColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout!=null)
			{
				linearLayout.setBackgroundColor(this.headerColor);
			}
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout!=null)
			{
				linearLayout.setBackgroundColor(this.headerColor);
			}

		}
		applyTint(accentColor);
	}

	/**
	 * Given -1, the tint comes from the text colour of the toolbar theme; when that attribute
	 * resolves to 0 the field keeps its earlier value. The resulting tint then colours the play
	 * and pause icons with SRC_IN and five text views.
	 */
	private void applyTint(int tintColor) {
		// If no tint colour is given then take it from the toolbar theme
		if(tintColor == -1){
			tintColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(tintColor != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintColor));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView ImageView = (ImageView)findViewById(R.id.play);
		if (ImageView!=null)
		{
			ImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView = (ImageView)findViewById(R.id.pause);
		if (ImageView!=null)
		{
			ImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView TextView = (TextView)findViewById(R.id.time_current);
		if (TextView!=null)
		{
			TextView.setTextColor(this.tintColor);
		}

		TextView = (TextView)findViewById(R.id.status_text);
		if (TextView!=null)
		{
			TextView.setTextColor(this.tintColor);
		}

		TextView = (TextView)findViewById(R.id.time_total);
		if (TextView!=null)
		{
			TextView.setTextColor(this.tintColor);
		}

		TextView = (TextView)findViewById(R.id.track_text);

		if (TextView!=null)
		{
			TextView.setTextColor(this.tintColor);
		}

		TextView = (TextView)findViewById(R.id.date_text);
		if (TextView!=null)
		{
			TextView.setTextColor(this.tintColor);
		}
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adding is skipped when the id is already in the menu, so branches that both offer the same
	 * item, such as pause or stop, never create duplicates.
	 */
	static private void addMenuItem(ContextMenu menu, int menuId, int textResourceId) {
		if ( menu.findItem(menuId) == null )
			menu.add(Menu.NONE, menuId, Menu.NONE, textResourceId);
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	/**
	 * Defers to the shared AdGate with the "none" argument; ads are shown only when it allows
	 * them.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return consentHelper.isAllowed(this, "none");
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();

		// onCreate also loads a banner into this same layout.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * False whenever the cache service is not bound. Otherwise any status but QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download; for example CANCELLED, ERROR or NONE give true.
	 */
	private boolean canDownload(String fromUri) {
		boolean canDownload = false;
		
		if ( audioCacheService != null ) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
			canDownload =  cacheStatus != CacheItem.CacheStatus.QUEUED &&
						   cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
						   cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
						   cacheStatus != CacheItem.CacheStatus.PLAYING;
		}
		
		return canDownload;
	}
	
	/**********************************************************************/
	
	private void showControls(boolean isPlaying) {
		if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( buttonsView == null ) buttonsView = findViewById(R.id.buttons);
		
		if ( buttonsView != null )
			buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener);
		if ( playButton != null ) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if ( pauseButton != null )
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
	}

	/**
	 * The same URI test the receivers spell out inline; an empty or null URI is never the current
	 * track.
	 */
	private boolean isCurrentTrack(String fromUri) {
		return ( fromUri != null && fromUri.length()>0 && fromUri.equals(getCurrentFileUri()) );
	}

	private void hideDownloadProgress() {
		if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress!=null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only DOWNLOADING counts; a QUEUED file gives false here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fromUri) {
		if ( audioCacheService == null )
			return false;
		else
			return audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * NONE stands for both an unknown file and an unbound cache service.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri) {
		if ( audioCacheService != null )
			return audioCacheService.getStatus(fromUri);
		else
			return CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or trackIndex
	 * gives no item; the length checks elsewhere keep that empty string from matching broadcasts.
	 */
	private String getCurrentFileUri() {
		if ( playlist != null ) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ( audioItem != null ) return audioItem.uri;
		}

		return "";
	}
	
	private SeekBar getSeekBar() {
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	
	private boolean isQueuedOrDownloading(String fromUri) {
		if ( audioCacheService == null )
			return false;
		else {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
			return (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
		}
	}

	/**
	 * Read from the bar rather than the cache, so a position the user dragged to is where playback
	 * starts; 0 when the bar is not found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		
		if ( getSeekBar() != null )
			seekPosition = seekBar.getProgress();
		
		return seekPosition;
	}

	/**
	 * True whenever the bound service's playlist matches this one, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlayingSelectedPlaylist = false;
		if ( (audioService != null ) &&
			 (playlist != null) &&
			 playlist.matches(audioService.getPlaylist()) ) {
			isPlayingSelectedPlaylist = true;
		}
		return isPlayingSelectedPlaylist;
	}

	/**
	 * Like isPlaylistPlaying but also requires the service to be on the shown index; the playback
	 * state itself is not checked.
	 */
	private boolean isPlayingThisTrack() {
		boolean isPlayingCurrentTrack = false;
		
		if ( (audioService != null ) &&
			 (playlist != null) &&
			 playlist.matches(audioService.getPlaylist()) &&
			 (audioService.trackIndex == trackIndex) ) {
			isPlayingCurrentTrack = true;
		}
		
		return isPlayingCurrentTrack;
	}
	
	/**
	 * Compares with the playlist's own current index, which the player moves when the playlist
	 * object is shared.
	 */
	private boolean isCurrentIndex() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Pauses only when the service is on the shown track; the cache is marked PAUSED before the
	 * PAUSE intent is sent, so the label does not depend on the service's reply.
	 */
	private void pausePlayback() {
		if ( audioService != null && playlist != null ) {
			boolean playingThis = (playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
			if ( playingThis ) {
				if ( audioCacheService != null )
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(),
						AudioService.class));
			}
		}
	}

	/**
	 * Hands this playlist to the player and starts the shown track. Assets, local files and live
	 * streams play directly; a downloadable item plays from its cached copy when there is one,
	 * streams when playMode is STREAM, and is otherwise queued for download. Each play path saves
	 * the bar position to the cache and sends it as SEEK_TO.
	 */
	private void playTrack(PlayMode playMode) {
		// An invalid index does nothing: no intent, no label change.
		if ( playlist != null && playlist.isValidIndex(trackIndex) ) {

			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				// Set only when the service is already bound; otherwise the PLAY intent carries
				// the index and player type on its own.
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if ( audioItem != null ) {

				if ( audioItem.isAsset() || audioItem.isLocalFile() || audioItem.isLiveStream() ) {
					// Asset and local items are played directly
					Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(),
																					AudioService.class);
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
					if ( audioCacheService != null )
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					setStatusLabel(CacheItem.CacheStatus.PLAYING);
					
					// startAndBind also binds the player when it is not bound yet, so later state
					// broadcasts can be matched.
					startAndBind(audioIntent);
				} else if ( !audioItem.isLiveStream() && audioItem.isDownloadable() ) {
					
					if ( audioCacheService != null ) {
						// If file is downloaded then stream it from the local cache, otherwise act dependent on playMode
						if ( audioCacheService.hasLocalFile(audioItem.uri) ) {
							Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(),
																								AudioService.class);
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.uri, seekPosition);
							// A cached file normally shows PLAYING; STREAMING is shown only when
							// the service is already on this item and reports streaming.
							setStatusLabel(audioService!=null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

							startAndBind(audioIntent);
						} else {
							if ( playMode == PlayMode.STREAM ) {
								Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(),
																								AudioService.class);
								audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(audioItem.uri, seekPosition);
								// The reverse of the cached case: STREAMING unless the service is
								// already on this item and playing a local file.
								setStatusLabel(audioService!=null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

								startAndBind(audioIntent);
							} else {
								// A file already queued, downloading, downloaded or playing is not
								// queued again, and nothing is shown for it.
								if ( canDownload(audioItem.uri) ) {
									String fromUri = audioItem.uri;
									if ( fromUri != null && fromUri.length() > 0 ) {
										// Downloads need external storage; without it a toast is
										// shown and nothing is queued.
										if ( StorageUtils.isExternalStorageAvailable() ) {
											audioCacheService.setProgress(audioItem.uri, getSeekPosition());
											// The true argument is the same flag the download menu
											// passes as false, so here the download is asked to
											// play when it finishes; a false return only shows a
											// toast.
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
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Example: a cache status of DOWNLOADED gives DOWNLOADED; NONE, or an unbound cache, gives the
	 * fallback such as PLAYING or STOPPED.
	 */
	private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		return status != CacheItem.CacheStatus.NONE ? status : fallback;
	}

	/**
	 * STOPPED and READY clear the text; every other status shows the label CacheStatus gives for
	 * this context.
	 */
	private void setStatusLabel(CacheItem.CacheStatus cacheStatus) {
		if ( statusText == null )
			statusText = (TextView) findViewById(R.id.status_text);

		if ( statusText != null ) {
			if ( cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY )
				statusText.setText("");
			else
				statusText.setText(cacheStatus.getLabel(this));
		}
	}

	private void setStatusMessage(String message) {
		if ( statusText == null )
			statusText = (TextView) findViewById(R.id.status_text);

		if ( statusText != null ) {
			statusText.setText(message);
		}
	}

	/**
	 * The intent is always started, so playback is not tied to this binding; binding happens once,
	 * and when already bound the seek bar is refreshed here because onServiceConnected will not
	 * run again.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if ( ! serviceBound ) {
			playerBindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Shows the start of the track: bar at 0 and time 0:00; the bar's maximum is left as it is.
	 */
	private void resetProgress() {
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null )
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}
	
	private void setTotalTime(String totalTime) {
		if ( totalTimeText == null )
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if ( totalTimeText != null )
			totalTimeText.setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		if ( currentTimeText == null )
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if ( currentTimeText != null )
			currentTimeText.setText(currentTime);
	}

	private void updateStatus(String fromUri) {
		if ( audioCacheService != null ) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
			setStatusLabel(status);
		}
	}
	
	/**
	 * Does nothing while the cache service is unbound, leaving the bar as it was.
	 */
	private void updateProgress(String fromUri) {
		if ( audioCacheService != null ) {
			// Restore last playback position
			int progress = audioCacheService.getProgress(fromUri);
			// Only a positive saved position is applied; 0 or less resets the bar and time to the
			// start.
			if ( progress > 0 && getSeekBar() != null ) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The bar is visible only while value is below max: 50 of 100 shows it, 100 of 100 or 0 of 0
	 * hides it.
	 */
	private void setDownloadProgress(int value, int max) {
		if ( downloadProgress == null )
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if ( downloadProgress != null ) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(value);
			final boolean show = (value < max );
			downloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Stops the blink timer and forces the time visible, but only once the time view has been
	 * looked up; before that the call does nothing at all.
	 */
	private void startBlinking() {
		if ( blinker != null && currentTimeText != null ) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the blink timer, which then toggles the current-time view on each tick.
	 */
	private void stopBlinking() {
		if ( blinker != null )
			blinker.start();
	}
	
	/**
	 * Syncs the seek bar with the player when the player is active on the shown track, and
	 * otherwise with the position saved in the cache. It also installs the drag listener and picks
	 * play or pause controls. Nothing happens while the player is unbound.
	 */
	private void setupSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null && audioService != null ) {
			boolean playingThis = ( playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex );
			if ( audioService.isActive() && playingThis ) {
				// While active on this track the bar's maximum is the player's duration, replacing
				// the item duration set by showTrack.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				
				if ( progress > 0 ) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				
				// Starts the position loop only while playing; a paused player gets a single
				// update here.
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater,  1000);
			} else { // Not playing
				// Not on this track: the saved cache position is shown, or 0 when there is none;
				// the bar's maximum stays as showTrack set it.
				AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
				if ( audioCacheService != null && audioItem != null ) {
					// Restore last playback position
					int progress = audioCacheService.getProgress(audioItem.uri);
					if ( progress > 0 ) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act; programmatic setProgress calls from the loop and
					// receivers also reach this listener but are ignored here.
					if (fromUser) {
						if (audioService != null) {
							
							boolean playingThis = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
	
							// A drag seeks the player only when it is on this track; otherwise the
							// new position is only shown and saved, and becomes SEEK_TO at the
							// next play.
							if ( playingThis ) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
		
							if ( audioCacheService != null )
								audioCacheService.setProgress(getCurrentFileUri(), progress);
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

			// The pause control is shown only when the player is on this track and playing.
			boolean show = ( playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex==trackIndex );
			show = show && audioService.isPlaying();
			showControls( show );
		}
	}
	
	/**
	 * Shows the item at index and makes it the shown track; an index with no item leaves the
	 * screen and trackIndex as they were. It fills title, position in playlist, date and
	 * description, then syncs status, download bar, duration, saved position, menus and player
	 * controls, and logs the view.
	 */
	private void showTrack(int index) {
		if ( playlist != null ) {
			AudioItem audioItem = playlist.getItem(index);
			if ( audioItem != null ) {
				trackIndex = index;

				String trackTitle = audioItem.title;
				String trackDescription = audioItem.description;

				String formattedDate = "";
				String pubDate = audioItem.date;
				// A parsable date is shown as a relative time span with abbreviations; an
				// unparsable one is shown as its raw text.
				if ( pubDate != null && pubDate.length() > 0 ) {
					Date publicationDate = DateParser.parse(pubDate);
					Date today = new Date();

					if ( publicationDate != null )
						formattedDate = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						formattedDate = pubDate;
				}
				
				TextView textView = (TextView) findViewById(R.id.title_text);
				if ( textView != null )
					textView.setText(trackTitle);

				textView = (TextView) findViewById(R.id.track_text);
				if ( trackIndex != -1 && playlist != null ) {
					// The count is one-based: trackIndex 0 in a playlist of 12 gives the arguments
					// 1 and 12 to x_of_y.
					int trackNumber = trackIndex + 1;
					int trackCount = playlist.size();
					String trackText = getString(R.string.x_of_y, trackNumber, trackCount);
					if ( textView != null ) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.date_text);
				// The date row is hidden when no date text results.
				if ( formattedDate != null && formattedDate.length() > 0 ) {
					if ( textView != null ) {
						textView.setText(formattedDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.description_text);
				if ( textView != null )
					textView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
				
				textView = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView trackText = (TextView) findViewById(R.id.artist_text);
				// artistName is empty here, so the else branch runs and the artist heading, line
				// and text are hidden.
				String artistName = "";
				if ( artistName.length() > 0 ) {
					if ( textView != null ) textView.setVisibility(View.VISIBLE);
					if ( line != null ) line.setVisibility(View.VISIBLE);
					if ( trackText != null ) {
						trackText.setText(artistName);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( textView != null ) textView.setVisibility(View.GONE);
					if ( line != null ) line.setVisibility(View.GONE);
					if ( trackText != null ) trackText.setVisibility(View.GONE);
				}
				
				updateStatus(audioItem.uri);
				// A bar left over from another track is hidden unless this file is downloading
				// now.
				if ( getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING )
					hideDownloadProgress();
				
				// The item duration is in seconds while the bar runs in milliseconds: 90 seconds
				// gives a total of 90000 on the bar and the text from formatSeconds(90).
				if ( audioItem.duration > 0 ) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if ( getSeekBar() != null )
						seekBar.setMax(audioItem.duration * 1000);
				}
				// Runs after the maximum is set, so a saved position within the duration lands at
				// the right place on the bar.
				updateProgress(audioItem.uri);

				updateGotoItem();
				updateMenuItems();
				refreshPlayerState();
				
				
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackTitle);
			}
		}
	}

	/**
	 * Applies the player's overall state to controls, blink and label, the same mapping the
	 * state-change receiver uses, but without checking which track the player is on.
	 */
	private void refreshPlayerState() {
		if ( audioService != null ) {
			showControls( audioService.isPlaying() );
			AudioService.PlaybackState state = audioService.getState();
			
			if ( state == AudioService.PlaybackState.Playing ) {
				setupSeekBar();
				startBlinking();
				setStatusLabel(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			} else if ( state == AudioService.PlaybackState.Paused ) {
				stopBlinking();
				setStatusLabel(CacheItem.CacheStatus.PAUSED);
			} else if ( state == AudioService.PlaybackState.Stopped ) {
				resetProgress();
				startBlinking();
				setStatusLabel(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			} else if ( state == AudioService.PlaybackState.Preparing ) {
				startBlinking();
				if ( playlist != null ) {
					AudioItem plItem = playlist.getItem(trackIndex);
					if ( plItem != null &&
						 plItem.isDownloadable() && 
						 ( (audioCacheService==null) || !audioCacheService.hasLocalFile(plItem.uri) ) ) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Shows download when the item is downloadable, not cached and canDownload allows it; cancel
	 * only while DOWNLOADING; delete when a local copy exists. Visibility is changed only where it
	 * differs, and the menu is invalidated once if anything changed.
	 */
	private void updateMenuItems() {
		boolean menuUpdated = false;

		boolean downloadAvailable = false;

		if ( audioCacheService != null && playlist != null ) {
			String fromUri = getCurrentFileUri();

			AudioItem playlistItem = playlist.getItem(trackIndex);
			downloadAvailable = playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.hasLocalFile(fromUri);
		
			if ( downloadItem != null ) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = downloadAvailable && canDownload(fromUri);
				if ( wasVisible != visible ) {
					downloadItem.setVisible(visible);
					menuUpdated = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadAvailable && isDownloading(fromUri);
				if ( wasVisible != visible ) {
					cancelDownloadItem.setVisible(visible);
					menuUpdated = true;
				}
			}
			if ( deleteItem != null ) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = playlistItem != null && playlistItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
				if ( wasVisible != visible ) {
					deleteItem.setVisible(visible);
					menuUpdated = true;
				}
			}
		} else {
			// No cache service or playlist so hide all download menu items
			if ( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible(false);
				menuUpdated = true;
			}
			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}
			if ( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible(false);
				menuUpdated = true;
			}
		}
		
		if ( menuUpdated )
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Visible when the player holds this playlist and that playlist's current index is not the
	 * shown track, for example showing index 3 while index 5 plays.
	 */
	private void updateGotoItem() {
		if ( gotoCurrentItem != null ) {
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean visible = false;
			if ( audioService != null && trackIndex != -1 ) {
				boolean isPlayingSelectedPlaylist = isPlaylistPlaying();
				if ( isPlayingSelectedPlaylist && !isCurrentIndex() ) {
					visible = true;
				}
			}
			if ( wasVisible != visible ) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/*********************************************************************/
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Download, cancel, pause, stop, rewind and delete return at once; play, stream and
		// download-and-play with an item break out of the switch so the analytics event after it
		// is logged.
		Intent intent;

		switch (item.getItemId()) {
			case AUDIO_CONTEXT_MENU_PLAY:
				playTrack(playbackMode);
				break;
			case AUDIO_CONTEXT_MENU_STREAM:
				playTrack(PlayMode.STREAM);
				break;
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
				// Without a bound cache service the same request goes to it as a started-service
				// intent with the URI and an autoplay flag.
				if ( audioCacheService != null ) {
					audioCacheService.startDownload(getCurrentFileUri(), false);
				} else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
																			AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						// The PendingIntent built here is what the cache service receives to start
						// playback of this track when its download finishes.
						int intentRequestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast24713.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, intentRequestCode);
						if ( audioCacheService != null ) {
							audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, 
									true, autoPlayIntent);
						} else {
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
																					AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						// Only this path, with an item present, reaches the analytics log; a
						// missing playlist or item returns true below without logging.
						break;
					}
				}
				return true;
			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if ( audioCacheService != null )
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case AUDIO_CONTEXT_MENU_PAUSE:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case AUDIO_CONTEXT_MENU_STOP:
				if ( isPlaylistPlaying() ) {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
																	AudioService.class);
					startService(intent);
				}
				return true;
			// Rewinds the player and clears the saved progress of the playlist's current item,
			// which can differ from the shown track; the bar and time are reset only when the
			// player is on the shown track.
			case AUDIO_CONTEXT_MENU_REWIND:
				if ( isPlaylistPlaying() ) {
					audioService.seekTo(0);
					if ( audioCacheService != null && playlist != null ) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null )
							audioCacheService.setProgress(currentItem.uri, 0);
					}
					if ( getSeekBar() != null && isPlayingThisTrack() ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case AUDIO_CONTEXT_MENU_DELETE:
				if ( audioCacheService != null )
					audioCacheService.deleteItem(getCurrentFileUri());
				else {
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
																				AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24713" );
		return true;
	}
	
	/**
	 * Sets up views and listeners; the playlist is not read here, and the saved track index is
	 * shown later by onStart, which calls showTrack when trackIndex is not -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24713_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub!=null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id set in episode_controls on the inflated view instead of giving it
			// the stub's id.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the audio menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if ( buttonsView == null ) {
			buttonsView = findViewById(R.id.buttons);
		}
		if ( buttonsView != null )
			registerForContextMenu(buttonsView);

		// podcastId starts at -1, so it is looked up once per instance.
		if ( this.podcastId == -1 )
			this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24713");

		if ( savedInstanceState != null ) {
			// getInt returns 0 for a missing key, so a bundle without "Track" gives track 0 rather
			// than -1.
			trackIndex = savedInstanceState.getInt("Track");
			if ( playlist != null && trackIndex != -1 ) {
				showTrack(trackIndex);
			}
		}

		if ( playlist != null && trackIndex == -1 ) {
			Intent intent = getIntent();
			if (intent != null) {
				int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast24713_PlaylistManager.getCurrentPlaylist();

				showTrack(tempTrackIndex);
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadBanner(this, layout);
		
		// Volume keys then change the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTint take its colour from the toolbar theme.
		applyTint(-1);
	}

	/**
	 * Options depend on the cache state of the shown file: a file that cannot be downloaded, or is
	 * already cached, offers play, pause and stop; a file still to fetch offers download, cancel,
	 * stream, pause and stop. Rewind and delete are added after either set. Without a bound cache
	 * service or a playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView,
			ContextMenu.ContextMenuInfo aMenuInfo) {
		super.onCreateContextMenu(aMenu, aView, aMenuInfo);

		if ( aMenu == null ) return;
		
		aMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ( audioCacheService != null && playlist != null ) {

			// If we can't download (i.e. not downloadable or already downloaded) then only the play options are shown
			AudioItem audioItem = playlist.getItem(trackIndex);
			if ( audioItem == null || !audioItem.isDownloadable() || audioCacheService.hasLocalFile(getCurrentFileUri()) ) {
				if ( audioService == null ) {
					if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
						addMenuItem(aMenu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
						addMenuItem(aMenu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if ( isPlayingThisTrack() && audioService.isPlaying() )
						addMenuItem(aMenu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if ( isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) )
						addMenuItem(aMenu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Download items need both the static downloadsEnabled switch and a status
				// canDownload accepts.
				if ( downloadsEnabled && canDownload(getCurrentFileUri()) ) {
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if ( isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentFileUri();
				CacheItem.CacheStatus cacheStatus;
				boolean showStream;
				if ( audioCacheService != null ) {
					cacheStatus = audioCacheService.getStatus(fromUri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					showStream = cacheStatus != CacheItem.CacheStatus.STREAMING &&
								 cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
								 cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
								 cacheStatus != CacheItem.CacheStatus.PLAYING &&
								 cacheStatus != CacheItem.CacheStatus.PAUSED;
				} else
					showStream = false;
				
				if ( showStream ) {
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if ( isPlayingThisTrack() && audioService.isPlaying() )
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if ( isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) )
					addMenuItem(aMenu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			// Rewind is offered whenever the bar is past 0, including a position restored from the
			// cache.
			if ( seekBar != null && seekBar.getProgress() > 0 )
				addMenuItem(aMenu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			if ( audioCacheService.hasLocalFile(getCurrentFileUri()) )
				addMenuItem(aMenu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Captures the four toggled items so updateMenuItems and onPrepareOptionsMenu can change them;
	 * with showShareItem the share item is always shown in the action bar with its icon, otherwise
	 * it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, aMenu);
					
		gotoCurrentItem = aMenu.findItem(R.id.goto_current_track);
		downloadItem = aMenu.findItem(R.id.download);
		cancelDownloadItem = aMenu.findItem(R.id.cancel_download);
		deleteItem = aMenu.findItem(R.id.delete);
		
		if (showShareItem) {
            MenuItem mi = aMenu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }

		return super.createOptionsMenu(inflater, aMenu);
	}

	@Override
	public void onDestroy() {

		// The blink timer is stopped so no tick runs against this activity after it is destroyed.
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * A new intent switches to the manager's current playlist when one exists and shows the track
	 * from TRACK_INDEX; a missing index keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if ( intent != null ) {
			setIntent(intent);

			Playlist tempPlaylist = Podcast24713_PlaylistManager.getCurrentPlaylist();
			
			if ( tempPlaylist != null )
				playlist = tempPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if ( trackIndex != -1 )
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		
		switch (item.getItemId()) {
		// The shared text is the title, then an optional bracket of artist, album and date, then
		// the URI. Example: title "Ep 1", artist "A", no album and a date that parses gives "Ep 1
		// (A, " plus the formatted date plus ")" and then the URI.
		case R.id.share: {
			String stringToShare = "";  
		    String mediaTitle = getTitle().toString();
		    
		    if ( playlist != null ) {
		 
			 	AudioItem audioItem = playlist.getItem(trackIndex);
			 	
			 	if ( audioItem != null ) {
				    String trackTitle = audioItem.title;
		
				    String artist = audioItem.artist;
				    String album = audioItem.album;
				    String pubDate = audioItem.date;
		
				    boolean hasArtist = artist != null && artist.length() > 0;
				    boolean hasAlbum = album != null && album.length() > 0;
				    boolean hasDate = pubDate != null && pubDate.length() > 0;
		
				    if ( hasArtist || hasAlbum || hasDate ) {
					    String trackFormat = trackTitle + " (";
		
					    if ( hasArtist ) {
					    	trackFormat += artist;
					    	if ( hasAlbum ) {
					    		trackFormat += ", " + album; 
					    	}
					    	if ( hasDate ) {
					    		Date publicationDate = DateParser.parse(pubDate);
								if ( publicationDate != null )
									trackFormat += ", " + DateUtils.formatDateTime(Podcast24713_Episode.this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					    	}
					    } else if ( hasAlbum ) {
					    	trackFormat += album; 
					    	if ( hasDate ) {
					    		Date publicationDate = DateParser.parse(pubDate);
								if ( publicationDate != null )
									trackFormat += ", " + DateUtils.formatDateTime(Podcast24713_Episode.this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					    	}
					    } else if ( hasDate ) {
				    		Date publicationDate = DateParser.parse(pubDate);
							if ( publicationDate != null )
								trackFormat += DateUtils.formatDateTime(Podcast24713_Episode.this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    	}
					    trackFormat += ")";
					   	trackTitle = trackFormat;
				    }
		
				    // With a playlist but no item at trackIndex, stringToShare stays empty and
				    // that empty text replaces the activity title.
				    stringToShare = trackTitle + " " + audioItem.uri;
			 	}
			 	mediaTitle = stringToShare;
		    }
		 	
		    Intent sendIntent = new Intent(); 
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    // The chosen text is placed inside the listening_to string and sent as plain text to
		    // any app that accepts ACTION_SEND.
		    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, mediaTitle));

		    startActivity(sendIntent);
		    
			break;
		}
		case R.id.goto_current_track:
			if ( playlist != null ) {
				int currentIndex = playlist.getCurrentIndex();

				// -1 means the playlist has no current track, shown as a toast.
				if ( currentIndex != -1 ) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Same steps as the rewind context item.
		case R.id.rewind:
			if ( isPlaylistPlaying() ) {
				audioService.seekTo(0);
				if ( audioCacheService != null && playlist != null ) {
					AudioItem currentItem = playlist.getCurrentItem();
					if ( currentItem != null )
						audioCacheService.setProgress(currentItem.uri, 0);
				}
				if ( getSeekBar() != null && isPlayingThisTrack() ) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		// Same request as the download context item, with autoplay off.
		case R.id.download:
			if ( audioCacheService != null ) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
																		AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;			
		case R.id.cancel_download:
			if ( audioCacheService != null )
				audioCacheService.cancelDownload(getCurrentFileUri());
			break;
		case R.id.delete:
			if ( audioCacheService != null )
				audioCacheService.deleteItem(getCurrentFileUri());
			else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
																			AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;
		case R.id.stop:
			// Stop is sent whenever the player holds this playlist, even when it is on another
			// track.
			if ( isPlaylistPlaying() )
				startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
																AudioService.class));
			break;
		case R.id.preferences:
			// Play mode is read again in onStart, so returning from preferences applies it.
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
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
	 * Recomputes the option items every time the menu is prepared: goto when the player holds this
	 * playlist on another track; download, cancel and delete from the cache state, or all three
	 * hidden when downloads are off, the cache is unbound or there is no playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		if ( gotoCurrentItem != null ) {
			if ( playlist == null || audioService == null ) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean isPlayingSelectedPlaylist = playlist.matches(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible( (isPlayingSelectedPlaylist && playlistIndex != -1 && playlistIndex != trackIndex) );
			}
		}
		
		if ( downloadsEnabled && audioCacheService != null && playlist != null ) {
			String fromUri = getCurrentFileUri();

			AudioItem playlistItem = playlist.getItem(trackIndex); 
			boolean downloadAvailable = playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.hasLocalFile(fromUri);
			if ( downloadItem != null )
				downloadItem.setVisible( downloadAvailable && canDownload(fromUri) );
			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( downloadAvailable && isQueuedOrDownloading(fromUri) );
			if ( deleteItem != null )
				deleteItem.setVisible( playlistItem != null && playlistItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()) );
		} else {
			if ( downloadItem != null ) downloadItem.setVisible(false);
			if ( cancelDownloadItem != null ) cancelDownloadItem.setVisible(false);
			if ( deleteItem != null ) deleteItem.setVisible(false);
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
		
		// Stored after super so the key "Track" is read back by onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist is taken from the manager before a track is shown, the track
	 * comes from trackIndex if set or else the TRACK_INDEX extra, then the play mode is read, both
	 * services are bound, receivers are registered and the seek bar synced.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if ( playlist == null ) {
			playlist = Podcast24713_PlaylistManager.getCurrentPlaylist();
		}

		if ( playlist != null ) {
			if ( this.trackIndex != -1 ) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if ( tempTrackIndex != -1 ) {
						showTrack(tempTrackIndex);
					}
				}
			}
		}
		
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The player is only bound with auto-create here, not started; it is started with a PLAY
		// intent by startAndBind when the user plays.
		if ( !serviceBound && ! playerBindPending ) {
			playerBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(),
															AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if ( !cacheServiceBound && !cacheBindPending ) {
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(),
															AudioCacheService.class);
			// The cache service is started before binding, so downloads it runs are not tied to
			// this binding.
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
							Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if ( cacheServiceBound && audioCacheService != null ) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24713_cache.dat");
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls it,
		// so every start registers exactly once.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
			
		if ( fileDownloaderReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if ( fileDownloaderReceiver != null )
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if ( audioCacheReceiver == null ) {
			// The filter holds DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED and
			// ERROR, so the LOADED and DOWNLOADING branches of the receiver get no broadcasts
			// through it.
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheReceiver != null )
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Runs before any service has connected, when it does nothing; the connection callbacks
		// call it again.
		setupSeekBar();
	}

	/**
	 * Saves the cache while the service reference is still held, then unbinds both services,
	 * unregisters the receivers and forgets the cached views; the pending flags are reset so
	 * onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if ( serviceBound ) {
			unbindService(playerConnection);
			serviceBound = false;
			playerBindPending = false;
			audioService = null;
		}

		if ( cacheServiceBound ) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if ( audioCacheReceiver != null ) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The next lookup finds these views afresh, for example after the layout is rebuilt.
		statusText = null;
		seekBar = null;
	}
}
