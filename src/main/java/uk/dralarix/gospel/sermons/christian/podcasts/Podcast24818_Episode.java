/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause,
 * stream, download or delete it. In onStart the activity picks up the playlist and track index,
 * binds to the playback service and the cache service, and registers three local broadcast
 * receivers; onStop undoes all of this. The service connection callbacks reconcile this activity's
 * playlist with the player's playlist and refresh the seek bar, buttons and status text. The
 * receivers then keep the UI in step with playback state, position and download progress. The
 * shown track is the shared state: trackIndex, which only showTrack sets, and getCurrentUri, which
 * is derived from it.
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

public class Podcast24818_Episode  extends AndromoActivity {
	
    /**
     * Master switch for the download entries in both the options menu and the context menu; while
     * it is true, the download items depend only on cache state.
     */
    private static boolean allowDownload = true;
    /**
     * Consulted by shouldShowAds with the key "none" to decide whether banners may load.
     */
    private static AndromoActivity.AdGate licenseChecker = new AndromoActivity.AdGate();
	
    /**
     * -1 until onCreate resolves it from the activity registry; it is only used to name the
     * podcast in the Show Track analytics event.
     */
    int 					podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any track is shown. showTrack sets it
     * only when the playlist has an item at that index. It is saved under "Track" and restored in
     * onCreate.
     */
    private int 			trackIndex = -1;
    private boolean			shareEnabled 			= true;
    /**
     * Starts as STREAM and is replaced in every onStart by the stored preference. Play buttons and
     * the context Play item use it; the context Stream item overrides it.
     */
    private PlayMode 		playerMode 				= PlayMode.STREAM;
	
    /**
     * Created as the activity is constructed, so posted runnables run on the main thread; it is
     * used for the delayed status refresh after a cached file is deleted.
     */
    private final Handler   handler 				= new Handler();
	
    /**
     * Colour for the play and pause icons and the time, status, track and date texts. applyColors
     * overwrites it with an explicit colour or the toolbar theme's text colour.
     */
    private int 				tintColor 				= 0xdfffffff;	
    private LocalBroadcastManager localBroadcastManager;
    private Playlist 			playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
	
    private AudioCacheServiceReceiver audioCacheReceiver;
	
    /**
     * Last action bar colour passed to applyThemeColors; it is painted behind the controls and the
     * episode header.
     */
    private
    int          headerColor;        
    /**
     * Flipped on every blink tick. It starts false, so the first tick hides the current time, the
     * second shows it, and so on. stopBlink forces the text visible again.
     */
    private 
    boolean          currentTimeVisible;
	
    // Toggles the current time text on and off while playback is paused
    private 
    BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // currentTimeText is found lazily by setCurrentTime, so a tick before the first time
            // update does nothing.
            if (currentTimeText != null) {
                if (currentTimeVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
	
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists; every use checks for null
     * first.
     */
    private MenuItem gotoCurrentTrackItem;

    /**
     * Download, cancel and delete are shown or hidden from cache state both in
     * onPrepareOptionsMenu and, between menu rebuilds, in updateMenuItems.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * One instance of each listener is reused. updatePlayButtons swaps which one the whole buttons
     * area uses, so a tap on the area does the opposite of the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    
    /**
     * Starts playback of the shown track using the preferred play mode and logs the Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener 
    {
	@Override
	public final void onClick(View v)
	{
	    playWithMode(playerMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24818");
	}
    }
	
    /**
     * Pauses only when the player has this exact track loaded; see pausePlayback.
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
     * Set by the connection callback and cleared in onStop or on disconnect; audioService is
     * non-null only while it is true.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService so a second onStart or startAndBind does not bind twice while the
     * connection is pending. It is reset only in onStop.
     */
    private boolean bindingRequested;

    /**
     * Same pair of flags for the cache service. When the service is already connected, onStart
     * reloads the cache files instead of binding again.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindingRequested;
	    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);
		
	// Every receiver in this activity is registered through this local manager, so only broadcasts
	// sent inside the app reach them.
	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	setActivityTitle(R.string.Podcast24818_activity_title);
		
	// The controls layout is inflated into the music_controls stub. An inflated id of -1 leaves
	// the inflated root with the id from its own layout, and the stub is hidden if inflation gives
	// no view.
	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	if (viewStub != null) {
	    viewStub.setLayoutResource(R.layout.episode_controls);
	    viewStub.setInflatedId(-1);
	    View inflateView = viewStub.inflate();
	    if (inflateView == null) {
		viewStub.setVisibility(View.GONE);
	    }
	}

	// Buttons are looked up only if not already cached. They are registered for the context menu,
	// so a long press opens the play, download and delete menu built in onCreateContextMenu.
	if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setOnClickListener(playClickListener);
	    registerForContextMenu(playButton);
	} 
	if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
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

	// Resolves the index of the podcast activity this episode screen belongs to;
	// AppUtils.getActivityName later turns it into a readable name.
	if (podcastId == -1) {
	    podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24818");
	}
	// Restore state
	if (savedInstanceState != null) {
	    // onSaveInstanceState always writes this key, so a recreated activity gets back the index
	    // it showed. playlist is still null in a fresh instance, so showing the track is left to
	    // onStart.
	    trackIndex = savedInstanceState.getInt("Track");
	    if (playlist != null && trackIndex != -1) {
		showTrack(trackIndex);
    	    }
	}
		
	if (playlist != null && trackIndex == -1) {
	    Intent intent = getIntent();
	    if (intent != null) {
		// This local shadows the field; showTrack is what actually assigns the field.
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		playlist = Podcast24818_PlaylistManager.getCurrentPlaylist();
		showTrack(trackIndex);
	    }        
	}
        AdLoader.loadBanner(this,(LinearLayout)findViewById (R.id.contentAdLayout));      
	// Makes the hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	// -1 asks applyColors to derive the tint from the toolbar theme.
	applyColors(-1);
    }
	
    /**
     * Resolves the tint and paints the controls with it. A colour of -1 means "use the toolbar
     * theme's text colour"; if the theme attribute resolves to 0, tintColor keeps its previous
     * value. Any other colour is used as given, so applyThemeColors(x, 0xff000000) tints
     * everything black.
     */
    private void applyColors(int color) 
    {
	int foregroundColor = color;
	if (color == -1) {
	    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme); 
	    if (toolbarTheme != 0) {
	        foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)); 
		tintColor = foregroundColor;
	    }
	} else {
		tintColor = color;
	}
		
	ImageView view = (ImageView)findViewById(R.id.play);
	if (view != null) {
	    // SRC_IN keeps the icon's shape and replaces its colour with the tint.
	    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView)findViewById(R.id.pause);
	if (view != null) {
	    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}
			
	TextView textView = (TextView)findViewById(R.id.time_current);
	if (textView != null) {
	    textView.setTextColor(tintColor);
	}

	textView = (TextView)findViewById(R.id.status_text);
	if (textView != null) {
	    textView.setTextColor(tintColor);
	}

	textView = (TextView)findViewById(R.id.time_total);
	if (textView != null) {
	    textView.setTextColor(tintColor);
	}
		
	textView = (TextView)findViewById(R.id.track_text);
	if (textView != null) {
	    textView.setTextColor(tintColor);
	}
		
	textView = (TextView)findViewById(R.id.date_text);
	if (textView != null) {
	    textView.setTextColor(tintColor);
	}
    }
	
    /**
     * An action bar colour of -1 leaves the control and header backgrounds untouched. The title
     * colour is always forwarded, where -1 again falls back to the theme.
     */
    @Override
    protected final void applyThemeColors(int actionBarColor, int titleColor)
    {		
	if (actionBarColor != -1) {
	    headerColor = actionBarColor;
	    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
	    if (linearLayout != null) {
		linearLayout.setBackgroundColor(headerColor);
	    }
	    linearLayout = (LinearLayout)findViewById(R.id.episode_header);
	    if (linearLayout != null) {
		linearLayout.setBackgroundColor(headerColor);
	    }
	}
	applyColors(titleColor);
    }
	
    /**
     * Re-launching with a new intent replaces the stored intent, so a later onStart reads the new
     * TRACK_INDEX. The manager's playlist is adopted only if it exists, and an index of -1 keeps
     * the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) 
    {	
	if (intent != null) {
	    setIntent(intent);
			
	    Playlist currentPlaylist = Podcast24818_PlaylistManager.getCurrentPlaylist();
	    if (currentPlaylist != null) {
		playlist = currentPlaylist;
	    }
			
	    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    if (trackIndex != -1) {
		showTrack(trackIndex);
	    }
	}
    }

    /**
     * Goto-current-track is visible only when the service is playing this same playlist and the
     * playlist's current index differs from the shown one; for example, shown 2 and current 5
     * makes it visible, while shown 5 and current 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
	if (gotoCurrentTrackItem != null) {
	    if (playlist != null && audioService != null) {
	        boolean enable = playlist.isSamePlaylist(audioService.getPlaylist());
		int currentTrack = playlist.getCurrentIndex();
    	        gotoCurrentTrackItem.setVisible(enable && currentTrack != -1 && currentTrack != trackIndex);
	    } else {
		gotoCurrentTrackItem.setVisible(false);
	    }
	}

	// Without a bound cache service, a playlist or the download switch, all three cache items are
	// hidden.
	if (allowDownload && audioCacheService != null && playlist != null) {
	    String fromUri = getCurrentUri();
    	    AudioItem track = playlist.getItem(trackIndex);
	    // Streamable means remote and not yet cached, and the download and cancel items depend
	    // on it.
	    boolean isStreamable = (track != null && track.isRemote() && !audioCacheService.isCached(fromUri));
			
            if (downloadItem != null) {
		downloadItem.setVisible(isStreamable && isDownloadable(fromUri));
            }
            if (cancelDownloadItem != null) {
        	cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
		// Delete appears only for a remote track whose file is already in the cache.
		deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
    protected final boolean shouldShowAds()
    {
	// The decision about ads is delegated entirely to the shared gate.
	return licenseChecker.isAllowed(this, "none");
    }
		
    @Override
    protected final boolean isHomeActivity()
    {
	return true;
    }

    @Override
    protected final void setContentLayout()
    {
	setContentView(R.layout.audio_episode_main);
    }
	
    @Override
    public final void loadAds()
    {
	super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
    @Override
    protected final String getActivityType()
    {
	return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
	return getString(R.string.Podcast24818_activity_title);
    }
	
    /**
     * The class list comes from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
	return getResources().getStringArray(R.array.activity_000_classes);
    }
	        
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {		
	super.onRestoreInstanceState(savedInstanceState);
    }
	
    
    @Override
    public void onBackPressed() 
    {
	finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids that onCreateContextMenu adds through addMenuItem. Cases that return true
     * skip the analytics call. Cases that break (play, stream, and download-and-play once a track
     * is found) fall through to the Play analytics event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
	Intent intent = null;
		
	switch(item.getItemId()) {
	// Download without autoplay. If the cache service is bound it is called directly; otherwise
	// the same request goes to it as a DOWNLOAD intent with the URI and AUTOPLAY false, which also
	// starts the service.
	case 12: {
    	    if (audioCacheService != null) {
		audioCacheService.startDownload(getCurrentUri(), false);
	    } else {
		intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
		startService(intent);
	    }
	    return true;
	}

	// Download then play. A pending intent that plays this playlist at trackIndex is built with a
	// fresh request code from RequestCodes.next() and handed to the cache service along with
	// AUTOPLAY true.
	case 11: {
    	    if (playlist != null) {
	        AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {
		    int requestCode = RequestCodes.next();

		    PendingIntent pendingIntent = Podcast24818.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
		    if (audioCacheService != null) {
			audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
		    } else {
	 	        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
 	                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
		        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
			startService(intent);
		    }
		    break;
                }
            }
    	    return true;
	}
			
	// Cancelling needs the bound service; when it is unbound the item does nothing.
	case 13: {
    	    if (audioCacheService != null) {
		audioCacheService.cancelDownload(getCurrentUri());
	    }
 	    return true;
	}

	case 15: {
	    playWithMode(playerMode);
	    break;
	}

	// Streams even when the stored preference is a different mode.
	case 14: {   
    	    playWithMode(PlayMode.STREAM);
	    break;
	}

	// Deletes the cached copy, directly or through a DELETE intent when the service is unbound.
	case 19: {
    	    if (audioCacheService != null) {
		audioCacheService.deleteItem(getCurrentUri());
	    } else {
	        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
		startService(intent);
	    }
	    return true;
	}

	// Rewind works only when the service holds this playlist. It seeks the player to 0 and zeroes
	// the stored progress of the playlist's current item, but resets the seek bar only when the
	// loaded track is the one shown.
	case 18: {
	    if (isPlaylistActive()) {
		audioService.seekTo(0);

		if (audioCacheService != null && playlist != null) {
	            AudioItem track = playlist.getCurrentItem();
		    if (track != null) {
   			audioCacheService.setProgress(track.uri, 0);
		    }
		}
		if (getSeekBar() != null && isPlayingThisTrack()) {
		    seekBar.setProgress(0);
		    setCurrentTime("0:00");
		}
	    }            
	    return true;
	}

	case 16: {
	    if (isPlayingThisTrack()) {
		pausePlayback();
	    }
	    return true;
	}
            
        // Stop goes to the playback service as a STOP intent rather than a direct call.
        case 17: {
            if (isPlaylistActive()) {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        }

        default:        
	    return super.onContextItemSelected(item);
	}        

        // Only the cases that break reach here.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24818");
        return true;    
    }

    /**
     * The menu is rebuilt on every long press from current state, and it gets items only when both
     * the cache service and a playlist exist. For a remote, uncached track whose status is NONE,
     * isDownloadable and isStopped are both true, so it offers Download and play, Download and
     * Stream. Local or cached tracks get Play, Pause and Stop instead.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
	
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
	
	AudioItem track = null;
	
	if (audioCacheService != null && playlist != null) {
	    track = playlist.getItem(trackIndex);
	    if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentUri())) {	
		if (allowDownload && isDownloadable(getCurrentUri())) {
		    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    addMenuItem(menu, 12, R.string.audio_context_menu_download);
		}
		if (isQueuedOrDownloading(getCurrentUri())) {
		    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		}
		if (isStopped(getCurrentUri())) {
		    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		}
		
		if (isPlayingThisTrack() && audioService.isPlaying()) {
		    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		}
		if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
	    } else {			
		// With no service bound isPlayingThisTrack is false, so the condition short-circuits and
		// Play is added without touching the service.
		if (audioService == null) {
		    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    }
		} else {
		    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    }
		    if (isPlayingThisTrack() && audioService.isPlaying()) {
			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    }
		    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    }
		}		
	    }

	    // Rewind is offered only once the seek bar has moved past 0.
	    if (seekBar != null && seekBar.getProgress() > 0) {
		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    }
	    // Delete is offered only when the cache already holds the file.
	    if (audioCacheService.isCached(getCurrentUri())) {
		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    }
	}
    }

    /**
     * Adds an item only if its id is not already in the menu, so calling it twice, or after the
     * superclass added the same id, leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId)
    {
	MenuItem item = menu.findItem(menuItemId);
	if (item == null) {
	    menu.add(0, menuItemId, 0, titleResId);
	}
    }

    /**
     * Inflates the options menu and keeps references to the cache and goto items so
     * updateMenuItems can toggle them later. Share is pinned to the action bar with its own icon,
     * or removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	
	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);	
		
	downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);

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
	return super.createOptionsMenu(inflater, menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {        
        switch(item.getItemId()) {
        case R.id.preferences: {
            Intent i = new Intent(this, PodcastPreferences.class);
    	    startActivity(i);
	    break;
        }
		
        // Builds "title (artist, album, date) uri" from the fields that are present. For title T,
        // artist A, no album and a parseable date, the result is T (A, formatted date) followed by
        // a space and the URI. With only a date that does not parse, the parentheses stay empty.
        // Without a playlist the activity title is shared.
        case R.id.share: {
    	    String shareText = "";
    	    String theShare = getTitle().toString();
	            
	    if (playlist != null) {
	        AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {
		    String title = track.title;
		    String from = track.artist;
		    String album = track.album;
		    String pubDate = track.date;
		    boolean describeFrom = from != null && from.length() > 0;
                    boolean describeAlbum = album != null && album.length() > 0;
                    boolean describePubdate =  pubDate != null && pubDate.length() > 0;
			
		    if (describeFrom || describeAlbum || describePubdate) {
			title += " (";
	            
	                if (describeFrom) {
	                    title += from;
	                    if (describeAlbum) {
	                        title += ", " + album;
	                    }
	                    if (describePubdate) {
	                	Date date = DateParser.parse(pubDate);
	                        if (date != null) {
	                            // The date is shown abbreviated and without the time of day.
	                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                        }
	                    }
	                } else if (describeAlbum) {
	                    title += album;
	                    if (describePubdate) {
	                	Date date = DateParser.parse(pubDate);
	                        if (date != null) {
	                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                        }
	                    }
	                } else if (describePubdate) {
	                    Date date = DateParser.parse(pubDate);
	                    if (date != null) {
	                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                    }
	                }
			title += ")";
		    }
		    title += " ";
	            title += track.uri;
		    shareText = title;
	        }
	        // With a playlist but no item at trackIndex, shareText is still empty, so only the
	        // listening_to wrapper text is sent.
	        theShare = shareText;
	    }
	            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The assembled text is inserted into the listening_to string resource before sending.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, theShare));
            startActivity(shareIntent);
            break;
        }

        case R.id.stop: {
            if (isPlaylistActive()) {
                Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
                return true;
            }
            return true;
        }

        // Same rewind steps as the context menu's rewind item.
        case R.id.rewind: {
            if (isPlaylistActive()) {
		audioService.seekTo(0);

		if (audioCacheService != null && playlist != null) {
	            AudioItem track = playlist.getCurrentItem();
		    if (track != null) {
   			audioCacheService.setProgress(track.uri, 0);
		    }
		}
		if (getSeekBar() != null && isPlayingThisTrack()) {
		    seekBar.setProgress(0);
		    setCurrentTime("0:00");
		}
            }
            return true;
        }

        case R.id.download: {
    	    if (audioCacheService != null) {
	        audioCacheService.startDownload(getCurrentUri(), false);
	    } else {
	        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
		downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
	        startService(downloadIntent);
   	    }
	    return true;
        }
            
        case R.id.cancel_download: {	    
	    if (audioCacheService != null) {
	        audioCacheService.cancelDownload(getCurrentUri());
	    }
	    return true;
        }
            
 	case R.id.delete: {
    	    if (audioCacheService != null) {
	        audioCacheService.deleteItem(getCurrentUri());
	    } else {                
	        Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
		startService(deleteIntent);
	    }
	    return true;
        }
		
        // Jumps to the playlist's current index, or shows a toast when there is no current track
        // or no playlist.
        case R.id.goto_current_track: {
            if (playlist != null) {
        	int currentTrack = playlist.getCurrentIndex();
		if (currentTrack != -1) {
        	    showTrack(currentTrack);
 		    return true;
		} else {
 	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    return true;
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return true;
	    }
        }
            
        default:
            return super.onOptionsItemSelected(item);
        }
        // Reached only by the preferences and share cases.
        return true;
    }
	
    @Override
    public void onDestroy() 
    { 
	// Stops the blink timer so it no longer toggles the time text after the activity is gone.
	blinkController.stop();
	super.onDestroy();
    }

    /**
     * Runs the startup in order: pick up the playlist, show the remembered or requested track,
     * read the play mode, bind both services, register the receivers, then draw the playback UI
     * from whatever is known. The services usually connect later, and their callbacks refresh the
     * UI again.
     */
    @Override
    public void onStart() 
    {
	super.onStart();

	if (playlist == null) {
	    playlist = Podcast24818_PlaylistManager.getCurrentPlaylist();
	}
	        
	if (playlist != null) {
	    int trackIndex;
	    // A remembered index wins over the intent extra, so rotation or returning to the screen
	    // keeps the shown episode.
	    if (this.trackIndex != -1) {
		trackIndex = this.trackIndex;
   		showTrack(trackIndex);
	    } else {
		Intent intent = getIntent();
		if (intent != null) {
		    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    if (trackIndex != -1) {
			showTrack(trackIndex);
		    }
		}
	    }
	}
		
	playerMode = PodcastPreferences.getPlayMode(this);
		
        // Binds with a START intent marked player type 2; the connection callback then reconciles
        // playlists.
        if (!audioServiceConnected && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);			
	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);			
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
		
	if (!cacheServiceConnected && !cacheBindingRequested) {
            cacheBindingRequested = true;
	    // The cache service is started before binding, so under Android service rules it stays
	    // running after this activity unbinds in onStop.
	    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	    
	    startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
	} else if (cacheServiceConnected) {
	    if (audioCacheService != null) {
		audioCacheService.loadAndMerge("audio_cache.dat");
		audioCacheService.loadAndMerge("Podcast24818_cache.dat");
	    }
	}
		
	// Each receiver is registered only if onStop has released the previous one, so no receiver is
	// registered twice.
	if (audioServiceReceiver == null) {
	    IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
	    audioServiceReceiver = new AudioServiceReceiver();
	    if (audioServiceReceiver != null) {
		localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	    }
	}
		
	if (fileDownloaderReceiver == null) {
	    IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
	    intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
	    fileDownloaderReceiver = new FileDownloaderReceiver();
	    if (fileDownloaderReceiver != null) {
		localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
	    }
	}
		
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
		localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
	    }
	}
		
	refreshPlaybackUi();	        
    }	        
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
	
    @Override
    public void onStop() 
    {
        super.onStop();
	
	// Saving is requested before unbinding, while the service reference is still held.
	AudioCacheService.requestSaveCache(this, audioCacheService);
		
        // Flags are reset so the next onStart binds again, and audioService is nulled so handlers
        // that still run skip service calls.
        if (audioServiceConnected) {   
	    unbindService(audioConnection);
		   
	    audioServiceConnected = false;                    
	    bindingRequested = false;            
	    audioService = null;
        }
		
	if (cacheServiceConnected) {   
	    unbindService(cacheConnection);
		   
	    cacheServiceConnected = false;                    
	    cacheBindingRequested = false;            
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
	// Clear widget cache
	this.statusText = null;
	// The progress updater stops once seekBar is null, and getSeekBar looks the view up again
	// afterwards.
	this.seekBar = null;
    }
            
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
	                
	// Read back in onCreate under the same key.
	outState.putInt("Track", trackIndex);
    }
	
    /**
     * Mirrors playback service broadcasts onto this screen. Only events about the shown track
     * change playback controls; other events reset them to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    String action = intent.getAction();
			
	    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
		String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
		int serviceType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
		AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
						
		// Any state from another player type, another playlist position or another item resets the
		// controls. For example, if the shown track is 3 and the service is on track 4, progress
		// goes to 0, Play shows and blinking stops.
		if (serviceType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
		    resetProgress();              
		    updatePlayButtons(false);            
     		    stopBlink();	
		    return;
		}			
				
		// The STATE extra must be the name of a PlaybackState constant, because Enum.valueOf
		// accepts nothing else.
		PlaybackState playbackState = PlaybackState.valueOf(state);
		updatePlayButtons(playbackState == PlaybackState.Playing);
		CacheStatus cacheStatus;
				
		// A cache status such as DOWNLOADED is preferred over PLAYING or STOPPED, so the label
		// tells a local file from a stream. Paused always shows PAUSED and blinks the time.
		if (playbackState == PlaybackState.Playing) {	            
	    		refreshPlaybackUi();
    			stopBlink();
			cacheStatus = getCacheStatus(getCurrentUri());
			if (cacheStatus == CacheStatus.NONE) {
			    cacheStatus = CacheStatus.PLAYING;
			}
		} else if (playbackState == PlaybackState.Paused) {
		    startBlink();
			cacheStatus = CacheStatus.PAUSED;
		} else if (playbackState == PlaybackState.Stopped) {
		    resetProgress();
     		    stopBlink();
			cacheStatus = getCacheStatus(getCurrentUri());
			if (cacheStatus == CacheStatus.NONE) {
			    cacheStatus = CacheStatus.STOPPED;
			}
		} else {
		    // Preparing only shows Buffering, and only for a remote track not in the cache. Other
		    // states leave the status untouched.
		    if (playbackState == PlaybackState.Preparing) {
		        stopBlink();
		        if (playlist != null) {
		            AudioItem track = playlist.getItem(trackIndex);
			    if (track != null && track.isRemote()) {
		    	        if (audioCacheService == null || !audioCacheService.isCached(track.uri)) {
     			            setStatusMessage(getString(R.string.buffering));
     			        }
			    }			
		        }
		    }
		    return;
		}    					
		setStatusFromCache(cacheStatus);
		if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
		    updateGotoTrackItem();
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
		String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
		if (isCurrentTrack(fileUri)) {
		    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
 		    if (getSeekBar() != null) {
			seekBar.setProgress(position);
		    	String progressText = TimeFormatter.format(position);
  		    	setCurrentTime(progressText);
		    }

 		    if (audioCacheService != null) {
			audioCacheService.setProgress(fileUri, position);
		    }
		}	            
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
		int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
		if (trackIndex != Podcast24818_Episode.this.trackIndex && Podcast24818_Episode.this.isPlaylistActive()) {
		    showTrack(trackIndex);
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
		if (audioService != null) {
		    setStatusFromCache(CacheStatus.ERROR);
		}
	    }
	}
    }
        
    /**
     * Reconciles this screen's playlist with the player's. An empty player gets ours. A different
     * playlist replaces the player's only while it is not preparing, playing or paused. An equal
     * playlist is replaced by the service's own instance so its current index and state are
     * visible here. Without a playlist of our own, the service's playlist is adopted if it belongs
     * to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
	    // The binder holds the service behind serviceRef; if get() yields null, nothing is marked
	    // connected and the UI is left as it is.
	    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	    if (audioService == null) {
 		return;
	    }
            audioServiceConnected = true;        
 
	    refreshPlaybackUi();
	
	    if (playlist != null) {
	    	Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
	            // Is playlist equivalent?
            	    if (!playlist.isSamePlaylist(audioServicePlaylist)) {		
			// If not equivalent, then check if the play state of the player is such that we could accept the change.
			if (audioServicePlaylist.playbackState != PlaybackState.Preparing && 
				audioServicePlaylist.playbackState != PlaybackState.Playing && 
				audioServicePlaylist.playbackState != PlaybackState.Paused) {
                	    audioService.setPlaylist(playlist);	    
			    audioService.playerType = 2;
			}
		    } else {
			playlist = audioServicePlaylist;
		    }
		} else {
                    // Fresh player, just set the playlist
		    audioService.setPlaylist(playlist);	
                    audioService.playerType = 2;
		}
		    
		// Menu visibility depends on the service, so the options menu is rebuilt once the
		// playlists are settled.
		supportInvalidateOptionsMenu();
	
		if (audioService != null) {
		    int playlistTrackIndex = playlist.getCurrentIndex();
		    if (playlistTrackIndex == trackIndex) {
		    	// When the player sits paused on this very track, the time starts blinking the
		    	// same way a Paused broadcast would make it blink.
		    	if (audioService.state == PlaybackState.Paused) {
		    	    AudioItem track = playlist.getCurrentItem();
			    if (track != null) {    
			        if (track.isSameAs(audioService.getCurrentItem())) {
			    	    startBlink();
			    	}
			    }
			}
		    }
		}
	    } else {
                Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
		    if (audioService.getPlayerType() == 2) {
			// Take over the service's playlist if it belongs to this activity
			String ourClassName = getClass().getName();
			// Ownership matches on the exact activity class name, or on the owner name appearing
			// inside this class name.
			if (ourClassName.equals(audioServicePlaylist.activityClassName) || ourClassName.contains(audioServicePlaylist.ownerName)) {
			    playlist = audioServicePlaylist;
			    showTrack(playlist.getCurrentIndex());
			}
		    }		     
		}
	    }
	}
            
	@Override
	public final void onServiceDisconnected(ComponentName className) 
	{		
            // bindingRequested stays true here, so onStart does not rebind until onStop clears it.
            audioServiceConnected = false;                    
	    audioService = null;
	}
    };
	
    /**
     * Once the cache service is bound, both cache files are merged in and the shown track's
     * status, stored progress and menu items are drawn.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
	    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceConnected = true;        
       
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24818_cache.dat");
                
                if (playlist != null) {
   	            AudioItem track = playlist.getItem(trackIndex);
		    if (track != null) {
    	                updateStatus(track.uri);
			boolean skipUpdateProgress = false;
			// When the player already has this track loaded, refreshPlaybackUi owns the seek bar,
			// so the stored progress is not applied over the live position.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			    skipUpdateProgress = true;
			}
			if (!skipUpdateProgress) {
                	    updateProgress(track.uri);
			}
                    }
	            updateMenuItems();
                }
            }            
	}
            
	@Override
	public final void onServiceDisconnected(ComponentName className) 
	{		
	    cacheServiceConnected = false;                    
	    audioCacheService = null;
	}
    };

    /**
     * URI of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex; it is the key for every cache lookup here.
     */
    private String getCurrentUri() 
    {    
	if (playlist != null) {
	    AudioItem track = playlist.getItem(trackIndex);
	    if (track != null) {
		return track.uri;
	    }
	}
	return "";
    }

    private boolean isCurrentTrack(final String uri) 
    {
	String currentUri = getCurrentUri();
		
	// A null or empty URI never counts as the current track, even when getCurrentUri is empty too.
	if (uri == null || uri.length() == 0) {
	    return false;
	}
	return (uri.equals(currentUri));
    }

    /**
     * Lazily looks up the seek bar and caches it; onStop clears the cache.
     */
    private SeekBar getSeekBar()
    {
	if (seekBar == null) {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	}
	return seekBar;
    }

    private void updateProgress(String fileName) 
    {  
	if (audioCacheService != null) {
	    int progress = audioCacheService.getProgress(fileName);
  	    // A saved progress of 0 or less resets the seek bar to the start.
  	    if (progress > 0) {
    	        if (getSeekBar() != null) {
		    seekBar.setProgress(progress);
  		    String progressText = TimeFormatter.format(progress);
  		    setCurrentTime(progressText);
	        }
	    } else {
    	        resetProgress();
	    }            
	}
    }
	
    /**
     * Blinking stops only once the time text has been found, and the text is forced visible so a
     * stop during the hidden phase does not leave it invisible.
     */
    private void stopBlink() 
    {
	if (blinkController != null && currentTimeText != null) {
	    blinkController.stop();
	    currentTimeText.setVisibility(View.VISIBLE);
	}
    }

    private void startBlink() 
    {
	if (blinkController != null) {
	    blinkController.start();
	}
    }
	
    /**
     * Redraws the seek bar and times. If the player has this track loaded and prepared, the live
     * position and duration are used and the 1000 ms updater is scheduled while playing. Otherwise
     * the cache's stored progress is shown. The seek listener and button state are set only while
     * the service is bound.
     */
    private void refreshPlaybackUi()
    {
	if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) == null) {
    		return;
	}
        if (audioService == null) {
        } else {
	    boolean isTrackPlaying = false;
	    
	    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
	        isTrackPlaying = true;
            }

 	    if (audioService.isPrepared() && isTrackPlaying) {
  	        // Duration and position come from the player, which is in milliseconds, the same unit
  	        // used for the stored progress.
  	        seekBar.setMax(audioService.getDuration());
   	        int position = audioService.getPosition();
   	        String progressString;
   	        if (position > 0) {
   	            seekBar.setProgress(position);
   	            progressString = TimeFormatter.format(position);
   	        } else {
   	            seekBar.setProgress(0);
   	            progressString = "0:00";
   	        }
   	        setCurrentTime(progressString);
   	        int duration = audioService.getDuration();
   	        progressString = (duration > 0 ? TimeFormatter.format(duration) : "0:00");
   	        setTotalTime(progressString);

 	        if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
 	        }
 	    } else {
   		    AudioItem track = null;
   		    if (this.playlist != null) {
    		        track = this.playlist.getItem(this.trackIndex);
   		    }
		    if (audioCacheService != null && track != null) {
		        int progress = audioCacheService.getProgress(track.uri);
  	  	        if (progress > 0) {
			    String progressString;
   	                     seekBar.setProgress(progress);
  		             progressString = TimeFormatter.format(progress);
   	                     setCurrentTime(progressString);
  			} else {
  			    seekBar.setProgress(0);
			    String progressString = "0:00";
 			    setCurrentTime(progressString);
 			}            
		    } else {
  	                seekBar.setProgress(0);
		    }
		}   	

	// Seekbar control
         
	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                {
              	    // A user drag seeks the player only when it has this track loaded. The
              	    // progress is still stored in the cache either way, so the next play starts
              	    // there, since playWithMode sends the seek bar value as SEEK_TO.
              	    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			    audioService.seekTo(progress);
                        }                              
        	   	String progressString = TimeFormatter.format(progress);
      			setCurrentTime(progressString);

 		        if (audioCacheService != null) {
       	 		    audioCacheService.setProgress(getCurrentUri(), progress);
   		        }
      		    }
        	}
            
            	@Override
            	public void onStartTrackingTouch(SeekBar seekBar) 
                {
                }

  	    	@Override
  	    	public void onStopTrackingTouch(SeekBar seekBar) 
                {
            	}
            });        	
        	updatePlayButtons(audioService.isPlaying() && isTrackPlaying);
 	    }
    }
		    
    /**
     * Updates the seek bar from the player once a second. It posts itself again only while
     * playing, so pausing or stopping ends the loop, and so does onStop nulling seekBar or
     * audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() 
        {              
     	    if (seekBar == null || audioService == null) {
     		return;
     	    }

            if (audioService.isPlaying() || audioService.isPaused()) {
		boolean isTrackPlaying = false;
     	    	if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
	            isTrackPlaying = true;
		}
		// The time is updated only while the player has this track; the loop itself keeps running
		// while the player is playing another track.
		if (isTrackPlaying) {
		    int position = audioService.getPosition();
            	    if (position > 0) {
            		seekBar.setProgress(position);
            		String progressString = TimeFormatter.format(position);
            		setCurrentTime(progressString);
            	    } else {
            		seekBar.setProgress(0);
            		String progressString = "0:00";
            		setCurrentTime(progressString);
            	    }
		}

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Recomputes visibility of the download, cancel and delete items and invalidates the menu only
     * when one actually changed. Cancel is shown here only for DOWNLOADING status, while
     * onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
	
	if (audioCacheService != null && playlist != null) {
  	    String fromUri = getCurrentUri();

    	    AudioItem track = playlist.getItem(trackIndex);
	    boolean isStreamable = (track != null && track.isRemote() && !audioCacheService.isCached(fromUri));
		
    	    if (downloadItem != null) {
		boolean isVisible = downloadItem.isVisible();
		boolean visible = isStreamable && isDownloadable(fromUri);
		if (isVisible != visible) {
		    downloadItem.setVisible(visible);
		    changed = true;
		}
    	    }
    	    if (cancelDownloadItem != null) {
		boolean isVisible = cancelDownloadItem.isVisible();
		boolean visible = isStreamable && isDownloading(fromUri);
		if (isVisible != visible) {
	            cancelDownloadItem.setVisible(visible);
		    changed = true;
		}
	    }
    	    if (deleteItem != null) {
		boolean isVisible = deleteItem.isVisible();
		boolean visible = track != null && track.isRemote() && audioCacheService.isCached(getCurrentUri());
		if (isVisible != visible) {
		    deleteItem.setVisible(visible);
		    changed = true;
		}
	    }
	} else {
    	    if (downloadItem != null) {
		boolean isVisible = downloadItem.isVisible();
		if (isVisible) {
	            downloadItem.setVisible(false);
		    changed = true;
		}
	    }
    	    if (cancelDownloadItem != null) {
		boolean isVisible = cancelDownloadItem.isVisible();
		if (isVisible) {
	            cancelDownloadItem.setVisible(false);
		    changed = true;
		}
	    }
    	    if (deleteItem != null) {
		boolean isVisible = deleteItem.isVisible();
		if (isVisible) {
	            deleteItem.setVisible(false);
		    changed = true;
		}
	    }
	}	
	// Invalidation makes onPrepareOptionsMenu run again.
	if (changed) {
	    supportInvalidateOptionsMenu();
	}
    }
				
    /**
     * Applies the player's own state to the buttons, blink and status without waiting for a
     * broadcast. It follows the same mapping as the STATE_CHANGED handler, but with no check of
     * which track the player holds.
     */
    private void syncPlaybackState() 
    {
	if (audioService != null) {    
	    updatePlayButtons(audioService.isPlaying());
	    PlaybackState playbackState = audioService.getState();

	    CacheStatus cacheStatus;
	    if (playbackState == PlaybackState.Playing) {	            
		refreshPlaybackUi();
		stopBlink();
    		String cacheFileName = getCurrentUri();
		// Local file?
		cacheStatus = resolveCacheStatus(cacheFileName, CacheStatus.PLAYING);
	    } else if (playbackState == PlaybackState.Paused) {
		startBlink();
    		cacheStatus = CacheStatus.PAUSED;
	    } else if (playbackState == PlaybackState.Stopped) {
		resetProgress();
     		stopBlink();
    		String cacheFileName = getCurrentUri();
		// Local file?
		cacheStatus = resolveCacheStatus(cacheFileName, CacheStatus.STOPPED);
	    } else {
		if (playbackState == PlaybackState.Preparing) {
		    stopBlink();
		    if (playlist != null) {
			AudioItem localTrack = playlist.getItem(trackIndex);
			if (localTrack != null && localTrack.isRemote()) {
			    if (audioCacheService == null || !audioCacheService.isCached(localTrack.uri)) {
				setStatusMessage(getString(R.string.buffering));
			    }
			}			
		    }
		}
		return;
	    }				
	    setStatusFromCache(cacheStatus);		    	
	}
    }

    /**
     * Shows exactly one of play or pause. isPlaying true gives the pause button and routes taps on
     * the buttons area to pause.
     */
    private void updatePlayButtons(final boolean isPlaying)
    {
	if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (buttonsView == null) {
	    buttonsView = findViewById(R.id.buttons);            
	}	        
	if (buttonsView != null) {
	    buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
	}

	if (playButton != null) {
	    playButton.setVisibility(isPlaying ? ImageButton.GONE : ImageButton.VISIBLE);
	}
	if (pauseButton != null) {
	    pauseButton.setVisibility(isPlaying ? ImageButton.VISIBLE : ImageButton.GONE);                
	}
    }

    private boolean isDownloading(String fileName) 
    {
	if (audioCacheService == null) {
	    return false;
	}
	CacheStatus status = audioCacheService.getStatus(fileName);
	return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Downloadable means not already queued, downloading, downloaded or playing from a local copy;
     * NONE, ERROR and CANCELLED all pass.
     */
    private boolean isDownloadable(String fileName) 
    {
	if (audioCacheService == null) {
	    return false;
	}
	CacheStatus status = audioCacheService.getStatus(fileName);
	return (status != CacheStatus.QUEUED) 
	    && (status != CacheStatus.DOWNLOADING) 
	    && (status != CacheStatus.DOWNLOADED) 
	    && (status != CacheStatus.PLAYING);
    }

    /**
     * True for any status other than streaming, downloading, downloaded, playing or paused, and
     * false when the cache service is unbound.
     */
    private boolean isStopped(String fileName) 
    {
	if (audioCacheService != null) {
	    CacheStatus status = audioCacheService.getStatus(fileName);
	    return (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED); 
	}
	return false;
    }

    private boolean isQueuedOrDownloading(String fileName) 
    {
	if (audioCacheService == null) {
	    return false;
	}
	CacheStatus status = audioCacheService.getStatus(fileName);
	return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING); 
    }

    /**
     * Pauses only when the player has this track loaded. The cache status is set to PAUSED before
     * the PAUSE intent goes out, so the label changes right away.
     */
    private void pausePlayback() 
    {
	boolean isAudioServiceAvailable = (audioService != null);
		
	if (isAudioServiceAvailable && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
	    if (audioCacheService != null) {
 	        audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
			
  	    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
        }
    }
        
    /**
     * Fills the episode views for the given index and makes it the shown track. When the playlist
     * has no item there, nothing changes and trackIndex keeps its old value. Afterwards it
     * refreshes status, total time, stored progress, menus and playback state, then logs a Show
     * Track event.
     */
    private void showTrack(final int trackIndex)
    {
	if (playlist == null) {
	    return;
	}
	
	final AudioItem track = playlist.getItem(trackIndex);
	  
	if (track != null) {
    	    this.trackIndex = trackIndex;
		    
	    String title = track.title;
	    String description = track.description;
	    String artist = "";
	    String publicationDate = "";
	    if (track.date != null && track.date.length() > 0) {
	        Date date = DateParser.parse(track.date);
	        Date currentDate = new Date();
	        if (date != null) {
  		    // Relative date with a one-minute minimum resolution (1000 × 60 ms) and abbreviated
  		    // months; an unparseable date is shown as the raw string.
  		    publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), 1000l * 60, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	        } else {
		    publicationDate = track.date;
	        }
 	    }
		
	    TextView textView = (TextView)findViewById(R.id.title_text);
	    if (textView != null) {
	        textView.setText(title);
	    }

	    textView = (TextView)findViewById(R.id.track_text);
	    if (this.trackIndex != -1 && playlist != null) {
	        // Shown 1-based: index 0 of 12 gives x_of_y filled with 1 and 12.
	        String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
    	        if (textView != null) {
		    textView.setText(trackText);
		    textView.setVisibility(View.VISIBLE);
	        }
	    } else {
    	        if (textView != null) {
		    textView.setVisibility(View.GONE);
	        }
	    }
        
	    textView = (TextView)findViewById(R.id.date_text);
	    if (publicationDate == null || publicationDate.length() == 0) {
    	        if (textView != null) {
		    textView.setVisibility(View.GONE);
	        }
	    } else {
	        if (textView != null) {
		    textView.setText(publicationDate);
		    textView.setVisibility(View.VISIBLE);
	        }
  	    }       
		
	    textView = (TextView)findViewById(R.id.description_text);
	    if (textView != null) {
	        if (description == null) {
		    description = getString(R.string.no_description);
	        }
	        textView.setText(description);
	    }

	    // artist is set to empty above, so the artist heading, line and text are hidden.
	    boolean haveArtist = artist.length() > 0;
	    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	    View artistLine = findViewById(R.id.artist_line);
	    TextView artistText = (TextView)findViewById(R.id.artist_text);        

	    if (haveArtist) {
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
	    // The download bar stays only while this track is downloading; FileDownloaderReceiver
	    // drives it.
	    if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING) {
	        hideDownloadProgress();
	    }
	    
            // track.duration is in seconds and the seek bar in milliseconds, so 90 seconds gives a
            // maximum of 90000 and a total time of 1:30.
            if (track.duration > 0) {
	        String duration = TimeFormatter.formatSeconds(track.duration);
	        setTotalTime(duration);
	        if (getSeekBar() != null) {
		    seekBar.setMax(track.duration * 1000);
	        }
            }	
            updateProgress(track.uri);
    	    updateGotoTrackItem();                    
	    updateMenuItems();
	    syncPlaybackState();

            Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
        }        
    }
	
    private void hideDownloadProgress()
    {
	if (downloadProgress == null) {
	    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	}
	if (downloadProgress != null) {
	    downloadProgress.setVisibility(View.GONE);
	}
    }
	
    /**
     * Shows file download progress, cancellation and errors, but only for broadcasts whose
     * FROM_URI is the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    String action = intent.getAction();
			
	    if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
		String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");	            
		if (fromUri != null && fromUri.length() > 0) {
		    boolean isCurrentTrackCandidate = fromUri.equals(getCurrentUri());
		    if (isCurrentTrackCandidate) {
			long downloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0); 
			long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
			// With a known total, both byte counts are converted by toProgressUnits so they fit
			// the progress bar's int range. The bar hides once downloaded reaches total. With
			// total 0, only the downloaded size is shown as text.
			if (totalBytes > 0) {			    
 			    setStatusMessage(TimeFormatter.formatProgress(context, downloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
			    int bbDownloaded = TimeFormatter.toProgressUnits(downloaded);
	    		    int bbTotal = TimeFormatter.toProgressUnits(totalBytes);
	    		    if (downloadProgress == null) {
				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			    }
	    		    if (downloadProgress != null) {
                	        downloadProgress.setMax(bbTotal);
			        downloadProgress.setProgress(bbDownloaded);
              		        downloadProgress.setVisibility(bbDownloaded < bbTotal ? View.VISIBLE : View.GONE);
			    }
		        } else {
		            setStatusMessage(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
		        }
			updateMenuItems();
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");	            
		if (fromUri != null && fromUri.length() > 0) {
		    boolean isCurrentTrackCandidate = fromUri.equals(getCurrentUri());
		    if (isCurrentTrackCandidate) {
			setStatusFromCache(CacheStatus.CANCELLED);
			hideDownloadProgress();
		    	updateMenuItems();
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
		String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");	            
		if (fromUri != null && fromUri.length() > 0) {
		    boolean isCurrentTrackCandidate = fromUri.equals(getCurrentUri());
		    if (isCurrentTrackCandidate) {
			String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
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
    }

    /**
     * Applies cache service events for the shown track to the status text, download bar and menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {		
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    String action = intent.getAction();
			
	    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
		String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
		if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24818_cache.dat"))) {
                    updateMenuItems();
		}		
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
		String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
 		    if (fromUri.equals(getCurrentUri())) {
		    	updateMenuItems();
		    }
		}            
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    if (fromUri.equals(getCurrentUri())) {
			// A finished or already cached download hides the bar and marks the entry DOWNLOADED.
			hideDownloadProgress();
			updateMenuItems();
	        	setStatusFromCache(CacheStatus.DOWNLOADED);
    			if (audioCacheService != null && playlist != null) {
			    // -1 stands for this track not being loaded and active in the player. Only the
			    // status is written then, and the stored progress is kept.
			    int progress = isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
			    if (progress != -1) {
				audioCacheService.setProgressWithStatus(fromUri, progress, CacheStatus.DOWNLOADED);
			    } else {
			    	audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
			    } 
                   	} 
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
	        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    if (fromUri.equals(getCurrentUri())) {
                        // The deleted message stays for 4500 ms. The status is then rebuilt from
                        // the player if it is playing or paused, else from the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));

			if (handler != null) {
			    handler.postDelayed(new Runnable() {
		                @Override
		                public void run() 
                                {
		                    CacheStatus cacheStatus;
		                    
			       	    if (audioService != null) {
				        if (audioService.isPlaying()) {
        				    cacheStatus = CacheStatus.PLAYING;
      					    setStatusFromCache(cacheStatus);
      					} else if (audioService.isPaused()) {
					    cacheStatus = CacheStatus.PAUSED;
      					    setStatusFromCache(cacheStatus);
				    	} else if (audioCacheService != null)  {
 			    	            cacheStatus = audioCacheService.getStatus(getCurrentUri());
                            	            setStatusFromCache(cacheStatus);
				        }
				    } else if (audioCacheService != null)  {
				        cacheStatus = audioCacheService.getStatus(getCurrentUri());
                		    	setStatusFromCache(cacheStatus);
 			    	    }                
		                    updateMenuItems();
			        }
			    }, 4500);
			}

			Toast.makeText(Podcast24818_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
	        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    if (fromUri.equals(getCurrentUri())) {
			setStatusFromCache(CacheStatus.CANCELLED);
                	updateMenuItems();
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
	        String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    if (fromUri.equals(getCurrentUri())) {
			String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
			    setStatusMessage(context.getString(R.string.error_message, errorMessage));
			} else {
	    		    setStatusFromCache(CacheStatus.ERROR);
			}
			updateMenuItems();
		    }
		}
	    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
		if (fileName != null && fileName.length() > 0) {
		    if (fileName.equals(getCurrentUri())) {
			String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
			if (status != null) {
	    		    // The STATUS extra must name a CacheStatus constant, because Enum.valueOf
	    		    // accepts nothing else.
	    		    CacheStatus cacheStatus = CacheStatus.valueOf(status);
	    		    setStatusFromCache(cacheStatus);
	    	            updateMenuItems();
			}
	    	    }
	    	}
	    }
	}
    }
   
    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileName) 
    {
	if (audioCacheService != null) {
	    return audioCacheService.getStatus(fileName);
	}    
	return CacheStatus.NONE;
    }
	    
    private void updateStatus(String fromUri)
    {
	if (audioCacheService != null) {
  	    CacheStatus status = audioCacheService.getStatus(fromUri);
	    setStatusFromCache(status);
	}    
    }
    
    /**
     * The cache's status wins unless it is NONE. For example, cache DOWNLOADED while playing shows
     * DOWNLOADED; cache NONE while playing shows PLAYING.
     */
    private CacheStatus resolveCacheStatus(String fromUri, CacheStatus playlistStatus)
    {
 	CacheStatus cacheStatus = CacheStatus.NONE;
	if (audioCacheService != null) {
 	    cacheStatus = audioCacheService.getStatus(fromUri);
	}        
        if (cacheStatus == CacheStatus.NONE) {
 	    cacheStatus = playlistStatus;
        }
	return cacheStatus;
    }
	    
    private void setStatusMessage(String status) 
    {
	if (statusText == null) {
    	    statusText = (TextView)findViewById(R.id.status_text);
        }
	if (statusText != null) {
	    statusText.setText(status);
	}
    }

    private void setCurrentTime(String text) 
    {
	if (currentTimeText == null) {
	    currentTimeText = (TextView)findViewById(R.id.time_current);
        }
	if (currentTimeText != null) {
	    currentTimeText.setText(text);
	}
    }

    private void setTotalTime(String text) 
    {
	if (totalTimeText == null) {
	    totalTimeText = (TextView)findViewById(R.id.time_total);
        }
	if (totalTimeText != null) {
	    totalTimeText.setText(text);
	}
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setStatusFromCache(CacheStatus status)
    {
	if (statusText == null) {
    	    statusText = (TextView)findViewById(R.id.status_text);
        }
	if (statusText != null) {
	    if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
		statusText.setText("");
	    } else {
	    	statusText.setText(status.getLabel(this));
	    }
	}
    }

    /**
     * Puts the seek bar and current time back to the start without touching the stored progress.
     */
    private void resetProgress()
    {
	if (seekBar == null) {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
	    seekBar.setProgress(0);
	}
	setCurrentTime("0:00");
    }

    /**
     * Seek bar value in milliseconds, or 0 when the bar is not in the layout; playWithMode sends
     * it as the starting position.
     */
    private int getSeekProgress()
    {
	if (getSeekBar() != null) {
	    return seekBar.getProgress();	    
	}
	return 0;
    }

    private void updateGotoTrackItem()
    {
	if (gotoCurrentTrackItem != null) {
	    boolean isEnabled = gotoCurrentTrackItem.isVisible();
	    // Visible only when the player runs this playlist and the playlist's current index differs
	    // from the shown track.
	    boolean enable = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentPlaylistTrack());
	    if (isEnabled != enable) {
		gotoCurrentTrackItem.setVisible(enable);
	        supportInvalidateOptionsMenu();
    	    }
        }
    }
    
    /**
     * True when the player holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean isCurrentPlaylistTrack()
    {
	return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isPlaylistActive: the player's track index must also equal the shown track.
     */
    private boolean isPlayingThisTrack()
    {
	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }
	
    /**
     * Plays the shown track. A cached remote track plays from the cache. A remote uncached track
     * streams in STREAM mode, and in other modes starts a download that plays when done. Local
     * files and assets play directly. Each path first stores the seek bar position as the track's
     * progress.
     */
    private void playWithMode(PlayMode playMode)
    {
	if (playlist != null && playlist.isValidIndex(trackIndex)) {
       	    if (audioService != null) {
		// The player gets this playlist first, so TRACK_INDEX in the PLAY intent refers to it.
		audioService.setPlaylist(playlist);
	        audioService.playerType = 2;
	        audioService.setAutoPlay(true);
            }

	    AudioItem track = playlist.getItem(trackIndex);
	    if (track != null) {
	        if (!track.isLocalFile() && !track.isAsset()) {
		    if (!track.isLiveStream() && track.isRemote()) {
			if (audioCacheService != null) {	        
			    // Already in the cache: play the cached file
			    if (audioCacheService.isCached(track.uri)) {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	
			        int seekPos = getSeekProgress();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			        audioCacheService.setProgress(track.uri, seekPos);
			        CacheStatus cacheStatus = CacheStatus.PLAYING; 			    
		    		// The label starts as PLAYING but shows STREAMING when the player is already
		    		// streaming this same track.
		    		if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    	    	    cacheStatus = CacheStatus.STREAMING;
				}
                    	    	setStatusFromCache(cacheStatus);
				startAndBind(intent);
				   
				return;
			    } else if (playMode == PlayMode.STREAM) {
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

	        		int seekPos = getSeekProgress();
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
			        audioCacheService.setProgress(track.uri, seekPos);
			        CacheStatus cacheStatus = CacheStatus.STREAMING; 			    
			    	if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                	    	    cacheStatus = CacheStatus.PLAYING;
			    	}
	                    	setStatusFromCache(cacheStatus);

 				startAndBind(intent);
				    
				return;           
			    } else if (isDownloadable(track.uri)) {
				String fromUri = track.uri;
				if (fromUri != null && fromUri.length() > 0) {
				    // Downloads need external storage; without it only a toast is shown.
				    if (!StorageUtils.isExternalStorageAvailable()) {
				        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    } else {
			        	int progress = getSeekProgress();
				        audioCacheService.setProgress(track.uri, progress);
	    				// The download is started with autoplay true, so playback begins once the
	    				// file is in the cache.
	    				if (!audioCacheService.startDownload(fromUri, true)) {
    			    		    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    					}
	        		    }
    		    	        }
    				return;
			    }
			} else {
		    	    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		    }
		} else {
		    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
	    	    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);            
			
 		    int progress = getSeekProgress();
		    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
		    if (audioCacheService != null) {
		        audioCacheService.setProgress(track.uri, progress);
		    }
                    
 	            setStatusFromCache(CacheStatus.PLAYING);

		    startAndBind(intent);
		}
	    }
	}
    }

    /**
     * Starting the service lets playback continue after the activity unbinds, and binding is
     * requested only when not yet connected. When already connected, the UI is redrawn right away
     * instead.
     */
    private void startAndBind(Intent intent)
    {
	startService(intent);
	if (!audioServiceConnected) {
	    bindingRequested = true;
    	    bindService(intent, audioConnection, BIND_AUTO_CREATE);
	} else {
	    refreshPlaybackUi();
	}
    }
}
