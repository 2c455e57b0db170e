/*
 * Displays one podcast episode from the current playlist and lets the user play, pause, seek,
 * rewind, stream, download, cancel, delete or share it. Playback goes through a bound AudioService
 * and file caching through a bound AudioCacheService; both references stay null until their
 * ServiceConnection callbacks run, so almost every method checks them before use. onStart loads
 * the playlist, shows the track, binds both services and registers three local broadcast
 * receivers, and onStop releases all of them. The playlist and trackIndex together decide which
 * file is "current": the menus, the seek bar, the status text and every receiver filter compare
 * against that file.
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

public class Podcast24895_Episode extends AndromoActivity {
	/**
	 * Static, so it is shared by every instance; when false, the download entries are left out of
	 * the context menu and hidden in the options menu. Nothing in this class assigns it.
	 */
	private static boolean downloadEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each flag is set in its ServiceConnection's onServiceConnected and cleared in onStop or
	 * onServiceDisconnected; onStop only unbinds a connection whose flag is true.
	 */
	private boolean serviceBound, cacheBound;
	/**
	 * Set just before bindService and checked in onStart, so a second bind is not issued while the
	 * first connection is still pending; onStop clears each one when it releases the matching
	 * connection.
	 */
	private boolean audioBindPending, cacheBindPending;
    private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getActivityIndex, and showTrack
	 * uses it to build the analytics category name.
	 */
	int analyticsId = -1;
	/**
	 * Playlist index of the episode on screen, or -1 before any track is shown; showTrack sets it,
	 * onSaveInstanceState stores it under "Track", and getCurrentFilename, the menus and every
	 * receiver filter depend on it.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;

	/**
	 * Replaced in onStart from PodcastPreferences; for a remote file that is not cached,
	 * startPlayer streams it under STREAM and otherwise starts a download.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Static, so the ad decision is shared across instances of this activity.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	private TextView currentTimeView, totalTimeView , statusView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Only used to restore the status text 4.5 seconds after a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Overwritten by applyThemeColor, which onCreate calls with -1, before any view is tinted with
	 * it.
	 */
	private int themeColor = -536870913;
	private int backgroundColor;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, so every updater
	 * checks each one for null before changing its visibility.
	 */
	private MenuItem goToTrackItem,downloadItem, cancelDownloadItem, deleteMenuItem;
	private ProgressBar downloadProgress;
	/**
	 * Single instances, so updatePlayPauseButtons can swap which one handles taps on buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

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
		return getString(R.string.Podcast24895_activity_title);
	}
	
	@Override
    protected final boolean shouldShowAds() {
		// The shared gate decides whether ads appear; the string "none" is passed through as
		// given.
		boolean requested = adGate.isAllowed(this, "none");
		return requested;
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	
	@Override
	public final void loadAds() {
		// Adds the content banner after the base ads; onCreate also loads this banner into the
		// same layout.
		super.loadAds();
		// Load the content ads
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/* Context Menu */
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem. Cases that
		// end in break (11 when the track exists, 14 and 15) fall through to the "Play" analytics
		// event at the end; every other case returns before it.
		Intent intent;
		
		switch (item.getItemId()) {
		case 11: // Download and Play
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
			        // A fresh request code keeps this PendingIntent from being matched with an
			        // earlier one built from an equal intent, so each autoplay request carries its
			        // own playlist and track extras.
			        final int REQUEST_CODE = RequestCodes.next();        
			        final PendingIntent pendingAutoplayIntent = Podcast24895.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, REQUEST_CODE);
					// With the cache service bound the call is made directly; otherwise the same
					// request is sent as a DOWNLOAD intent whose extras carry the URI, the
					// autoplay flag and the autoplay PendingIntent.
					if(cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentFilename(), false, true, pendingAutoplayIntent);
					}
					else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
						startService(intent);
					}
					// Leaves the switch so the play event is logged; without a playlist or item,
					// the return below skips the log.
					break;
				}
			}
			return true;

		case 12: // Download
			if(cacheService != null) {
				cacheService.startDownload(getCurrentFilename(), false);
			}
			else {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // Cancel Download
			// Cancelling needs the bound service; there is no intent fallback, so the tap does
			// nothing while it is unbound.
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFilename());
			}
			return true;

		case 14: // Stream
			// Streams regardless of the play-mode preference, unlike Play, which uses playerType.
			startPlayer(PlayMode.STREAM);
			break;

		case 15: // Play
			startPlayer(playerType);
			break;

		case 16: // Pause
			// Pauses only when the service holds this playlist and is positioned on the track
			// shown here.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		case 17: // Stop
			// Stop is sent whenever the service holds this playlist, even if it is on a different
			// track than the one shown.
			if (isPlaylistActive()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18: // Rewind
			if (isPlaylistActive()) {
				// isPlaylistActive guarantees audioService is non-null here. The service seeks its
				// own current track to 0 and that item's stored progress is reset, but the seek
				// bar on screen is reset only when the shown track is the one playing.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19: // Delete
			if(cacheService != null) {
				cacheService.deleteItem(getCurrentFilename());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
				startService(intent);	
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only through the break statements of Download and Play, Stream and Play.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24895");

		return true;
	}	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Load the activity title
        setActivityTitle(R.string.Podcast24895_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null){
        	// setInflatedId(-1) lets the inflated episode_controls root keep the id from its own
        	// layout instead of taking a new one.
        	controlsStub.setLayoutResource(R.layout.episode_controls);
        	controlsStub.setInflatedId(-1);
        	View controlsView = controlsStub.inflate();
        	if(controlsView == null){
        		controlsStub.setVisibility(View.GONE);
        	}
        }

        // Each button and the buttons area is registered for the context menu, so a long press on
        // any of them opens the menu built in onCreateContextMenu.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
		if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
		if(buttonsView != null){
			registerForContextMenu(buttonsView);
		}

        if(analyticsId == -1) analyticsId = AppUtils.getActivityIndex(this,"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24895");

        // Restore saved settings
        if(savedInstanceState != null) {
        	// Restore track
			trackIndex = savedInstanceState.getInt("Track");        	
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
        
        // Restore from intent
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int thisTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// Retrieve the playlist and track index and show the track
				playlist = Podcast24895_PlaylistManager.getCurrentPlaylist();
				showTrack(thisTrackIndex);
			}
		}
		
		// Load the content ads
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));		

       	// Stream player volume in music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Force theme
		applyThemeColor(-1);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	// The menu is rebuilt from the current state on each long press, so the choices match the
    	// file's cache status and the playback state at that moment.
    	if(menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache service or a playlist only the header is shown, so the menu is
		// empty.
		if(cacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			// This branch covers a remote file with no local copy; local or already cached files
			// go to the branches below.
			if(currentItem != null && currentItem.isRemote() && !cacheService.hasLocalFile(getCurrentFilename())) {
				// Download entries appear only while the file's status is none of QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				if(downloadEnabled && isDownloadable(getCurrentFilename())) {
			    	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);		
			    	addMenuItem(menu, 12, R.string.audio_context_menu_download);						
				}

				if(isQueuedOrDownloading(getCurrentFilename())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is only offered while nothing is streamed, downloaded, played or paused
				boolean streamAvailable = false;
				String filename = getCurrentFilename();
				if(cacheService != null) {
					CacheStatus status = cacheService.getStatus(filename);
					// Example: a status of NONE or QUEUED offers Stream, while STREAMING or PAUSED
					// hides it.
					streamAvailable = status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
				}
				if(streamAvailable) {
			    	addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack is true only with a non-null audioService, so the && keeps
				// the isPlaying call from running on null.
				if(isPlayingCurrentTrack() && audioService.isPlaying()) {
					// The following menu items are only visible when playing
			    	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					// The following menu items are only visible when playing or paused
			    	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if(audioService == null){
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// The following menu items are only visible when not playing
			    	addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// The following menu items are only visible when not playing
			    	addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if(isPlayingCurrentTrack() && audioService.isPlaying()) {
					// The following menu items are only visible when playing
			    	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					// The following menu items are only visible when playing or paused
			    	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}	
			
			// Rewind is offered once the seek bar has moved past the start, whichever branch ran
			// above.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}			
			// cacheService is non-null here because of the enclosing check; Delete appears when a
			// local cached copy exists.
			if(cacheService.hasLocalFile(getCurrentFilename())) {
		    	addMenuItem(menu, 19, R.string.audio_context_menu_delete);	    	
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if(shareItem != null) {	
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		    
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer that stopProgressUpdates starts, so its runnable no longer toggles
		// the time view after the activity is gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Runs when an existing instance is reused; the playlist is replaced only if the manager
		// has one, and the shown track changes only when the intent carries an index other than
		// -1.
		if(intent != null) {
			setIntent(intent);
			// Retrieve the playlist and track index and show the track
			Playlist playListCopy = Podcast24895_PlaylistManager.getCurrentPlaylist();
			if(playListCopy != null) {
				playlist = playListCopy;
			}
			int thisTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(thisTrackIndex != -1){
				showTrack(thisTrackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Like the context menu, cancel works only with the bound cache service.
		case R.id.cancel_download:
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentFilename());
			}
			return true;
			
		case R.id.delete:
			if(cacheService != null) {
				cacheService.deleteItem(getCurrentFilename());
			}
			else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
				startService(intent);
			}
			return true;
			
		case R.id.download:
			if(cacheService != null) {
				cacheService.startDownload(getCurrentFilename(), false);
			}
			else {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilename());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);				
			}
			return true;

		// Jumps to the track the playlist marks as current. Example: no playlist shows
		// error_no_playlist; a playlist whose current index is -1 shows no_current_track.
		case R.id.goto_current_track:
			int errorResourceId = R.string.error_no_playlist;
			if(playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if(currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				}
				errorResourceId = R.string.no_current_track;
			}
			Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
			return true;

		case R.id.preferences:
			// Display the preferences page
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			return true;

		// Command to rewind
		case R.id.rewind:
			// Same steps as the context menu Rewind: the service track restarts, its stored
			// progress is reset, and the seek bar resets only when the shown track is the one
			// playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
			
		case R.id.share:
			// Assemble the message text
			String shareText = getTitle().toString();
			if(playlist != null) {
				String itemText = "";
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null) {
					String text = currentItem.title;
					// Add the detail
					String artistName = currentItem.artist;
					String albumName = currentItem.album;
					String date = currentItem.date;
					boolean hasArtistName = (artistName != null && artistName.length() > 0);
					boolean hasAlbumName = (albumName != null && albumName.length() > 0);
					boolean hasDate = (date != null && date.length() > 0);
					// The parenthesised detail is added only if at least one of artist, album or
					// date is non-empty. Example: title "Ep", artist "A", no album, parsable date
					// D gives "Ep (A, D) " followed by the URI.
					if(hasArtistName || hasAlbumName || hasDate) {
						
						text += " (";
						// Concatenate the names
						if(hasArtistName) {
							text += artistName;
							if(hasAlbumName) {
								text += ", " + albumName;
							}
							if(hasDate) {
								// An unparsable date is dropped from the text instead of being
								// shown raw.
								Date dateValue = DateParser.parse(date);
								if(dateValue != null) {
									// Concatenate date
									text += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if(hasAlbumName) {
							text += albumName;
							if(hasDate) {
								Date dateValue = DateParser.parse(date);
								if(dateValue != null) {
									// Concatenate date
									text += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if(hasDate) {
							// With only a date there is nothing before it, so no leading comma is
							// added.
							Date dateValue = DateParser.parse(date);
							if(dateValue != null) {
								text += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						text += ")";
					}
					// Add the filename
					itemText = text + " " + currentItem.uri;
				}
				shareText = itemText;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The assembled text is wrapped by the listening_to format string before being sent.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			return true;

		case R.id.stop:
			// Sends the STOP intent only when the service holds this playlist.
			if (isPlaylistActive()) {
				// Stop the player
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current is shown when the service holds this playlist and its current index is set
		// and differs from the shown track. Example: shown track 2, current 5 gives visible;
		// current 2 or -1 gives hidden.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean showGoToCurrent = true;
				if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
					showGoToCurrent = false;
				}
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex == -1 || currentTrackIndex == trackIndex){
					showGoToCurrent = false;
				}
				goToTrackItem.setVisible(showGoToCurrent);
			} else {
				goToTrackItem.setVisible(false);
			}
		}


    	// Do we need to update menu items?
        if(downloadEnabled && cacheService != null && playlist != null) { 
        	String currentFile = getCurrentFilename();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean hasRemoteFile = (currentItem != null && currentItem.isRemote());
			boolean hasLocalCacheFile = cacheService.hasLocalFile(currentFile);
			boolean needsDownloadOrCancel = hasRemoteFile && !hasLocalCacheFile;
	    	if(downloadItem != null) {
	    		boolean isVisible = needsDownloadOrCancel && isDownloadable(currentFile);
	    		downloadItem.setVisible(isVisible);
	    	}
	    	if(cancelDownloadItem != null) {
	    		// Here Cancel is also shown while the file is QUEUED, whereas updateMenuItems uses
	    		// isDownloading and shows it only while DOWNLOADING.
	    		boolean isVisible = needsDownloadOrCancel && isQueuedOrDownloading(currentFile);
	    		cancelDownloadItem.setVisible(isVisible);
	    	}
	    	if(deleteMenuItem != null) {
				boolean isVisible = hasRemoteFile && cacheService.hasLocalFile(getCurrentFilename());
	    		deleteMenuItem.setVisible(isVisible);
	    	}
		}else{
	    	if(downloadItem != null) {
	    		downloadItem.setVisible(false);
	    	}
        	if(cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(false);
	    	}
        	if(deleteMenuItem != null) {
        		deleteMenuItem.setVisible(false);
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
		// Save track
		outState.putInt("Track", trackIndex);	
	}

	@Override
	public void onStart() {
		// Loads the playlist and track, reads the play mode, binds both services, registers the
		// receivers and refreshes the playback controls; onStop undoes the binding and
		// registration.
		super.onStart();
		
		// The playlist survives stop and start in the field, so the manager is only asked when
		// none is held.
		if(playlist == null) {
			playlist = Podcast24895_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			// A previously shown track takes priority over the TRACK_INDEX in the launching
			// intent.
			if(trackIndex != -1) {
				// Show the current track (if there is one)
				showTrack(trackIndex);
			} else {
				// Display the first track we are requested to play
				Intent intent = getIntent();
				if(intent != null) {
					int thisTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(thisTrackIndex != -1){
						showTrack(thisTrackIndex);
					}
				}
			}
		}
		
		// Get the player type
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind the services
		if(!serviceBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if(!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else if(cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24895_cache.dat");
		}

		// Create and register receivers
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioReceiver, filter);				
			}
		}
		if(downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null) {
	    		localBroadcastManager.registerReceiver(downloadReceiver, filter);				
			}
		}
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);				
			}
		}
		
		// Returns without changes while audioService is still null; audioConnection calls it again
		// once the service is connected.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before the cache service reference is cleared a few lines below.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these view references makes setStatusText and getSeekBar look them up again
		// after the next start.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Prefers the cache status of the file and falls back only when the cache reports NONE or is
	 * unbound. Example: playback state Playing with cache status DOWNLOADED shows DOWNLOADED; with
	 * NONE it shows the PLAYING fallback.
	 */
	private CacheStatus resolveStatus(String filename, CacheStatus fallback) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(filename) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallback;
	}

	/**
	 * Add menu item to context menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		// Adding an id only when it is absent keeps an entry from appearing twice in one menu.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}
	
	/**
	 * With -1 the colour comes from the toolbar theme's text colour, and if that theme attribute
	 * resolves to 0 the previous themeColor is kept; any other value is used as given. The play
	 * and pause icons are tinted with SRC_IN and the time, status, track and date texts are
	 * recoloured.
	 */
	private void applyThemeColor(int requestedColor) {
		if (requestedColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(Podcast24895_Episode.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context color = ThemeUtils.getThemedContext(Podcast24895_Episode.this, themeId);
				themeColor = ThemeUtils.getTextColor(color);
			}
		} else {
			themeColor = requestedColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView v = (TextView) findViewById(R.id.time_current);
		if(v != null) {
			v.setTextColor(themeColor);
		}
		v = (TextView) findViewById(R.id.status_text);
		if(v != null) {
			v.setTextColor(themeColor);
		}
		v = (TextView) findViewById(R.id.time_total);
		if(v != null) {
			v.setTextColor(themeColor);
		}
		v = (TextView) findViewById(R.id.track_text);
		if(v != null) {
			v.setTextColor(themeColor);
		}
		v = (TextView) findViewById(R.id.date_text);
		if(v != null) {
			v.setTextColor(themeColor);
		}
	}

    @Override
    protected final void applyThemeColors(int position, int colorPrimary) {
    	// The first argument, when not -1, becomes the background of the controls and the header;
    	// the second is passed on to applyThemeColor in every case.
    	if (position != -1) {
    		backgroundColor = position;
    		LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
    		if(audioControls != null) {
    			audioControls.setBackgroundColor(backgroundColor);
    		}
    		LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
    		if(episodeHeader != null) {
    			episodeHeader.setBackgroundColor(backgroundColor);    			
    		}
    	}
        applyThemeColor(colorPrimary);
    }   

    /**
     * Starts playback in the preferred play mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View clickedView) {
			startPlayer(playerType);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24895");		    
		}			
	}
	
	/**
	 * pausePlayback ignores the tap unless the service is on this playlist and track.
	 */
	final class PauseClickListener implements View.OnClickListener{
		@Override
		public final void onClick(View clickedView) {
			pausePlayback();
		}
	}

	/**
	 * The same intent both starts and, if not yet bound, binds the service, so the connection
	 * callback refreshes the UI; when already bound the refresh happens at once.
	 */
	private void startAudioService(Intent intent) {
        startService(intent);
        if(!serviceBound){
        	audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }else{
    		refreshPlaybackUi();
        }
	}

	/**
	 * Requires a valid trackIndex. The service is first given this playlist with autoplay on, then
	 * the item decides the path: assets and local files play directly; remote non-live items play
	 * the cached copy, stream, or start a download depending on the cache and playerType. A live
	 * stream matches neither branch, so this method starts nothing for it.
	 */
	private void startPlayer(PlayMode playerType) {
		// Set the playlist on the audio service (and start playing)
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
	
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if(currentItem != null){
				if(currentItem.isAsset() || currentItem.isLocalFile()) {
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes the start offset and is stored as the file's
					// progress, so playback resumes where the bar stands.
					int seekTo = getSeekPosition();
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
					if(cacheService != null) cacheService.setProgress(currentItem.uri, seekTo);
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if(!currentItem.isLiveStream() && currentItem.isRemote()) {
					if(cacheService != null) {
						// Is the item already downloaded?
						if(cacheService.hasLocalFile(currentItem.uri)) {
							// Yes, the file is cached, play locally    
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
	    					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	    					int seekTo = getSeekPosition();
	        				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
	    					cacheService.setProgress(currentItem.uri, seekTo);

    						CacheStatus status = CacheStatus.PLAYING;
    						if(audioService != null) {
    							// If the service is already streaming this same file, the label
    							// stays STREAMING even though a cached copy exists.
    							if(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
    								// Stream mode playing
    								status = CacheStatus.STREAMING;
    							}
    						}
    						setStatusText(status);

    						startAudioService(intent);
						}
						else {
							if(playerType == PlayMode.STREAM) {
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		    					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		    					int seekTo = getSeekPosition();
		        				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
		    					cacheService.setProgress(currentItem.uri, seekTo);
								CacheStatus status = CacheStatus.STREAMING;
								if(audioService != null) {
									// The reverse case: if the service is already playing this
									// file from local storage, the label stays PLAYING.
									if(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
										// Download mode playing
										status = CacheStatus.PLAYING;
									}
								}
								setStatusText(status);							

	    						startAudioService(intent);
							} else {
								// The download is only started when the file is not already
								// queued, downloading, downloaded or playing.
								if(isDownloadable(currentItem.uri)) {
									// Download file to local storage
									String fromUri = currentItem.uri;
									if(fromUri != null && fromUri.length() > 0) {
										// Check that external storage is writable
										if(StorageUtils.isExternalStorageAvailable()) {
											// The seek bar position is stored as the file's
											// progress before the download starts.
											cacheService.setProgress(currentItem.uri, getSeekPosition());
											// A false return from startDownload is reported with a
											// toast; nothing else is changed.
											if(!cacheService.startDownload(fromUri, true)){
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
		
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						// Remote files need the cache service to decide between cached, streamed
						// and downloaded playback, so nothing plays while it is unbound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}		
	}

	/**
	 * Shows exactly one of the play and pause buttons and points buttonsView at the matching
	 * listener. Example: isPlaying true hides Play, shows Pause, and a tap on the buttons area
	 * pauses.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
	        buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * False while the cache service is unbound; true for QUEUED or DOWNLOADING only.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
		if(cacheService == null) return false;
		CacheStatus status = cacheService.getStatus(currentFile);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

    /**
     * False while the cache service is unbound. Example: NONE or PAUSED returns true, DOWNLOADED
     * or PLAYING returns false.
     */
    private boolean isDownloadable(String currentFile) {
		if(cacheService == null) return false;
		// Is the item already downloaded?
		CacheStatus status = cacheService.getStatus(currentFile);
		if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) return false;
		
		// Default
		return true;
	}
	
	/**
	 * An index with no item leaves everything unchanged, including trackIndex. Otherwise the
	 * texts, date, status, progress, duration, menus and controls are updated for the new track
	 * and an analytics event is logged.
	 */
	private void showTrack(int index) {
		if(playlist != null) {
			AudioItem trackItem = playlist.getItem(index);
			if(trackItem != null) {
				trackIndex = index;
				String title = trackItem.title;
				String description = trackItem.description;
				String date = (trackItem.date != null && trackItem.date.length() > 0) ? trackItem.date : "";
				
				// A parsable date is shown as a relative span with abbreviated units; a date that
				// fails to parse is shown as the raw string.
				if(date != null && date.length() > 0) {
					Date dateValue = DateParser.parse(date);
					Date nowDate = new Date();
					if(dateValue != null) {
						// Relative time span between the date and now
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDate.toString();
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(title);
				}
				TextView trackOfView = (TextView) findViewById(R.id.track_text);
				// trackIndex was just set from a valid item, so this yields the 1-based position.
				// Example: index 0 of a 10-item playlist is formatted with 1 and 10.
				String track = (trackIndex != -1 && playlist != null) ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : "";
				if(track != null && track.length() > 0) {
					if(trackOfView != null) {
						trackOfView.setText(track);
						trackOfView.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackOfView != null) {
						trackOfView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if(dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if(descriptionView != null) descriptionView.setText(description != null ? description : getString(R.string.no_description));
			    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			    View artistLine = findViewById(R.id.artist_line);
			    TextView artistView = (TextView) findViewById(R.id.artist_text);
			    boolean hasArtist = "".length() > 0;
        		if(hasArtist) {
        			if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                	if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                	if(artistView != null) {
            			artistView.setText("");            			
        				artistView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                	if(artistLine != null) artistLine.setVisibility(View.GONE);
                	if(artistView != null) artistView.setVisibility(View.GONE);
        		}	
				updateStatus(trackItem.uri);
				// The download bar stays visible only while this track is DOWNLOADING.
				if(getCacheStatus(trackItem.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();
				// duration is in seconds and the seek bar uses milliseconds. Example: 90 gives a
				// max of 90000; a duration of 0 leaves the total time and max unchanged.
				if (trackItem.duration > 0){
					// Update the duration
					setTotalTime(TimeFormatter.formatSeconds(trackItem.duration));	
					// Update the seekbar max 
					if(getSeekBar() != null){
						seekBar.setMax(trackItem.duration * 1000);
					}
				}
				updateProgress(trackItem.uri);
				updateGoToTrackItem();
				updateMenuItems();
				updateControls();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}		
	}
	
	private boolean isDownloading(String currentFile) {
		if(cacheService == null) return false;
		CacheStatus status = cacheService.getStatus(currentFile);
		return status == CacheStatus.DOWNLOADING ;
	}

	/**
	 * A null or empty name never matches, so when getCurrentFilename returns "" no broadcast is
	 * taken as being about this track.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0) && filename.equals(getCurrentFilename());
	}
	
	/**
	 * Returns "" when there is no playlist or trackIndex has no item; the receivers rely on that
	 * to ignore broadcasts.
	 */
	private String getCurrentFilename() {
		String filename = "";
		if(playlist != null){
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null){
				filename = item.uri;
			}
		}
		return filename;
	}
	
    /**
     * NONE while the cache service is unbound, the same value resolveStatus treats as "no cache
     * information".
     */
    private CacheStatus getCacheStatus(String currentFile) {
		if(cacheService != null) {
			return cacheService.getStatus(currentFile);
		}
		return CacheStatus.NONE;
	}

	private void setStatusText(CacheStatus cacheStatus) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if(statusView != null) {
			// STOPPED and READY leave the status line blank; every other status shows its label.
			if(cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				// Set text to empty string
				statusView.setText("");
			} else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	private void updateStatus(String currentFile) {
		if(cacheService != null) {
            CacheStatus status = cacheService.getStatus(currentFile);
            setStatusText(status);
		}		
	}

	private void updateProgress(String currentFile) {
		// While the cache service is unbound the seek bar is left as it is.
		if(cacheService != null) {
			int seekTo = cacheService.getProgress(currentFile);
			// Only a positive stored progress is applied. A stored progress of 0 resets the bar
			// and time to the start.
			if(seekTo > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekTo);
				setCurrentTime(TimeFormatter.format(seekTo));	
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * The progress bar is looked up lazily because it may not have been looked up yet.
	 */
	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Starts the blink timer, so the current time flashes; it is used when playback is paused.
     */
    private void stopProgressUpdates() {
        if(blinkTimer != null) blinkTimer.start();
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null){
        	return seekBar.getProgress();
        }
        return 0;
    }

	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
    		this.totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
    		this.currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	// Ensure GUI components are initialized and load seekbar references
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Compares the playlist's own current index with the shown track and does not look at the
	 * service.
	 */
	private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Also true when the service is paused or stopped on this track; callers check isPlaying or
	 * isPaused themselves when that matters.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private void pausePlayback() {
		// Marks the file PAUSED in the cache before the PAUSE intent, so the cache status reflects
		// the pause without waiting for the service.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			// Set the current status to paused
			if(cacheService != null) {
				cacheService.setStatus(getCurrentFilename(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Also sets the time label to 0:00 even when the seek bar cannot be found.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Re-looks up the seek bar each time and needs the audio service. For the prepared current
	 * track the service supplies max, position and total time; otherwise the stored cache progress
	 * is shown. A new listener replaces the previous one on each call.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				// Update the seekbar and the current time
				int seekPosition = audioService.getPosition();
				if(seekPosition > 0){
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}else{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int maxPosition = audioService.getDuration();
				String totalTime = maxPosition > 0 ? TimeFormatter.format(maxPosition) : "0:00";
				setTotalTime(totalTime);

				// Update the progress
				if (audioService.isPlaying()) {
					// Starts the once-per-second progressUpdater loop, which reposts itself while
					// the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Without the cache service or an item only the bar is reset, and the time label
				// keeps its text.
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentItem != null) {
					int seekTo = cacheService.getProgress(currentItem.uri);
					if (seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.format(seekTo));
					}else{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}else{
					seekBar.setProgress(0);
				}
			}

			// Add a seek bar listener to set the next playback position
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
					// Is the progress update a result of a user's scrubbing?
					if (fromUser && audioService != null) {
						// Update the playback position in the player
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
							// The service seeks only when it is on this track; otherwise the drag
							// just changes the stored resume position that startPlayer uses next.
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
						// Update the progress
						if(cacheService != null) {
							cacheService.setProgress(getCurrentFilename(), progress);
						}
					}
				}
				@Override
                public final void onStartTrackingTouch(SeekBar seek) {
					// Not implemented
				}

				@Override
                public final void onStopTrackingTouch(SeekBar seek){
					// Not implemented 
				}
			});
        	// Pause shows only when the service is playing this track; another track playing still
        	// shows Play here.
        	updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			// Shown when the service holds this playlist and the playlist's current index differs
			// from the shown track; the menu is invalidated only when visibility actually changes.
			boolean showGoToCurrent = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
			// Only update the menu if necessary (our menu state has changed)
			if (isVisible != showGoToCurrent) {
				goToTrackItem.setVisible(showGoToCurrent);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same rules as onPrepareOptionsMenu, but it invalidates the options menu only when a
	 * visibility changed, which matters because download progress broadcasts call it repeatedly.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;
		if(cacheService != null && playlist != null) {
			// Add the download and cancel options if necessary		
			String currentFile = getCurrentFilename();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean hasRemoteFile = (currentItem != null && currentItem.isRemote());
			boolean hasLocalCacheFile = cacheService.hasLocalFile(currentFile);
			boolean needsDownloadOrCancel = hasRemoteFile && !hasLocalCacheFile;
			if(downloadItem != null) {
				boolean isVisible = needsDownloadOrCancel && isDownloadable(currentFile);
				if(downloadItem.isVisible() != isVisible) {
					downloadItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}					
			if(cancelDownloadItem != null) {
				// Here Cancel follows isDownloading, so a QUEUED file shows no Cancel item until
				// its download begins.
				boolean isVisible = needsDownloadOrCancel && isDownloading(currentFile);
				if(cancelDownloadItem.isVisible() != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}
			if(deleteMenuItem != null) {
				boolean isVisible = hasRemoteFile && cacheService.hasLocalFile(getCurrentFilename());
				if(deleteMenuItem.isVisible() != isVisible) {
					deleteMenuItem.setVisible(isVisible);
					invalidateOptionsMenu = true;
				}
			}			
		} else {
			if(downloadItem != null) {
				if(downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if(cancelDownloadItem != null) {
				if(cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if(deleteMenuItem != null) {
				if(deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}			
		} 
		if(invalidateOptionsMenu) supportInvalidateOptionsMenu();
	}

	/**
	 * Applies the service's current playback state to the buttons, seek bar, blink timer and
	 * status line, using the same steps as the STATE_CHANGED broadcast handling.
	 */
	private void updateControls() {
		// Update the controls from the audio service state
		if(audioService != null) {					
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState playbackState = audioService.getState();
			if(playbackState == PlaybackState.Playing) {
				refreshPlaybackUi();
				startProgressUpdates();
				// Playing shows the cache status when it has one, so a downloaded or streaming
				// file keeps its own label.
				setStatusText(resolveStatus(getCurrentFilename(), CacheStatus.PLAYING));
			} else if(playbackState == PlaybackState.Paused) {
				stopProgressUpdates();
				setStatusText(CacheStatus.PAUSED);
			} else if(playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				startProgressUpdates();
				setStatusText(resolveStatus(getCurrentFilename(), CacheStatus.STOPPED));
			} else if(playbackState== PlaybackState.Preparing) {
				startProgressUpdates();
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null) {
						if(currentItem.isRemote()) {
							// A cached copy plays locally, so the buffering message is only set
							// for remote files without one.
							if(cacheService != null && cacheService.hasLocalFile(currentItem.uri)) {
								// Let it do its thing...
							} else {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs once per second while the service plays. When paused it updates once and stops
	 * reposting; the seek bar moves only when the service is on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Update (keep updating)
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (isPlayingCurrentTrack) {
					// Update the seekbar and set the current time		
					int seekTo = audioService.getPosition();
					if(seekTo > 0) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.format(seekTo));
					}else{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
		}
	};

	// Toggles the current time view to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible;

	/**
	 * Stops the blink timer and makes the time visible, but only once currentTimeView has been
	 * looked up.
	 */
	private void startProgressUpdates() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets arbitrary text, unlike setStatusText, which maps a CacheStatus to its label.
	 */
	private void setStatusMessage(String message) {
     	if(statusView == null) {
     		statusView = (TextView) findViewById(R.id.status_text);
     	}
     	if(statusView != null) {
     		statusView.setText(message);
     	}	
     }

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if it yields null, serviceBound stays
			// false and nothing else happens.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if(audioService == null) return;
			serviceBound = true;
			refreshPlaybackUi();

			if (playlist != null) {
				Playlist localPlaylist = audioService.getPlaylist(); // Get the new copy
				if (localPlaylist != null && localPlaylist.size() != 0) {
					// Check if we're playing the same (or similar) playlist
					if (playlist.isSamePlaylist(localPlaylist)) {
						playlist = localPlaylist;
					} else {
						// A different playlist that the service is preparing, playing or paused on
						// is left alone; otherwise, and when the service has none, this activity's
						// playlist replaces it.
						if (localPlaylist.playbackState == PlaybackState.Preparing || localPlaylist.playbackState == PlaybackState.Playing || localPlaylist.playbackState == PlaybackState.Paused) {
							// Service playlist is different to that requested, but is doing something - don't interfere
						} else {
							// We have a different playlist that hasn't been played yet, or has been stopped
							// Take ours and ignore theirs
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// The service has no playlist, set it to use ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Update menu items
				supportInvalidateOptionsMenu();

				// check if track currently paused on audioService
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopProgressUpdates();
					}
				}
			} else {
				// Get the playlist from the audio service
				Playlist localPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist when its
				// owner matches this class name or is contained in it, and shows that playlist's
				// current track.
				if (localPlaylist != null && localPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast24895_Episode.this.getClass().getName();
					// Check local playlist playing this activity
					if (activityClassName.equals(localPlaylist.activityClassName) || activityClassName.contains(localPlaylist.ownerName)) {
						// This is the playlist, show the current track
						playlist = localPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and reference are cleared; onStop then skips unbinding this
			// connection.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the shared and podcast-specific caches are selected and merged
			// before any status or progress is read for the shown track.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Update the progress
			if(cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24895_cache.dat");
				if(playlist != null){
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null){
						// Update the cache controls
						updateStatus(item.uri);	
						// Get progress from service if it is running else get progress from cache
						boolean isPlayingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;						
						// When the service is on this track, refreshPlaybackUi owns the seek bar,
						// so the stored progress is not applied here.
						if (!isPlayingCurrentTrack) {
							updateProgress(item.uri);
						}							
					}
					updateMenuItems();
				}
			}
		}

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
    // Receiver 
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
    			int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
    			AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
    			// The state applies only with player type 2 and when the broadcast item is the
    			// playlist's current item at the shown index; any other state broadcast resets the
    			// controls to the stopped look.
    			if(playerType == 2 
                        && playlist != null 
                        && currentItem != null 
                        && playlist.getCurrentIndex() == trackIndex && 
                        currentItem.isSameAs(playlist.getCurrentItem())) {
    				// valueOf needs the STATE extra to name a PlaybackState constant exactly.
    				PlaybackState playbackState = PlaybackState.valueOf(stateExtra);
    				boolean isPlaying = (playbackState == PlaybackState.Playing);
                    updatePlayPauseButtons(isPlaying);
 
        			if(playbackState == PlaybackState.Playing) {
        				refreshPlaybackUi();
        				startProgressUpdates();
        				setStatusText(resolveStatus(getCurrentFilename(), CacheStatus.PLAYING));
        			} else if(playbackState == PlaybackState.Paused) {
        				stopProgressUpdates();
        				setStatusText(CacheStatus.PAUSED);
        			} else if(playbackState == PlaybackState.Stopped) {
        				resetSeekBar();
        				startProgressUpdates();
        				setStatusText(resolveStatus(getCurrentFilename(), CacheStatus.STOPPED));
        			} else if(playbackState == PlaybackState.Preparing) {
        				startProgressUpdates();
        				if(playlist != null) {
        					AudioItem item = playlist.getItem(trackIndex);
        					if(item != null) {
        						if(item.isRemote()) {
        							if(cacheService != null && cacheService.hasLocalFile(item.uri)) {
        								// Let it do its thing...
        							} else {
        								setStatusMessage(getString(R.string.buffering));
        							}
        						}
        					}
        				}
        			}
         			
         			if(PlaybackState.valueOf(stateExtra) == PlaybackState.Playing) {
         				// Ensure the menu is up to date when playing each track
         				updateGoToTrackItem();
         			}
    			} else {
    				resetSeekBar();
    				updatePlayPauseButtons(false);
    				startProgressUpdates();
    			
    			}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
    			// The position is applied to the seek bar and saved as progress only when the
    			// broadcast names the shown file.
    			String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
    			if(isCurrentFile(file)) {
    		       	int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
    		       	if(getSeekBar() != null) {
    		       		seekBar.setProgress(seekPosition);
    		       		setCurrentTime(TimeFormatter.format(seekPosition));
    		       	}
    		       	if(cacheService != null) {
			       		// Save the current progress
			       		cacheService.setProgress(file, seekPosition);
			       	}
    			}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Ignore
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
    			int currentTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
    			// When the service moves to another track of this playlist, the screen follows it.
    			if(isPlaylistActive() && currentTrackIndex != trackIndex) {
    				// Show the current track
    				showTrack(currentTrackIndex);
    			}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
       			if(audioService != null) {
       				// Without a bound audio service the error is not shown.
       				setStatusText(CacheStatus.ERROR);
       			}
    		}
    		
	    }
	}
    
    // Receiver 
	public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
    				long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
    				// With a known total both the text and the bar are updated, and the bar hides
    				// once progress reaches max. Example: 5 of 10 units keeps it visible, 10 of 10
    				// hides it; with no total only the byte count is shown.
    				if(totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
    					if(downloadProgress == null) {
    						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    					}
    					if(downloadProgress != null) {
    						int progress = TimeFormatter.toProgressUnits(progressBytes);
    						int max = TimeFormatter.toProgressUnits(totalBytes);
    						downloadProgress.setMax(max);
    						downloadProgress.setProgress(progress);
    						if(progress < max) {
    							downloadProgress.setVisibility(View.VISIBLE);
    						} else {
        						downloadProgress.setVisibility(View.GONE);
    						}
    					}
    				} else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
    				}
    				updateMenuItems();
    	       	}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				setStatusText(CacheStatus.CANCELLED);
    				hideDownloadProgress();
    				updateMenuItems();
    	       	}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    				// A non-empty error message from the broadcast is shown in full; otherwise the
    				// generic ERROR label is used.
    				if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				} else {
    					setStatusText(CacheStatus.ERROR);
    				}
    				hideDownloadProgress();
    				updateMenuItems();
    	       	}
    		}
	    }
	}

    /**
     * Updates the status, menus and stored progress from cache service broadcasts about the shown
     * file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
    	       	if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24895_cache.dat"))) {
    				updateMenuItems();
    	       	}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				updateMenuItems();
    	       	}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    	       		// Update the ui components
    				hideDownloadProgress();
    				updateMenuItems();
    				setStatusText(CacheStatus.DOWNLOADED);
    				// Save the current player position with the downloaded status
    				if(cacheService != null && playlist != null) {
    					// -1 means the audio service is not on this track. Then only the DOWNLOADED status
    					// is stored, and the saved position is kept.
    					int seekTo = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
        				// When the service is on this track, its position is saved along with the
        				// status, so local playback can resume from it.
        				if(seekTo != -1) {
        					cacheService.setProgressWithStatus(fromUri, seekTo, CacheStatus.DOWNLOADED);
        				} else {
        					cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
        				}	
    				}
    	       	}  	
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				// The deleted message stays for 4500 ms, then the status is taken from the
    				// audio service when it plays or is paused, otherwise from the cache.
    				setStatusMessage(context.getString(R.string.status_deleted));
    				// Keep deleted message for 4.5 seconds
    				if(handler != null) {
	    	    		handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	// Restore the UI component status
				            	if(audioService != null) {
				            		if(audioService.isPlaying()) {
				            			setStatusText(CacheStatus.PLAYING);            			
				            		} else if(audioService.isPaused()) {
				            			setStatusText(CacheStatus.PAUSED);     
				            		} else {
				            			if(cacheService != null) {
					            			CacheStatus status = cacheService.getStatus(getCurrentFilename());
						            		setStatusText(status);   
				            			}
				            		}
				            	} else {
					            	if(cacheService != null) {
					            		CacheStatus status = cacheService.getStatus(getCurrentFilename());
					            		setStatusText(status);  
					            	}
				            	}
								updateMenuItems();
				            }
				        }, 4500L);
    	    		}
       				Toast.makeText(Podcast24895_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    	       	}  	
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				setStatusText(CacheStatus.CANCELLED);
    				updateMenuItems();
    	       	}
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	       	if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
    				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    				if(errorMessage != null && errorMessage.length() > 0) {
    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				} else {
    					setStatusText(CacheStatus.ERROR);
    				}
    				updateMenuItems(); 
    	       	}  	
    		} else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
    	       	if(file != null && file.length() > 0 && file.equals(getCurrentFilename())) {
    	       		String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
    	       		if(status != null) {
    	       			// valueOf needs the STATUS extra to name a CacheStatus constant exactly.
    	       			CacheStatus currentStatus = CacheStatus.valueOf(status);
    	       			setStatusText(currentStatus);
    					updateMenuItems();
    	       		}
    	       	}
    		}
	    }
	}
}
