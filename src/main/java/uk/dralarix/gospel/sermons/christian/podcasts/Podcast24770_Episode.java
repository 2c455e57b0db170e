/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download and delete the cached file. In onStart the activity binds to
 * AudioService for playback and to AudioCacheService for the download cache and stored positions,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds what is bound and
 * unregisters the receivers. The shown episode is trackIndex within the playlist field, and most
 * checks compare it with the audio service's playlist and trackIndex to decide whether the service
 * is on this episode. Controls, status text, seek bar and menus are refreshed either by polling
 * the bound services (syncWithService, refreshPlayerState, progressRunnable) or from the
 * broadcasts. Download and delete requests call the cache service directly when it is bound and
 * otherwise start it with an intent, while play, pause and stop go to the audio service as
 * intents.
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

public class Podcast24770_Episode extends AndromoActivity {
	/**
	 * Shared by every instance of this activity because it is static; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	/**
	 * Only read in this class, so it stays true; it gates the download entries of both the options
	 * menu and the context menu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Stays -1 until onCreate resolves it from the activity class name; showTrack turns it back
	 * into a name for the analytics label.
	 */
	int preferenceId = -1;
	
	/**
	 * Index into playlist of the episode on screen, -1 meaning none. showTrack only assigns it
	 * when the playlist has an item at that index, and it is saved and restored under the key
	 * "Track".
	 */
	private int trackIndex = -1;
	
	/**
	 * Flipped by the blink runnable on every tick so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	
	private boolean shareEnabled = true;
	/**
	 * audioConnecting is set as soon as a bind is requested and audioBound once the connection
	 * delivers a service; onStart checks both so it does not bind twice while a connection is
	 * pending, and onStop clears both after unbinding.
	 */
	private boolean audioConnecting;
	private boolean audioBound;
	private AudioService audioService;

	/**
	 * Replaced in each onStart with the user's preference; startPlayback only distinguishes STREAM
	 * from the other modes, and only for a downloadable episode that is not yet cached.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Playlist playlist;
	/**
	 * Same pairing as the audio flags, for the cache service binding.
	 */
	private boolean cacheConnecting;
	private boolean cacheBound;
	private AudioCacheService cacheService; 
	
	/**
	 * Cached from onCreateOptionsMenu and null until the menu has been inflated, which is why
	 * every method that toggles them checks for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Views are looked up lazily and kept; onStop clears statusView and seekBar so the next start
	 * looks them up again.
	 */
	private TextView statusView;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private SeekBar seekBar;		
	private TextView totalTimeView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private int backgroundColor;
	/**
	 * Used to restore the status text a few seconds after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB colour applied to the play and pause icons and the text views until the theme supplies
	 * one through applyColor.
	 */
	private int textColor = 0xdfffffff;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * and sets it, onStop unregisters and clears it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
    @Override
	public void onBackPressed() {    	
        finish();
        super.onBackPressed();
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained first because onStart and onStop use it to register and unregister all three
		// receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setActivityTitle(R.string.Podcast24770_activity_title);
        
        // Swaps the placeholder for the episode control bar; with NO_ID the inflated root keeps
        // the id from its own layout. When inflation yields nothing the placeholder is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
        
        // Buttons are registered for a context menu so a long press opens the play and download
        // menu built in onCreateContextMenu.
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
				
		// Looked up once, by the fully qualified name of the podcast list activity.
		if (preferenceId == -1) {
			preferenceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770");
		}
		
        // After a restart the saved index comes back; showing it waits for a playlist, which
        // onStart supplies.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }        
        
        if (playlist != null && trackIndex == -1) {
        	final Intent intent = getIntent();
    		if (intent != null) {
    			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
    			playlist = Podcast24770_PlaylistManager.getCurrentPlaylist();
    			showTrack(trackIndex);
    		}
		}        
        
        // Loads a banner into the content ad container; loadAds repeats this when ads are
        // reloaded.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        
		// use the music stream when changing volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the toolbar text colour to the controls
        applyColor(-1);
			}

	/**
	 * A textColor of -1 means resolve from the theme: the toolbar_theme attribute gives a theme,
	 * and that theme's text colour is stored in the field. If the attribute is missing (0) the
	 * field keeps its previous value. Any other value is stored as given. Note that -1 is also
	 * opaque white as an ARGB int, so passing white takes the theme path.
	 */
	private void applyColor(int textColor) {
		if (textColor == -1) {
			int colorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, colorId)));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}				
		
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps the icon's shape but replaces its colour, so both icons take exactly
			// the text colour.
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
	}
	
	@Override
	protected final void applyThemeColors(int bgColor, int textColor) {
		// A bgColor of -1 leaves both backgrounds as they are; textColor is passed on, where -1
		// again means resolve from the theme.
		if (bgColor != -1) {
			backgroundColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}			
		}
		
		applyColor(textColor);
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
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    // The inflated items are kept in fields so onPrepareOptionsMenu, updateCacheMenu and
	    // updateGotoItem can show or hide them later without searching the menu again.
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
	    
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    
	    // When sharing is enabled the share item is forced into the action bar with its icon;
	    // otherwise it is removed from the menu.
	    if (shareEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Adds an entry only if no item with that id is already in the menu, so an id placed there by
	 * the superclass or by an earlier step is not added a second time.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, stringId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The ids 11 to 19 used below are the ones onContextItemSelected switches on, so both
		// methods must change together.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache service or a playlist only the header is shown. For a downloadable
		// episode that is not cached the menu offers download, cancel, stream, pause and stop; for
		// a cached or non-downloadable episode it offers play, pause and stop; rewind and delete
		// are added in both cases.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				if (!cacheService.hasLocalFile(getCurrentFileName())) {
					// Download entries need downloadsEnabled and a status that allows a new
					// download (see canStartDownload); cancel appears while the file is queued or
					// downloading.
					if (downloadsEnabled && canStartDownload(getCurrentFileName())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileName())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String file = getCurrentFileName();
					CacheStatus status;
					// Streaming is offered only when the cache reports none of streaming,
					// downloading, downloaded, playing or paused, so an episode already in use
					// does not get a second stream entry.
					boolean canPlay = false;
					if (cacheService != null) {
						status = cacheService.getStatus(file);
						canPlay = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && 
								status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
					}
					if (canPlay) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// Pause and stop only make sense when the audio service is on this exact
					// episode of this playlist.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no audio service isCurrentTrackActive is false, so the negated check is
					// true and play is added without isPlaying being reached.
					if (audioService == null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}					
	           		}
				}
			} else {
				// Same logic as the cached branch above, for episodes that cannot be downloaded.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}					
           		}
			}
			// Rewind is offered only once the seek bar has moved past the start.
			if (seekBar != null) {
	    		if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    		}
			}
			// Delete appears for any episode with a local copy, whichever branch ran above.
			if (cacheService.hasLocalFile(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
	    // Handle item selection
	    Intent intent;
	    // Each case here matches an id added in onCreateContextMenu.
	    switch (menuItem.getItemId()) {
		case 11:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// A fresh request code keeps each autoplay PendingIntent distinct, so one made
					// for another episode is not reused.
					final int requestCode = RequestCodes.next();
					final PendingIntent autoplayIntent = Podcast24770.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

					if (cacheService != null) {
						cacheService.startDownloadWithAutoplay(getCurrentFileName(), false, true, autoplayIntent);
					} else {
						// When the cache service is not bound the download is requested through an
						// intent carrying the episode uri, the autoplay flag and the pending
						// intent that plays it afterwards.
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						
						// File to download								
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileName());
						
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
						
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
						
						startService(intent);				
					}
					// Breaking out of the switch reaches the analytics log at the end; the return
					// below is only reached when there is no playlist or no item.
					break;
				}
			}
			return true;
		case 12:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFileName(), false);
			} else {			
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case 14:
			// Context stream always streams, whatever play mode is set in the preferences.
			startPlayback(PlayMode.STREAM);
			break;
		case 15:
			// Context play follows the play mode read from the preferences in onStart.
			startPlayback(playerType);
			break;
		case 16:
			if (isCurrentTrackActive()) {
	    		pausePlayback();
	    	}
			return true;
		case 17:
			// Stop is sent whenever the service holds this playlist, even if it is on another
			// episode of it.
			if (isPlayingThisPlaylist()) {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		 		startService(intent);								
			}
			return true;
		case 18:
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item; the seek
			// bar and time text are reset only when the service is on the episode being shown.
			if (isPlayingThisPlaylist()) {
	    		audioService.seekTo(0);
	    		if (cacheService != null) {
		    		if (playlist != null) {
			    		AudioItem item = playlist.getCurrentItem();
			    		if (item != null) {
			    			cacheService.setProgress(item.uri, 0);
			    		}
		    		}
	    		}
	    		if (getSeekBar() != null) {
    				if (isCurrentTrackActive()) {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
    				}
	    		}
			}
			return true;
		case 19:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFileName());
			} else {
				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
	    }
		// Only the branches that break reach this line: download-and-play with an item, stream and
		// play.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24770");
		
		return true;
	}

	@Override
	protected final boolean shouldShowAds() {
    	// Ads are shown only if the shared gate allows them for this activity.
    	return adGate.isAllowed(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		// Returns the class list from the string array resource used for this app's activities.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24770_activity_title);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so its runnable no longer touches views after the activity is
		// gone.
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
	    	// Replacing the stored intent means a later getIntent, as in onStart, sees the new
	    	// TRACK_INDEX rather than the one that launched the activity.
	    	setIntent(intent);
			
	    	final Playlist playlist = Podcast24770_PlaylistManager.getCurrentPlaylist();
	    	// The manager's current playlist is adopted only when one exists; otherwise the
	    	// previous playlist is kept.
	    	if (playlist != null) {
	    		this.playlist = playlist;
	    	}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the episode already on screen stays.
			if (trackIndex != -1) {
		        showTrack(trackIndex); 
			}
		}
	}
	 
	@Override
	protected final void setContentLayout() {
		// Sets the layout; onCreate later inflates the control bar from its ViewStub.
		setContentView(R.layout.audio_episode_main);
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    Intent intent;
	    // The download, cancel, delete, rewind and stop entries repeat the matching context menu
	    // actions; download here never autoplays.
	    switch (item.getItemId()) {
	        case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
	            return true;
	        case R.id.download:
	        	if (cacheService != null) {
        			cacheService.startDownload(getCurrentFileName(), false);
        		} else {		        	
		        	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileName());
		        	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		        	startService(intent);
        		}
	        	return true;
	        case R.id.cancel_download:
	        	if (cacheService != null) {
	        		cacheService.cancelDownload(getCurrentFileName());
	        	}
	        	return true;
	        case R.id.delete:
	        	if (cacheService != null) {
	        		cacheService.deleteItem(getCurrentFileName());
	        	} else {
		        	intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        	intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileName());				
		        	startService(intent);
	        	}
	        	return true;
	        // Jumps to the playlist's current index; a toast explains when there is no current
	        // index (-1) or no playlist.
	        case R.id.goto_current_track:
	        	if (playlist != null) {
	        		int index = playlist.getCurrentIndex();
	        		if (index != -1) {
	        			showTrack(index);
	        		} else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		} 
	        	}	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}	        	
	        	return true;   	
	        case R.id.rewind:
	        	// Same rewind steps as context menu id 18.
	        	if (isPlayingThisPlaylist()) {
	        		audioService.seekTo(0);
		    		if (cacheService != null) {
			    		if (playlist != null) {
				    		AudioItem ai = playlist.getCurrentItem();
				    		if (ai != null) {
				    			cacheService.setProgress(ai.uri, 0);
				    		}
			    		}
		    		}
        			if (getSeekBar() != null) {
		        		if (isCurrentTrackActive()) {
		        			seekBar.setProgress(0);
		        			setCurrentTime("0:00");
		        		}
        			}
	        	}
	        	return true;
            case R.id.share:
            	// Builds "title (artist, album, date) uri". For title T, artist X, album Y and a
            	// parsed date d this gives "T (X, Y, d) uri"; with only an album and a date it
            	// gives "T (Y, d) uri"; with only a date it gives "T (d) uri". A date that does
            	// not parse adds nothing but still counts for the brackets.
            	String message = "";

	        	// Used as the shared title only when there is no playlist.
	        	String title = getTitle().toString();
	        	        	
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(trackIndex);
	        		if (audioItem != null) {
                    	title = audioItem.title;
 
	                	String author = audioItem.artist;
	                	String album = audioItem.album;
	        			String dateString = audioItem.date;
	                	boolean hasAuthor = author != null && author.length() > 0;
	                	boolean hasAlbum = album != null && album.length() > 0;
	        			boolean hasDate = dateString != null && dateString.length() > 0;
	        			if (hasAuthor || hasAlbum || hasDate) {
	        				title += " (";
	        			}
	                	if (hasAuthor) {
	                		title += author;
	                		if (hasAlbum) {
	                			title += ", " + album;
	                		}
	                		if (hasDate) {
	                			Date date = DateParser.parse(dateString);
	                			if (date != null) {
		                			title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		                					DateUtils.FORMAT_SHOW_DATE | 
		                					DateUtils.FORMAT_ABBREV_ALL);
	                			}
	                		}
	                	} else {
	                		if (hasAlbum) {
	                			title += album;
	                			if (hasDate) {
		                			Date date = DateParser.parse(dateString);
		                			if (date != null) {
			                			title += ", " + DateUtils.formatDateTime(this, date.getTime(),
			                					DateUtils.FORMAT_SHOW_DATE | 
			                					DateUtils.FORMAT_ABBREV_ALL);
		                			}
		                		}
	                		}
	                	}
	                	// the date alone, when there is no author or album to follow
	                	if (hasDate && !hasAuthor && !hasAlbum) {
                			Date date = DateParser.parse(dateString);
                			if (date != null) {
                    			title += DateUtils.formatDateTime(this, date.getTime(),
                    					DateUtils.FORMAT_SHOW_DATE | 
                    					DateUtils.FORMAT_ABBREV_ALL);
                    		}
                		}                		
	                	
	        			if (hasAuthor || hasAlbum || hasDate) {
	        				title += ")";
	        			}
	                	message = title + " ";
	      
	                	message += audioItem.uri;
	        		}
	        		// When the playlist has no item at trackIndex the message is still empty, so
	        		// the shared text is built from an empty title.
	        		title = message;
	        	}
	        	
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to string wraps the built text before it is sent as plain text to
				// any app that accepts ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);        
				return true;  
	        case R.id.stop:
	        	// Stop is sent only when the service holds this playlist.
	        	if (isPlayingThisPlaylist()) {
			 		startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));				 								
	        	}
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/* Called when menu is made visible */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto current track is visible only when the service holds the same playlist, the
		// playlist has a current index, and that index is not the episode already shown.
		if (gotoCurrentItem != null) {
	        if (playlist != null && 
	        		audioService != null) {        		
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int index = playlist.getCurrentIndex();
		        gotoCurrentItem.setVisible(samePlaylist && index != -1 && index != trackIndex);
	        }	        	
	        else {
	        	gotoCurrentItem.setVisible(false);
	        }        
		}
		// Download needs a downloadable episode without a local copy and a status that allows a
		// new download; cancel needs it queued or downloading; delete needs a local copy. Without
		// downloadsEnabled, a bound cache or a playlist all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String file = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable();
			boolean gotFile = cacheService.hasLocalFile(file);
			if (downloadItem != null) {
				downloadItem.setVisible(
						downloadable && !gotFile && canStartDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && 
						!gotFile && 
						isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(
						downloadable && 
						gotFile);
			}
		}	
		else {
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
	
	/**
	 * The time setters look the view up on first use and do nothing if the layout has no such
	 * view.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);			
		}
	}

	/**
	 * Returns the cached seek bar, looking it up on first use; it can still be null if the layout
	 * lacks it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Falls back to defaultStatus when the cache is unbound or reports NONE. For example, while
	 * the service is playing a file the cache has no entry for, this returns PLAYING.
	 */
	private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE; 
		if (cacheService != null) {
			status = cacheService.getStatus(fileName);
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}
	
	// true if the audio service holds this activity's playlist
	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise isSamePlaylist decides, regardless of which
		// episode the service is on.
		return  (audioService != null) && 
				playlist!= null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrack() {
		// Compares only the playlist's own current index with the shown episode and does not
		// consult the audio service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isCurrentTrackActive() {
		// Stricter than isPlayingThisPlaylist: the service must also be on the shown episode's
		// index.
		return audioService != null && 
				playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Ignores an index with no item, leaving trackIndex and the screen unchanged. Otherwise it
	 * fills the header, then refreshes status, download bar, duration, position, menus and the
	 * playback state in that order, so the service state is applied last.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String dateString = item.date;
				String dateText = "";
				if (dateString != null && dateString.length() > 0) {
					Date date = DateParser.parse(dateString);
					Date now = new Date();
					if (date != null) {
						// The date is shown relative to now at minute resolution; a date that
						// cannot be parsed is shown as the raw string.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = dateString;
					}
				}
				TextView view = (TextView)findViewById(R.id.title_text); 
				if (view != null) {
					view.setText(title);
				}
				
				view = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Passes a 1-based number, so index 0 in a playlist of 12 is shown as position
					// 1 of 12.
					String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size()); 
					if (view != null) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				view = (TextView)findViewById(R.id.date_text); 
				if (dateText == null || dateText.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setText(dateText);
						view.setVisibility(View.VISIBLE);
					}
				}
				
				view = (TextView)findViewById(R.id.description_text);
				if (view != null) {
					// An item without a description gets the no_description text.
					view.setText(description != null ? description : getString(R.string.no_description));
				}
				
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				view = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Status text comes from the cache and is left unchanged when the cache is not
				// bound.
				updateStatus(item.uri);
				
				// The download bar stays only while this file is actively downloading.
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Duration is in seconds while the seek bar works in milliseconds: 95 seconds
				// gives a maximum of 95000. With no positive duration the previous maximum and
				// total time remain.
				if (item.duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(item.duration);			
					setTotalTime(totalTime);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);	// seconds to milliseconds
					}
				}
				// Shows the position stored for this file, or resets to the start when none is
				// stored.
				updateProgress(item.uri);
				
				updateGotoItem();
				updateCacheMenu();
				// Applies the audio service's current state last, so it overrides the cache-based
				// status above when the service is bound.
				syncWithService();
				// Logs the episode title under the podcast activity's name resolved from
				// preferenceId.
				String pref = AppUtils.getActivityName(this, preferenceId);
				Analytics.logEvent("Podcast (" + pref + ")", "Show Track", title);						
			}
		}
	}

	/**
	 * False while the cache is unbound; otherwise true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, including NONE, CANCELLED and ERROR, so a failed or
	 * cancelled download can be retried.
	 */
	private boolean canStartDownload(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(fileUri);
		return status != CacheStatus.QUEUED && 
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;	
	}

	private boolean isDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		// Unlike isQueuedOrDownloading, a queued file does not count here.
		CacheStatus status = cacheService.getStatus(fileUri);
		return status == CacheStatus.DOWNLOADING;	
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus result = cacheService.getStatus(fileUri);
		return result == CacheStatus.QUEUED || result == CacheStatus.DOWNLOADING;
	}

	/**
	 * A null or empty uri never matches, and since getCurrentFileName returns an empty string when
	 * nothing is shown, no file matches then either.
	 */
	private boolean isCurrentFile(String fileUri) {
		String current = getCurrentFileName();
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(current);
	}
	
	/**
	 * Reports NONE when the cache is not bound.
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		CacheStatus result = CacheStatus.NONE; 
		
		if (cacheService != null) {
			result = cacheService.getStatus(fileUri);
		}
		
		return result;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}		
	}

	/**
	 * Writes free text such as buffering or an error message, whereas updateStatusText writes a
	 * status label.
	 */
	private void showStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}		
	}

	/**
	 * Does nothing until the audio service is bound. Playing refreshes the seek bar and shows the
	 * cache status or PLAYING; paused stops the blink; stopped resets the position and shows the
	 * cache status or STOPPED; preparing shows buffering only for a downloadable episode with no
	 * local copy.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updateControls(audioService.isPlaying());		
			
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				refreshPlayerState();
				startBlink();
				CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
				updateStatusText(status);
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				CacheStatus status = CacheStatus.PAUSED;
				updateStatusText(status);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
				updateStatusText(status);
			} else if (state == PlaybackState.Preparing) {
				startBlink();		
				if (playlist != null) {
					AudioItem item  = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
		        }
			}
		}
	}

	/**
	 * Called from broadcasts as well as showTrack, so it changes an item only when its visibility
	 * differs and invalidates the menu once at the end, avoiding a redraw for every event. Unlike
	 * onPrepareOptionsMenu, cancel is shown here only while DOWNLOADING, not while QUEUED.
	 */
	private void updateCacheMenu() {
		boolean needsInvalidate = false;
		if (cacheService != null && playlist != null) {
			String file = getCurrentFileName();
		
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable();
			boolean gotFile = cacheService.hasLocalFile(file);
			boolean enable;
			
			if (downloadItem != null) {
				enable = downloadable && !gotFile && canStartDownload(file);
				if (downloadItem.isVisible() != enable) {
					downloadItem.setVisible(enable);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				enable = downloadable && !gotFile && isDownloading(file);
				if (cancelDownloadItem.isVisible() != enable) {
					cancelDownloadItem.setVisible(enable);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				enable = downloadable && gotFile;
				if (deleteItem.isVisible() != enable) {
					deleteItem.setVisible(enable);
					needsInvalidate = true;
				}
			}
		}	
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {	
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Goto current track is shown when the service holds this playlist, an episode is shown, and
	 * the playlist's current index is a different episode; the menu is invalidated only on a
	 * change.
	 */
	private void updateGotoItem() {
		boolean needsInvalidate = false;
		if (gotoCurrentItem != null) {
			boolean enable = gotoCurrentItem.isVisible();
			boolean result = (audioService != null) && 
				trackIndex != -1 &&
				isPlayingThisPlaylist() &&
				!isCurrentTrack();
			if (enable != result) {
				gotoCurrentItem.setVisible(result);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateStatusText(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY clear the text; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusView.setText("");
			}
			else {
				final String statusLabel = status.getLabel(this);
				statusView.setText(statusLabel);
			}
		}		
	}

	private void updateStatus(String fileUri) {
		// Leaves the status text alone when the cache is not bound.
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(fileUri);
			updateStatusText(status);
		}		
	}

	/**
	 * A stored position of 0 resets the seek bar to the start.
	 */
	private void updateProgress(String fileUri) {
		// Positions are milliseconds; any value of 0 or less resets the bar and time, and nothing
		// happens while the cache is unbound.
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileUri);
			if (progress > 0) {
				SeekBar view = getSeekBar();
				if (view != null) {
					final String position = TimeFormatter.format(progress);
					seekBar.setProgress(progress);
					setCurrentTime(position);
				}
			}
			else {
				resetProgress();
			}
		}		
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when the layout has no seek bar.
		setCurrentTime("0:00");
	}

	private void refreshPlayerState() {
		// The seek bar is looked up again on every call instead of using the cached field.
		SeekBar view = (SeekBar)findViewById(R.id.seekbar);
		seekBar = view;
		if (seekBar != null && audioService != null) {
			boolean gotItem = false;
			boolean itemActive = isPlayingThisPlaylist() && audioService.trackIndex == trackIndex;
			// When the service is prepared on this episode its duration and position, both in
			// milliseconds, drive the bar, and polling starts one second later if it is playing.
			// Otherwise the position stored in the cache for this episode is shown.
			if (audioService.isPrepared() && itemActive) {
				gotItem = true;
				// Set the max to the duration
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					final String positionText = TimeFormatter.format(position);
					seekBar.setProgress(position);
					setCurrentTime(positionText);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}					
				int duration = audioService.getDuration();
				if (duration > 0) {
					final String durationText = TimeFormatter.format(duration);
					setTotalTime(durationText);
				}
				else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			if (!gotItem) {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);	
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
					if (position > 0) {
						String positionText = TimeFormatter.format(position);
						seekBar.setProgress(position);
						setCurrentTime(positionText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// With no cache or no item the bar goes to 0 but the time text is left as it
					// was.
					seekBar.setProgress(0);
				}
            }
			
			// Only user drags act. The service seeks only if it is on this episode, but the time
			// text and stored position are always updated, so a drag while another episode plays
			// sets where this one will start, because play reads the bar through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist() && audioService.trackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						String text = TimeFormatter.format(progress);
						setCurrentTime(text);
						// Update persisted position
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
				
			});
			// Pause is shown only while the service plays this very episode.
			boolean showPause = audioService.isPlaying() && itemActive;
			updateControls(showPause);
		}
	}

    /**
     * Passing true means playback is running: the pause button is shown and a click on the button
     * area pauses; false shows play and makes the area start playback.
     */
    private void updateControls(boolean play) {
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
			buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {		
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saved before unbinding, while the cache service reference is still set.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		// Clearing both flags and the reference lets the next onStart bind again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}	
		
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}		
		// Cleared so the next start looks these views up again.
		statusView = null;
		seekBar = null;		
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the cache service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			// The binder hands back the service through serviceRef; the result can be null, which
			// leaves the rest of this callback skipped.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				// Selects the shared cache file first, then merges this podcast's own file into
				// it; onStart repeats the same pair when the service is already bound.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24770_cache.dat");
	
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// isPlayingThisPlaylist checks for a null audio service before its
						// trackIndex is read. When the service is on this episode the stored
						// position is skipped, because refreshPlayerState and the position
						// broadcasts drive the bar then.
						boolean itemActive = isPlayingThisPlaylist() && audioService.trackIndex == trackIndex;
						if (!itemActive) {
							updateProgress(item.uri);
						}
					}

					updateCacheMenu();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;       
		}                
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			// A null instance returns early without marking the service as bound.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			refreshPlayerState();
			
			// An empty service playlist is replaced by ours; an equal one is adopted so this
			// activity and the service share one instance and its current index; a different
			// playlist is replaced only when it is not preparing, playing or paused, so active
			// playback elsewhere is not cut off.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
				} else if (serviceList.playbackState != PlaybackState.Preparing &&
						serviceList.playbackState != PlaybackState.Playing &&
						serviceList.playbackState != PlaybackState.Paused){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so goto current track reflects the playlist just
				// settled.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// A paused service on this same episode stops the blinking time text.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			}
			else {
				// With no playlist of its own, the activity takes the service's playlist only when
				// the player type is 2 and the playlist's activityClassName equals or is contained
				// in this class name, then shows its current episode.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = getClass().getName();
					if (activityName.equals(serviceList.activityClassName) || activityName.contains(serviceList.activityClassName)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;       
		}       
		            
	};
	
	/**
	 * Kept as fields because updateControls swaps them onto the button area as playback starts and
	 * stops.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays with the play mode read from the preferences, then logs the play.
			startPlayback(playerType);
	        Analytics.logEvent("Podcast Episode", "Play", "Podcast24770");
		}	
	};
	
	private final PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}	
	};

	private void startBlink() {
		// Blinking starts only once the current-time view has been looked up, and the view is made
		// visible first.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Each tick of the timer flips the current-time text between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible 
												? View.VISIBLE
												: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns the seek bar position in milliseconds, or 0 without a bar; startPlayback uses it as
	 * the resume point.
	 */
	private int getSeekPosition() {
		int playPosition = 0;
		if (getSeekBar() != null) {
			playPosition = seekBar.getProgress();
		}
		return playPosition;		
	}

	private void pausePlayback() {
		// Acts only when the service is on this exact episode. The cache is marked PAUSED before
		// the PAUSE intent is sent, so the stored status changes even before the service reacts.
		if (audioService != null && playlist != null && isPlayingThisPlaylist() && audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
			}
	 		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	 		startService(intent);								 								
		}
	}

	/**
	 * The episode's uri is the key for every cache and download lookup; an empty string is
	 * returned when there is no playlist or no item.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second. The bar is updated only for this episode, and the
			// next poll is scheduled only while playing, so pausing or stopping ends the loop.
			if (seekBar != null) {
		        if (audioService != null) {
		        	if (audioService.isPlaying() || audioService.isPaused()) {
		        		boolean itemActive = isPlayingThisPlaylist() && audioService.trackIndex == trackIndex;
		        		if (itemActive) {
			        		int position = audioService.getPosition();
			        		if(position > 0) {
			        			String time = TimeFormatter.format(position);
			        			seekBar.setProgress(position);
		        				setCurrentTime(time);
			        		} else {
			        			seekBar.setProgress(0);
		        				setCurrentTime("0:00");
			        		}
		        		}
		        		
		        		if (audioService.isPlaying()) {
		        			seekBar.postDelayed(progressRunnable, 1000);
		        		}
		        	}
		        }
			}
		}
	};

	private void startPlayback(PlayMode playerType) {
		// Needs a valid index. A bound service is handed this playlist with player type 2 and
		// autoplay before any intent is sent.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets are played directly from the seek bar position, which is
				// also stored as this file's progress.
				if (item.isLocalFile() || item.isAsset()) {
			 		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			        int playPosition = getSeekPosition();
			 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", playPosition);
			 		if (cacheService != null) {
			 			cacheService.setProgress(item.uri, playPosition);
			 		}
	        		updateStatusText(CacheStatus.PLAYING);

					startAudioIntent(intent);
				}
				else if (!item.isLiveStream() && item.isDownloadable()) {	
					if (cacheService != null) {
						// A cached copy is played; the status shows STREAMING only if the service
						// is already streaming this same file.
						if (cacheService.hasLocalFile(item.uri)) {
					 		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					        int playPosition = getSeekPosition();
					 		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", playPosition);
			        		cacheService.setProgress(item.uri, playPosition);
							CacheStatus status = CacheStatus.PLAYING;
							if (audioService != null) {
								AudioItem currentItem = audioService.getCurrentItem();
								if (isCurrentFile(currentItem.uri) && audioService.isStreaming()) {
									status = CacheStatus.STREAMING;
								}
							}
			        		updateStatusText(status);
		
							startAudioIntent(intent);
						}
						else {
							// In stream mode an uncached episode is played from its uri; the
							// status shows PLAYING only if the service is already playing this
							// file from a local copy.
							if (playerType == PlayMode.STREAM) {
					 			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					 			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					 			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					        	int playPosition = getSeekPosition();
					 			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", playPosition);
			        			cacheService.setProgress(item.uri, playPosition);
								CacheStatus status = CacheStatus.STREAMING;
								if (audioService != null) {
									AudioItem currentItem = audioService.getCurrentItem();
									if (isCurrentFile(currentItem.uri) && audioService.isPlayingLocalFile()) {
										status = CacheStatus.PLAYING;
									}
								}
				        		updateStatusText(status);
			
								startAudioIntent(intent);
					            
							}
					        else if (canStartDownload(item.uri)) {
					        	String fromUri = item.uri;
					        	if (fromUri != null && fromUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
					        			cacheService.setProgress(item.uri, getSeekPosition());
					        			boolean started = cacheService.startDownload(fromUri, true);
					        			if (!started) {
					        				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						        		}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}									
								}
							}
						}
					} else {
						// A downloadable episode cannot be played or downloaded here while the
						// cache service is unbound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started so it keeps running after this activity unbinds; when not yet bound
	 * the connection callback refreshes the controls, otherwise they are refreshed at once.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioConnecting = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlayerState();
		}		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// A state change counts only for player type 2 with the playlist's current index
				// on the shown episode and the broadcast item matching it; anything else resets
				// this screen to idle. For example, the service moving to index 3 while this shows
				// index 5 resets the bar and shows play.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
		            updateControls(false);
					startBlink();		
		        }
				else {
					// Each state is handled as in syncWithService, using the state name from the
					// broadcast.
					updateControls(PlaybackState.valueOf(stateName) == PlaybackState.Playing);
		
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						refreshPlayerState();
						startBlink();
						CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
		        		updateStatusText(status);
					} else if (PlaybackState.valueOf(stateName) == PlaybackState.Paused) {
						stopBlink();
						CacheStatus status = CacheStatus.PAUSED;
		        		updateStatusText(status);
					} else if (PlaybackState.valueOf(stateName) == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
		        		updateStatusText(status);
					} else if (PlaybackState.valueOf(stateName) == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (cacheService == null || !cacheService.hasLocalFile(trackItem.uri)) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Starting playback can change the service's current index, so goto current
					// track is rechecked.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();								
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Only track position changes for the current file
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// The position extra is in milliseconds; it updates the bar and time and is stored
				// as this file's progress.
				if (isCurrentFile(file)) {
					int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					SeekBar view = getSeekBar();
					if (view != null) {
						seekBar.setProgress(progress);
						final String text = TimeFormatter.format(progress);
						setCurrentTime(text);
					}
					if (cacheService != null) {
						cacheService.setProgress(file, progress);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// not shown on this screen
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// Follows the service to a new index only while it holds this playlist, so the
				// screen stays on the playing episode.
				if (trackIndex != Podcast24770_Episode.this.trackIndex && Podcast24770_Episode.this.isPlayingThisPlaylist()) {
					showTrack(trackIndex);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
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
				// Only reacts to loads of the two cache files this activity selects and merges.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24770_cache.dat"))) {
					updateCacheMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					updateCacheMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// Each cache event is applied only when its uri is the shown episode.
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateCacheMenu();
					updateStatusText(CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// A position of -1 means the audio service is not on this track, so only
						// the status is stored. Otherwise the current player position is saved
						// along with DOWNLOADED.
						int position = -1;
						
						if (isCurrentTrackActive()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							cacheService.setProgressWithStatus(fileName, position, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4.5 seconds, then is replaced by playing
						// or paused from the service, or else by the cache status, and the menu is
						// refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {										
										updateStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} 
									else if (cacheService != null) {
										CacheStatus status = cacheService.getStatus(getCurrentFileName());
										updateStatusText(status);
									}
								} else if (cacheService != null) {
									CacheStatus status = cacheService.getStatus(getCurrentFileName());
									updateStatusText(status);
								} 
								updateCacheMenu();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast24770_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateCacheMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateCacheMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
					final String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusString != null) {
						// The status extra must be the name of a CacheStatus constant, since
						// valueOf maps it back.
						CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateCacheMenu();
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
				if (fromUri != null && fromUri.length() > 0) {
					// Progress events for other files are ignored.
					if (fromUri.equals(getCurrentFileName())) {
						long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
						
						// With a known total the message shows bytes done of total and the bar is
						// scaled through toProgressUnits; the bar hides once the value reaches the
						// total. With a total of 0 only the bytes done are shown and the bar is
						// left alone.
						if (total > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int value = TimeFormatter.toProgressUnits(progress);
							int totalValue = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(value);
						        downloadProgress.setVisibility(value < totalValue ? View.VISIBLE : View.GONE);
							}
						}
						else {
							showStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenu();
					}					
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						// A cancelled or failed download hides the bar and refreshes the cache
						// menu entries.
						updateStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenu();
					}					
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, message));
						}
						else {
							updateStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenu();
					}					
				}
			}
		}
  	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Only the index is saved; the playlist itself is fetched again from the playlist manager
		// in onStart.
		super.onSaveInstanceState(bundle);	
    	// Save UI state changes to the savedInstanceState. This bundle will be passed to onCreate if
    	// the process is  killed and restarted.
	    bundle.putInt("Track", trackIndex);
	    
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public final void loadAds() {
		// Reloads the banner into the content ad container after the superclass reload.
		super.loadAds();
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Takes the manager's current playlist if none is held yet, then shows the saved episode
		// or else the one named by the intent.
		if (playlist == null) {
        	playlist = Podcast24770_PlaylistManager.getCurrentPlaylist();
        }
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
					if (trackIndex != -1) {
						showTrack(trackIndex); 
					}
				}				
			}
		}			
		// Read on every start so a change made in the preferences screen applies when returning.
		playerType = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; the pending flag prevents a second
		// bind while a connection is still in progress.
		if (!audioBound && !audioConnecting) {
			audioConnecting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheConnecting) {		
			cacheConnecting = true;
			// Start the Audio Cache Service
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds; when it is already bound the two cache files are selected and merged again
			// instead.
			startService(intent);
			// Bind to the cache service
			bindService(intent, 
					cacheConnection,             	
					Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT); 
		}
		else if (cacheBound) {
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24770_cache.dat");
			}			
		}
		
		// Receivers are registered only if not already registered, matching the nulling done in
		// onStop.
		if (audioReceiver == null) {
			// Register a local receiver for audio service events
			IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			// Register a local receiver for file downloader service events
			IntentFilter fdFilter = new IntentFilter();
			fdFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			fdFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			fdFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			fdFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fdFilter);
			}
		}
		
		if (cacheReceiver == null) {
			// Register a local receiver for audio cache service events
			IntentFilter acFilter = new IntentFilter();
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			acFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			acFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, acFilter);
			}
		}
		// Does nothing until the audio service is bound; the connection callback calls it again
		// once it is.
		refreshPlayerState();
	}	
	
}
