/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete or share it. In onStart the activity takes the playlist from
 * Podcast24941_PlaylistManager, binds AudioService and AudioCacheService, and registers three
 * local broadcast receivers; onStop undoes each of these, so the service references and receivers
 * are live only between the two calls. Playback commands go to AudioService as intents, while
 * cache actions use the bound cache service when it exists and an intent otherwise. Broadcasts
 * from the services are filtered to the shown episode's URI and then refresh the status text, seek
 * bar, play/pause buttons and menu items, all driven by the shared trackIndex and playlist fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Screen for a single episode; the episode shown is the playlist item at trackIndex, and most
 * methods read both fields together with the two service references.
 */
public class Podcast24941_Episode extends AndromoActivity
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Set only once onServiceConnected has unwrapped a live service, and cleared on disconnect and
     * in onStop; startPlaybackService and onStart use it to decide whether to bind.
     */
    private boolean audioServiceConnected;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
     * bindService while the first request is still outstanding.
     */
    private boolean audioBindPending;
    /**
     * Bound AudioService instance, or null before connection and after onStop; every use is
     * guarded by a null check or a helper that checks it.
     */
    private AudioService audioService;
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Marked true on connection even if the binder's reference turned out to be empty, and cleared
	 * in onStop together with cacheBindPending.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
    /**
     * Index of the episode shown, or -1 when none has been shown yet; only showTrack changes it
     * after creation, and only to an index whose item exists.
     */
    private int trackIndex = -1;
    /**
     * Shared playlist; when the audio service already holds an equal playlist, this field is
     * replaced by the service's own instance so both sides see the same current index.
     */
    private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Resolved once in onCreate from the parent podcast activity's name and used only to build the
     * analytics category in showTrack.
     */
    int preferenceIndex = -1;

    /**
     * Static, so the ad-gating state is shared by all instances of this screen.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Controls whether the share action is pinned to the app bar or removed from the options menu.
     */
    private boolean showShareOption = true;

    /**
     * Play mode used by the play button and the plain play menu item; STREAM until onStart reads
     * the user's preference.
     */
    private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Bound to the main thread's looper at construction; used to restore the status text a few
	 * seconds after a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static switch that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;

    private MenuItem gotoTrackItem;

    /**
     * Colour used to tint the play/pause icons and the header texts; applyTextColor overwrites it.
     */
    private int textColor = 0xDFFFFFFF;

    private int headerColor;

    /**
     * A white background is treated as no theme colour, so the layouts keep their own background;
     * any other colour is stored in headerColor and painted on the controls bar and episode
     * header. The text colour is applied in every case.
     */
    @Override
    protected void applyThemeColors(int backgroundColor, int textColor)
    {
        if(backgroundColor != Color.WHITE)
        {
            headerColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(headerColor);
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if(layout != null)
                layout.setBackgroundColor(headerColor);
        }

        applyTextColor(textColor);
    }

    /**
     * White means the theme default: the colour is read from the toolbar_theme attribute, and if
     * that attribute resolves to 0 textColor keeps its previous value rather than becoming white.
     * onCreate calls this with white, so the starting colour comes from the theme.
     */
    private void applyTextColor(int text_color)
    {
        if(text_color == Color.WHITE)
        {
            int theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(theme_id != 0)
            {
                text_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
                textColor = text_color;
            }
        }
        else
        {
            this.textColor = text_color;
        }

        // SRC_IN keeps only the icon's shape and paints it in the text colour, so the play and
        // pause glyphs match the labels.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(textColor);
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null)
            statusView.setTextColor(textColor);
        timeView = (TextView)findViewById(R.id.time_total);
        if(timeView != null)
            timeView.setTextColor(textColor);

        TextView descriptionView = (TextView)findViewById(R.id.track_text);
        if(descriptionView != null)
            descriptionView.setTextColor(textColor);

        descriptionView = (TextView)findViewById(R.id.date_text);
        if(descriptionView != null)
            descriptionView.setTextColor(textColor);
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Ad visibility is decided by the shared static gate under the key "none".
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

    @Override
    protected void setContentLayout()
    {
    	setContentView(R.layout.audio_episode_main);
    }

    /**
     * The banner goes into contentAdLayout after the base class has loaded its own ads.
     */
    @Override
    public void loadAds()
    {
        super.loadAds();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
    }
	
    @Override
    protected boolean isHomeActivity()
    {
        return true;
    }

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's playlist, and on disconnect it drops the reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
            // The service is reached through a reference held by ServiceBinder; if that reference
            // is already cleared, the method returns early and audioServiceConnected stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if(audioService == null)
                return;

            audioServiceConnected = true;

            // Called before the playlist is reconciled, so the seek bar reflects the service's
            // current state straight away; TRACK_CHANGED and STATE_CHANGED broadcasts refine it
            // later.
            setupSeekBar();
            
            // Three cases: the service is empty and takes this playlist; the service holds an
            // equal playlist and this screen adopts the service's instance; or the service holds a
            // different playlist that is idle and is replaced. A different playlist that is
            // preparing, playing or paused is left alone, and this screen then keeps its own
            // instance.
            if(playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
                    // No playlist is loaded into the audio service, so load the current one
					audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen writes here and in playEpisode, sends
                    // in PLAY intents, and tests when adopting the service's playlist and in the
                    // state-change receiver.
                    audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					// The service already holds this playlist, so share its instance
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
					&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
					&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
				{
					// A different playlist is loaded but idle, so it can be replaced
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
				}
				
				// audioService is now set, so the options menu is rebuilt and onPrepareOptionsMenu
				// can decide whether the go-to-current-track item is shown.
				supportInvalidateOptionsMenu();

				// After a reconnect to a paused service, the time text starts blinking again, but
				// only if the paused item is the episode on screen.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if(audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
                        if(item != null && item.isSameAs(audioService.getCurrentItem()))
                        {
                            startBlinking();
                        }
					}
				}
			}
			else
			{
				// No playlist yet, so adopt the service's one if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reached when no playlist was found in onStart: the service's playlist is taken
                // only if it is non-empty, was set with player type 2, and its owner name equals
                // or is contained in this class's full name.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String caller_name = getClass().getName();
                    if(caller_name.equals(servicePlaylist.ownerName) || caller_name.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
			}
        }

        // Only the reference and the connected flag are cleared; the binding itself stays
        // registered until onStop unbinds it.
        @Override
        public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * startService comes first, so the service keeps running after onStop unbinds it. When no
     * binding exists yet, a bind is requested and the connection callback sets up the seek bar.
     * When already bound, the seek bar is set up straight away.
     */
    private void startPlaybackService(Intent intent)
    {
        startService(intent);
        if(!audioServiceConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    /**
     * Connection to AudioCacheService; on connect it loads this podcast's cache data and brings
     * the status, saved progress and menu items up to date for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();  
			
			cacheServiceBound = true;
			
			if(audioCacheService != null)
			{
				// Selects the shared cache and then merges this podcast's own cache file into it;
				// onStart repeats the same pair of calls when it returns to an existing binding.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24941_cache.dat");

				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if(item != null)
					{
						updateCacheStatus(item.uri);

						// Stored progress is applied unless the audio service holds this playlist
						// and is on this exact track; in that case the live position already set
						// by setupSeekBar is kept.
						boolean use_history = true;
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if(playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex)
							{
								use_history = false;
							}
						}

						if (use_history)
						{
							updateSavedProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns false when the cache service is not bound. Otherwise it allows a download for any
     * status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR,
     * STREAMING and PAUSED all allow one.
     */
    private boolean canDownload(String fileName)
    {
    	if(audioCacheService == null)
    		return false;

    	CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
    	return status != CacheItem.CacheStatus.QUEUED
    		&& status != CacheItem.CacheStatus.DOWNLOADING
    		&& status != CacheItem.CacheStatus.DOWNLOADED
    		&& status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Adds an item only when its id is not already in the menu, so repeated requests for the same
     * id never produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title_id)
    {
    	if(menu.findItem(id) == null)
    		menu.add(0, id, 0, title_id);
    }
	
	/**
	 * Long-press menu for the play, pause and buttons views registered in onCreate. Without both a
	 * bound cache service and a playlist it shows only the header. Ids are 11 download and play,
	 * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19
	 * delete, all handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info)
	{
		super.onCreateContextMenu(menu, view, menu_info);
		
		if(menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// Branch for a downloadable episode that has no local copy yet; episodes that are
			// local, cannot be downloaded or are missing fall through to the plain play/pause/stop
			// branch.
			if(item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentItemUrl()))
			{
				if(downloadEnabled && canDownload(getCurrentItemUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentItemUrl()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String item_url = getCurrentItemUrl();
				// Stream is offered unless the cache already reports this URI as streaming,
				// downloading, downloaded, playing or paused.
				boolean show_stream = true;
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(item_url);
					if (status == CacheItem.CacheStatus.STREAMING
						|| status == CacheItem.CacheStatus.DOWNLOADING
						|| status == CacheItem.CacheStatus.DOWNLOADED
						|| status == CacheItem.CacheStatus.PLAYING
						|| status == CacheItem.CacheStatus.PAUSED)
				    {
						show_stream = false;
				    }
				}

				if (show_stream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if(isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
                // With no audio service, isPlayingCurrentTrack returns false, so the condition
                // short-circuits before audioService is dereferenced and the play item is always
                // added.
                if ( audioService==null )
                {
                    if(isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        // Refuse to create a 'play' item only if this episode is playing
                    }
                    else
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if(isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        // Refuse to create a 'play' item only if this episode is playing
                    }
                    else
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
			}

			// Rewind appears only once the seek bar has moved past the start.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete depends only on a local file existing, so it also appears for episodes
			// outside the downloadable branch.
			if(audioCacheService.hasLocalFile(getCurrentItemUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

    /**
     * Carries out the context-menu ids built in onCreateContextMenu; any other id goes to the base
     * class, and every handled id returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	Intent intent;

        int id = item.getItemId();
 		switch(id)
		{
			// Download and play: a PendingIntent that later plays this track is built with a fresh
			// request code from RequestCodes.next(), so it is not merged with an earlier
			// PendingIntent for an equal intent. It is given to the bound cache service, or sent
			// inside a DOWNLOAD intent with AUTOPLAY true when the service is not bound.
			case 11:
				if(playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);

					if(episode != null)
					{
						int request_code = RequestCodes.next();
						PendingIntent play_intent = Podcast24941.createPlayPendingIntent(this, playlist, trackIndex, episode.title, request_code);

						if(audioCacheService != null)
						{
							audioCacheService.startDownloadWithAutoplay(getCurrentItemUrl(), false, true, play_intent);
						}
						else
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", play_intent);
							startService(intent);
						}

						Analytics.logEvent("Podcast Episode", "Play", "Podcast24941");
					}
				}
				break;
			// Plain download; the intent path sets AUTOPLAY false so nothing plays when the
			// download finishes.
			case 12:
				if(audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentItemUrl(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          	     	startService(intent);
        		}
				break;
			// Cancel works only through the bound service; there is no intent path, so it does
			// nothing while the cache service is unbound.
			case 13:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentItemUrl());
				break;
			// Stream forces PlayMode.STREAM, whereas the plain play entry below uses the mode read
			// from preferences.
			case 14:
				playEpisode(PlayMode.STREAM);
				
				Analytics.logEvent("Podcast Episode", "Play", "Podcast24941");
				break;
			case 15:
				playEpisode(streamMode);

				Analytics.logEvent("Podcast Episode", "Play", "Podcast24941");
				break;
			case 16:
				if(isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				break;
			// Stop is sent whenever the service holds this playlist, even if it is on a different
			// track of it.
			case 17:
				if(isPlaylistPlaying())
				{
    				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// Rewind seeks the service to 0 whatever track of this playlist it is on, stores 0 as
			// that current item's progress, and resets the visible bar only when that item is the
			// shown episode.
			case 18:
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);
	
					if(audioCacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						
						if(current != null)
							audioCacheService.setProgress(current.uri, 0);
					}
	
					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
       	        		seekBar.setProgress(0);
       	        		setCurrentTimeText("0:00");
					}
				}
				break;
			case 19:
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentItemUrl());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
          	     	startService(intent);
        		}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
    }

    /**
     * The download, cancel, delete and go-to-track items are kept in fields so later code can show
     * or hide them without the Menu; they stay null until the menu is first created, which is why
     * every user checks them for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	
	    downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);


		// Ends with the base class's createOptionsMenu helper, using the same inflater.
		return super.createOptionsMenu(menuInflater, menu);
    }
	
	/**
	 * The go-to item is visible only when the service holds an equal playlist whose current index
	 * is set and differs from the one shown; for example, shown track 3 and current track 5 shows
	 * it. The download items follow the cache: download when downloadable, not local and
	 * canDownload allows; cancel while queued or downloading; delete when a local copy exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    if(gotoTrackItem != null)
	    {
    	    if(playlist == null || audioService == null)
    	    {
       	    	gotoTrackItem.setVisible(false);
       	    }
       	    else
       	    {
			   boolean playing_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
			   int current_track_index = playlist.getCurrentIndex();
       	    	gotoTrackItem.setVisible(playing_playlist && current_track_index != -1 && current_track_index != trackIndex);
       	    }
	    }
	    
	    if(downloadEnabled && audioCacheService != null && playlist != null)
	    {
	    	String fileName = getCurrentItemUrl();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean downloadable = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(fileName) == false;
	    	
		    if(downloadItem != null)
	    	    downloadItem.setVisible(downloadable && canDownload(fileName));
		    
		    if(cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));

			if(deleteItem != null)
		        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentItemUrl()));
	    }
		else
	    {
		    if(downloadItem != null)
	    	    downloadItem.setVisible(false);
		    if(cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(false);
		    if(deleteItem != null)
		    	deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Handles the app-bar actions; the delete, download, cancel, rewind and stop cases mirror the
     * matching context-menu ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Jumps to the playlist's current track; otherwise shows error_no_playlist when there
            // is no playlist, or no_current_track when the current index is -1.
            case R.id.goto_current_track:
            {
            	int msg_id = R.string.error_no_playlist;
            	
        	    if(playlist != null)
	       	    {
    	        	int track = playlist.getCurrentIndex();
					if(track != -1)
					{
            	        showTrack(track);
            	        return true;
					}
					else
    	    			msg_id = R.string.no_current_track;
            	}
    			
    			Toast.makeText(this, msg_id, Toast.LENGTH_LONG).show();
                return true;
	    	}
            case R.id.delete:
            {
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentItemUrl());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
          	     	startService(intent);
        		}
                return true;
            }
            case R.id.download:
            {
				if(audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentItemUrl(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentItemUrl());
        			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
          	     	startService(intent);
        		}
                return true;
            }
            case R.id.cancel_download:
            {
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentItemUrl());
                return true;
            }
            case R.id.rewind:
            {
				if(isPlaylistPlaying())
				{
					audioService.seekTo(0);
	
					if(audioCacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						
						if(current != null)
							audioCacheService.setProgress(current.uri, 0);
					}
	
					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
        	        	seekBar.setProgress(0);
       	        		setCurrentTimeText("0:00");
					}
				}
                return true;
            }
			case R.id.stop:
			{
				if(isPlaylistPlaying())
				{
    				intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
              	return true;
			}
            // Builds "title (artist, album, date) uri" from the fields that are present; for
            // example, artist A, empty album and an unparseable date give "T (A) uri". The
            // activity title is used only when there is no playlist at all. The date is formatted
            // with abbreviated month and weekday names.
            case R.id.share:
            {
                String message = "";
                String title = getTitle().toString();

                if(playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if(episode != null)
                    {
                        String episodeTitle = episode.title;

                        String artist = episode.artist;
                        String album = episode.album;
                        String year = episode.date;

                        boolean has_artist = artist != null && artist.length() > 0;
                        boolean has_album = album != null && album.length() > 0;
                        boolean has_year = year != null && year.length() > 0;

                        // Parts are joined with ", " only between fields that are present; a date
                        // that DateParser cannot parse is dropped, so the result can end up as "T
                        // () uri".
                        if(has_artist || has_album || has_year)
                        {
                            message = episodeTitle + " (";

                            if(has_artist)
                            {
                                message += artist;

                                if(has_album)
                                    message += ", " + album;

                                if(has_year)
                                {
                                    Date date = DateParser.parse(year);
                                    if(date != null)
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if(has_album)
                            {
                                message += album;

                                if(has_year)
                                {
                                    Date date = DateParser.parse(year);
                                    if(date != null)
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if(has_year)
                            {
                                Date date = DateParser.parse(year);
                                if(date != null)
                                    message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            episodeTitle = message + ")";
                        }

                        message = episodeTitle + " ";
                        message += episode.uri;
                    }
                    title = message;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getActivityType()
    {
    	return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle()
    {
    	return getString(R.string.Podcast24941_activity_title);
    }

    /**
     * Builds the screen: inflates the control bar, hooks up the buttons and their context menu,
     * resolves the preference index, restores or requests a track, and applies the theme text
     * colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24941_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in episode_controls
			// rather than taking the stub's id.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view==null) stub.setVisibility(View.GONE);
		}

		// Besides a tap listener, each control is registered for the context menu, so a long-press
		// opens the episode menu built in onCreateContextMenu.
		if (playButton==null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton==null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView==null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView!=null)
			registerForContextMenu(buttonsView);
		
	    if(preferenceIndex == -1)
       		preferenceIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24941");
		
	    int requested_track = -1;
        if(savedInstanceState != null)
	    {
	        // Restores the index saved under "Track" in onSaveInstanceState; onStart shows it once
	        // the playlist has been taken from the manager.
	        trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1)
	        	showTrack(trackIndex);
	    }
	    // The TRACK_INDEX extra is read here only when a playlist is already present; onStart
	    // repeats the lookup after it fetches the playlist.
	    if (playlist != null && trackIndex == -1)
	    {
			Intent intent = getIntent();

			if(intent != null)
			{
				requested_track = intent.getIntExtra("TRACK_INDEX", -1);
				
	            playlist = Podcast24941_PlaylistManager.getCurrentPlaylist();

                showTrack(requested_track);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.loadBanner(this, layout);

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White means "use the toolbar theme's text colour"; see applyTextColor.
		applyTextColor(Color.WHITE);
    }

	/**
	 * Stores the new intent, so the next onStart's getIntent sees it. The playlist is refreshed
	 * from the manager only if the manager has one, and the requested track is shown unless the
	 * extra is missing (-1).
	 */
	@Override
	public void onNewIntent(Intent intent)
    {
		if (intent==null)
			return;
		setIntent(intent);
        int requested_track = -1;
        Playlist servicePlaylist = Podcast24941_PlaylistManager.getCurrentPlaylist();
        if(servicePlaylist != null) playlist = servicePlaylist;
        requested_track = intent.getIntExtra("TRACK_INDEX", -1);
        if(requested_track != -1)
        {
            showTrack(requested_track);
		}
    }

    /**
     * Shows the episode at track_index and makes it the current one. An index with no item returns
     * before trackIndex is changed. After the text fields are filled, it refreshes cache status,
     * duration, saved progress, menu items and player state, then logs a "Show Track" event.
     */
    private void showTrack(int track_index)
    {
		if(playlist == null)
       	    return;

		AudioItem episode = playlist.getItem(track_index);
        if(episode == null)
        	return;

		trackIndex = track_index;

        String title = episode.title;
        String description = episode.description;

		String formattedDate = "";
	    if(episode.date != null && episode.date.length() > 0)
	    {
		    Date date = DateParser.parse(episode.date);
            Date today = new Date();

		    if(date != null)
		    {
			    // The date is shown relative to now at minute resolution with abbreviated units; a
			    // date string that DateParser cannot parse is shown as it is.
			    CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			    formattedDate = timeSpan.toString();
		    }
		    else
			    formattedDate = episode.date;
	    }
	    
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(titleView != null)
			titleView.setText(title);

        TextView trackText = (TextView)findViewById(R.id.track_text);

        if(trackIndex != -1 && playlist != null)
        {
            // Shown one-based; for example, index 0 in a 12-item playlist formats x_of_y with 1
            // and 12.
            String trackDetail = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText!=null)
            {
                trackText.setText(trackDetail);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if(trackText != null)
            trackText.setVisibility(View.GONE);


        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(formattedDate != null && formattedDate.length() > 0)
        {
        	if(dateText != null)
	        {
        		dateText.setText(formattedDate);
        		dateText.setVisibility(View.VISIBLE);
	        }
       	}
       	else if(dateText != null)
           dateText.setVisibility(View.GONE);

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if(descriptionView != null)
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistLabelView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		int artistLength = artist.length();
		if(artistLength > 0)
		{
			if(artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
			if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if(artistView != null)
			{
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistLabelView != null) artistLabelView.setVisibility(View.GONE);
			if(artistLineView != null) artistLineView.setVisibility(View.GONE);
			if(artistView != null) artistView.setVisibility(View.GONE);
		}

		updateCacheStatus(episode.uri);
		
		// The download progress bar stays visible only while this episode is downloading;
		// FileDownloaderReceiver shows it again on each PROGRESS broadcast.
		if(getCacheStatus(episode.uri) != CacheItem.CacheStatus.DOWNLOADING)
	    {
	    	hideDownloadProgress();
	    }

        // The duration is in seconds while the seek bar works in milliseconds, so 300 s gives a
        // maximum of 300000. A duration of 0 or less leaves both the total text and the maximum
        // unchanged.
        if(episode.duration > 0)
        {
        	setTotalTimeText(TimeFormatter.formatSeconds(episode.duration));
            
            if(getSeekBar() != null)
            {
                seekBar.setMax(episode.duration * 1000);
            }
        }

		updateSavedProgress(episode.uri);

		updateGotoTrackItem();
		updateMenuItems();

		// Runs last so the play buttons and status reflect the service's state after the texts
		// above have been reset for the new track.
		syncPlaybackState();
		
		
        Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(this, preferenceIndex) + ")", "Show Track", title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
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

    /**
     * Stops the blink timer before the activity is torn down, so it does not keep toggling the
     * time text after the screen has gone.
     */
    @Override
    public void onDestroy()
	{
        blinker.stop();
        super.onDestroy();
	}

    private boolean isDownloading(String url)
    {
    	if(audioCacheService == null)
    		return false;
    	else
    		return audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    /**
     * Used for the cancel entries; unlike isDownloading it also counts a download that is still
     * waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String url)
    {
    	if(audioCacheService == null)
    		return false;
    	else
    	{
    		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
    		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    	}
    }

    /**
     * A null or empty name never matches, so broadcasts without a URI are ignored; when no episode
     * is shown the current URL is "" and nothing matches either.
     */
    private boolean isCurrentFile(String fileName) // Checks if the passed file is the one being displayed in the Activity
    {
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl());
    }
    
    /**
     * Reports NONE when the cache service is not bound, so showTrack then hides the download
     * progress.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName)
    {
		if(audioCacheService != null)
    		return audioCacheService.getStatus(fileName);
    	else
    		return CacheItem.CacheStatus.NONE;
    }
    
	private void setStatusMessage(String message)
	{
		if(statusText == null)
        	statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
        	statusText.setText(message);
	}
    
    private void updateCacheStatus(String fileName)
    {
    	if(audioCacheService != null)
    	{
	    	CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
    		updateStatusText(status);
    	}
    }
    
    /**
     * STOPPED and READY blank the status line; every other status shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status)
    {
   		if(statusText == null)
   			statusText = (TextView)findViewById(R.id.status_text);
   		if(statusText != null)
   		{
   			if (status==CacheItem.CacheStatus.STOPPED || status==CacheItem.CacheStatus.READY)
	   			statusText.setText("");
	   		else
	   			statusText.setText(status.getLabel(this));
	   	}
    }
    
    /**
     * Returns 0 when there is no seek bar. playEpisode sends this value as SEEK_TO and stores it
     * as progress, so playback starts wherever the bar stands.
     */
    private int getSeekPosition()
    {
    	int seek_position = 0;
   		if(getSeekBar() != null)
        {
   			seek_position = seekBar.getProgress();
        }

    	return seek_position;
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex (for example -1), never null.
     */
    private String getCurrentItemUrl()
    {
    	String file_name = "";
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				file_name = item.uri;
		}

    	return file_name;
    }
    
    /**
     * Does nothing while the cache service is unbound, leaving the bar as it is.
     */
    private void updateSavedProgress(String fileName)
    {
   		if(audioCacheService != null)
	    {
	    	// Get the saved play progress
	    	// That way, we resume where we left off instead of restarting
	    	int progress = audioCacheService.getProgress(fileName);
			// A stored progress of 0 or less resets the seek bar and time text to the start.
			if(progress > 0 && getSeekBar() != null)
            {
				seekBar.setProgress(progress);
       	        setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
				resetProgress();
            }
	    }
    }
    
    private void hideDownloadProgress()
    {
    	if(downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
    }
    
   	private void setTotalTimeText(String time)
    {
    	if(totalTimeText == null)
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	if(totalTimeText != null)
    		totalTimeText.setText(time);
    }
    
    private void setCurrentTimeText(String time)
    {
    	if(currentTimeText == null)
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	if(currentTimeText != null)
    		currentTimeText.setText(time);
    }
    
    private SeekBar getSeekBar()
    {
    	if(seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);

    	return seekBar;
    }

    /**
     * Says nothing about whether audio is actually playing or which track the service is on.
     */
    private boolean isPlaylistPlaying()
    {
        // Returns TRUE if the audio service holds this activity's playlist
    	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index; the service's trackIndex is not
     * consulted.
     */
    private boolean isCurrentTrack()
    {
    	return this.playlist != null && this.playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist and its trackIndex equals the shown track, whether
     * it is playing, paused or stopped; callers add isPlaying or isPaused where needed.
     */
    private boolean isPlayingCurrentTrack()
    {
    	boolean ok = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    	return ok;
    }
    
    /**
     * The PAUSED status is written to the cache first, and the PAUSE intent is sent only when the
     * service is on this exact track.
     */
    private void pausePlayback()
    {
    	if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
    	{
	    	if(audioCacheService != null)
    			audioCacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PAUSED);

	        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        	startService(intent);
        }
    }
    
    /**
     * Starts the shown episode. If bound, the service gets this playlist with player type 2 and is
     * activated. Local or asset items play at once. Live streams get no action here. Downloadable
     * items play from the cache when a local copy exists, stream in STREAM mode, and otherwise
     * start a download. A download is attempted only when canDownload allows it.
     */
    private void playEpisode(PlayMode play_mode)
    {
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

			AudioItem episode = playlist.getItem(trackIndex);
			if(episode != null)
			{
				if(episode.isLocalFile() || episode.isAsset())
				{
					Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					// The seek position is stored in the cache as well as sent as SEEK_TO, so the
					// stored and requested resume points agree.
					int seek_position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek_position);
					
					if(audioCacheService != null)
						audioCacheService.setProgress(episode.uri, seek_position);
					updateStatusText(CacheItem.CacheStatus.PLAYING);
                    
	                startPlaybackService(intent);
				}
				else if(episode.isLiveStream() == false)
				{
					if(episode.isDownloadable())
					{
						if(audioCacheService != null)
						{
							if(audioCacheService.hasLocalFile(episode.uri))
							{
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seek_position = getSeekPosition();
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek_position);

								audioCacheService.setProgress(episode.uri, seek_position);
								CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
								// Status is PLAYING for a local copy unless the service is
								// currently streaming this same file, in which case it shows
								// STREAMING.
								if (audioService != null)
								{
									if (isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming())
									{
										status = CacheItem.CacheStatus.STREAMING;
									}
								}
								updateStatusText(status);
                   			 
    	                		startPlaybackService(intent);
							}
							else if(play_mode == PlayMode.STREAM)
							{
								Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
								int seek_position = getSeekPosition();
                        		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seek_position);
								
								audioCacheService.setProgress(episode.uri, seek_position);
								// Status is STREAMING unless the service is already playing this
								// file from a local copy, in which case it shows PLAYING.
								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
								if (audioService != null)
								{
									if (isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile())
									{
										status = CacheItem.CacheStatus.PLAYING;
									}
								}
								updateStatusText(status);
                    			
    	                		startPlaybackService(intent);
							}
							else if(canDownload(episode.uri))
							{
								String url = episode.uri;

								if(url != null && url.length() > 0)
								{
									if(StorageUtils.isExternalStorageAvailable())
									{
										int seek_position = getSeekPosition();
										audioCacheService.setProgress(episode.uri, seek_position);
										// The position is saved before the download starts, so
										// playback after the download resumes from the bar's
										// position; a refused start shows an error toast.
										if (audioCacheService.startDownload(url, true)==false)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }
	
	/**
	 * Shows exactly one of play or pause and gives the whole buttons area the matching tap
	 * listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayButtons(boolean playing)
    {
    	if(playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
	    if(pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if(buttonsView == null)
    	    buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			buttonsView.setOnClickListener(playing == false ? playClickListener : pauseClickListener);
        
		if(playButton != null)
    	    playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
    	    pauseButton.setVisibility(playing == false ? View.GONE : View.VISIBLE);
    }

    final class PlayClickListener implements View.OnClickListener
	{
        @Override
        public void onClick(View view)
		{
            playEpisode(streamMode);

			Analytics.logEvent("Podcast Episode", "Play", "Podcast24941");
        }
    }

    final class PauseClickListener implements View.OnClickListener
	{
        @Override
        public void onClick(View v)
		{
        	pausePlayback();
		}
    }

    private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Changes the item and rebuilds the menu only when the wanted visibility differs from the
     * current one, to avoid needless menu rebuilds.
     */
    private void updateGotoTrackItem()
    {
        if(gotoTrackItem != null)
        {
        	boolean is_visible = gotoTrackItem.isVisible();
	        boolean should_be_visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && isCurrentTrack() == false;

			if(is_visible != should_be_visible)
			{
        		gotoTrackItem.setVisible(should_be_visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * Brings the play buttons, blinking and status text in line with the service's current state,
     * in the same way the STATE_CHANGED handler does; it returns early when no service is bound.
     */
    private void syncPlaybackState()
    {
        if(audioService == null)
            return;

        updatePlayButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinking();
            // The cache's own status wins when it has one, so a downloaded file that is playing
            // shows DOWNLOADED.
            updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            // "Buffering" appears only for downloadable items without a local copy; local items
            // keep whatever status text they already had.
            stopBlinking();

            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Sets only the position and time text back to the start; the seek bar's maximum is left as it
     * was.
     */
    private void resetProgress()
    {
    	if(seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
        	seekBar.setProgress(0);
		}
        setCurrentTimeText("0:00");
    }

    /**
     * Each tick sets the time text from timeTextVisible and then flips it; that field starts
     * false, so the first tick hides the text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
        @Override
        public void run()
		{
            if (currentTimeText!=null)
            {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    private boolean timeTextVisible = false;

    private void startBlinking()
    {
    	if(blinker != null)
    		blinker.start();
    }

    /**
     * Acts only once the time view has been looked up; it then stops the timer and forces the text
     * visible, so a stop in mid-blink never leaves the time hidden.
     */
    private void stopBlinking()
    {
		if(blinker != null && currentTimeText != null)
		{
			blinker.stop();
	    	currentTimeText.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Applies the same download, cancel and delete rules as onPrepareOptionsMenu, except that
	 * cancel shows only while DOWNLOADING and not while QUEUED. The menu is rebuilt only if at
	 * least one item actually changed.
	 */
	private void updateMenuItems()
    {
		boolean menu_changed = false;

        if(audioCacheService != null && playlist != null)
        {
	    	String fileName = getCurrentItemUrl();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean downloadable = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(fileName) == false;
	
		    if(downloadItem != null)
		    {
			    boolean is_visible = downloadItem.isVisible();
			    boolean should_be_visible = downloadable && canDownload(fileName);
				if(is_visible != should_be_visible)
				{
			    	downloadItem.setVisible(should_be_visible);
		    		menu_changed = true;
		    	}
		    }
		    
		    if(cancelDownloadItem != null)
		    {
			    boolean is_visible = cancelDownloadItem.isVisible();
			    boolean should_be_visible = downloadable && isDownloading(fileName);
				if(is_visible != should_be_visible)
				{
			    	cancelDownloadItem.setVisible(should_be_visible);
		    		menu_changed = true;
		    	}
			}

			if(deleteItem != null)
			{
			    boolean is_visible = deleteItem.isVisible();
			    boolean should_be_visible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentItemUrl());
				if(is_visible != should_be_visible)
				{
			    	deleteItem.setVisible(should_be_visible);
		    		menu_changed = true;
		    	}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
			    downloadItem.setVisible(false);
		    	menu_changed = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
			    cancelDownloadItem.setVisible(false);
		    	menu_changed = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
			    deleteItem.setVisible(false);
		    	menu_changed = true;
			}
		}

		if(menu_changed)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Looks the bar up again on every call because onStop clears the field. When the service has
	 * this track prepared, it shows the live duration and position and starts the one-second
	 * updater while playing. Otherwise it shows the cache's saved progress. It then installs the
	 * drag listener and updates the play buttons.
	 */
	private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null)
		{
			boolean is_playing_current_track = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
            boolean is_media_loaded = audioService.isPrepared() && is_playing_current_track;

            if(is_media_loaded)
            {
				seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String position_text = "0:00";
                if(position > 0)
                {
                    seekBar.setProgress(position);
	    		    position_text = TimeFormatter.format(position);
				}
				else
				{
                    seekBar.setProgress(0);
	    		}
				setCurrentTimeText(position_text);
	    		
	    		int duration = audioService.getDuration();
	    		String duration_text = "0:00";
 	    		if(duration > 0)
 	    			duration_text = TimeFormatter.format(duration);
				setTotalTimeText(duration_text);
				
				if(audioService.isPlaying())
                {
                    // The runnable is posted through the bar, so it runs on the UI thread; it
                    // schedules itself again for as long as playback continues.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else
            {
				AudioItem item = null;
				if(playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if(audioCacheService != null && item != null)
			    {
			    	// Get the saved play progress
			    	// That way, we resume where we left off instead of restarting
					int progress = audioCacheService.getProgress(item.uri);
					String position_text = "0:00";
					if(progress > 0)
		            {
						seekBar.setProgress(progress);
						position_text = TimeFormatter.format(progress);
		            }
		            else
                	{
                		seekBar.setProgress(0);
	                }
					setCurrentTimeText(position_text);
				}
				else
				{
					seekBar.setProgress(0);
				}
            }
   
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Dragging seeks the service only when it is on this track, but the new
                    // progress is always stored, so a later play starts from the dragged point.
                    if(fromUser && audioService != null)
                    {
						if (( playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex)
	                    {
                       		audioService.seekTo(progress);
                       	}

                       	setCurrentTimeText(TimeFormatter.format(progress));

						if(audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentItemUrl(), progress);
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

            updatePlayButtons(audioService.isPlaying() && is_playing_current_track);
        }
    }
	
	/**
	 * Reacts to cache broadcasts; each branch ignores URIs other than the shown episode's and then
	 * refreshes the status and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
    	        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
    	        
    	        // Only a load of one of the two cache files this screen selects and merges
    	        // triggers a refresh.
    	        if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24941_cache.dat")))
    	        	updateMenuItems();
    	    }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
    	        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(url != null && url.length() > 0 && url.equals(getCurrentItemUrl()))
    	        {
					updateMenuItems();
    	        }
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        	        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        	{
    	        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(url != null && url.length() > 0 && url.equals(getCurrentItemUrl()))
    	        {
					// Download finished or already present: the progress bar is hidden, the menu
					// refreshed and the status set to DOWNLOADED before the cache entry is
					// updated.
					hideDownloadProgress();
					
					updateMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					
					// Make sure the progress is recorded, and the status is marked as 'downloaded'
		            if (audioCacheService != null && playlist != null)
		            {
						// -1 means no audio service on this track, in which case only the status is stored and
						// the saved progress is left alone.
						int seek_position = -1;
						if(isPlayingCurrentTrack())
						{
						 	// When the service is on this track, the live playback position is
						 	// saved along with the DOWNLOADED status, so the resume point survives
						 	// the change of status.
						 	seek_position = audioService.getPosition();
						}
						
						if(seek_position != -1)
						{
							audioCacheService.setProgressWithStatus(url, seek_position, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
						}
		            }
				}
        	}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
        	{
    	        String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(url != null && url.length() > 0 && url.equals(getCurrentItemUrl()))
				{
					// Shows "deleted" for 4500 ms, then restores the status from the player
					// (playing or paused) or from the cache, and refreshes the menu, since the
					// delete can change which download items apply.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					 if (handler!=null)
					 {
						 handler.postDelayed(new Runnable()
						 {
							@Override
							public void run()
							{
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if(audioService.isPaused())
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if(audioCacheService != null)
		    					        updateStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
                                }
                                else if(audioCacheService != null)
                                    updateStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
		    					
		    					updateMenuItems();
							}
						 }, 4500);
					 }
					 Toast.makeText(Podcast24941_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
        	else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
        	{
    	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					
					updateMenuItems();
				}
			}
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
    	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()))
				{
    	            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    	            
					if(message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					
					updateMenuItems();
				}
			}

            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
    	        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

    	        if(filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl()))
				{
					String status_string = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if(status_string != null)
					{
						// The extra must hold the exact name of a CacheStatus constant; valueOf
						// throws IllegalArgumentException for any other text.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(status_string);
						
						updateStatusText(status);
						
						updateMenuItems();
					}
				}
			}

    	}
	}
	
    /**
     * Reacts to player broadcasts about state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
				String state_string = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				
				int player_type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem current_item = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The reported state counts as belonging to another screen unless the player type
                // is 2, a playlist and current item exist, the playlist's current index is the
                // shown track, and that item matches; for example, shown track 3 with current
                // index 4 resets the controls to look stopped.
                boolean is_transferred = player_type != 2 || playlist == null
                        || current_item == null || (playlist.getCurrentIndex() != trackIndex
                        || current_item.isSameAs(playlist.getCurrentItem()) == false);

                if(is_transferred)
                {
                    // The reported state is not about the episode shown here
					resetProgress();
					updatePlayButtons(false);
                    stopBlinking();
			    }
                else
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, or
                    // valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);

					updatePlayButtons(state == AudioService.PlaybackState.Playing);
					
					if (state == AudioService.PlaybackState.Playing)
					{
					    setupSeekBar();
						
						stopBlinking();
						
                        updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						
						updateStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
					    resetProgress();

						stopBlinking();
						
						updateStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED));
					}
					else if(state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}

					// Only a change to Playing can make this playlist the active one, so only then
					// is the go-to-track item re-evaluated.
					if(AudioService.PlaybackState.valueOf(state_string) == AudioService.PlaybackState.Playing)
                	{
						updateGotoTrackItem();
                	}
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Service has sent a message containing the new seek position of the current file
                String from_uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if(isCurrentFile(from_uri))
                {
                	// The position defaults to 0 when the extra is missing; it is shown and also
                	// written to the cache as the resume point.
                	int seek_position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
	                    seekBar.setProgress(seek_position);
	                    setCurrentTimeText(TimeFormatter.format(seek_position));
                   	}

					 if(audioCacheService != null)
					 {
						 audioCacheService.setProgress(from_uri, seek_position);
					 }
                 }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing on this screen depends on the now-playing text
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
            	// Follows the service to its new track only while it holds this playlist and the
            	// index differs from the one shown.
            	int track_index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				if(isPlaylistPlaying() && track_index != trackIndex)
				{
					showTrack(track_index);
				}
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// Error status is shown only while a service is bound, whatever track it is on.
				if(audioService != null)
				{
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
           }
       	}
    }

    /**
     * Example: cache DOWNLOADED with fallback PLAYING gives DOWNLOADED; cache NONE, or no cache
     * service, gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String url, CacheItem.CacheStatus fallback_status)
    {
        // Prefer the cache's status; fall back when there is none

        CacheItem.CacheStatus status;
        if (audioCacheService == null)
            status = CacheItem.CacheStatus.NONE;
        else
            status = audioCacheService.getStatus(url);

        if(status == CacheItem.CacheStatus.NONE)
            status = fallback_status;

        return status;
    }
	
	/**
	 * Polls the service once a second: it updates the bar only when the service is on the shown
	 * track, and it reschedules only while audio is playing, so pausing or stopping ends the loop
	 * until setupSeekBar starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
        	if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
				boolean is_playing_current_track = false;
				if(playlist != null)
				{
					is_playing_current_track = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				}
				if(is_playing_current_track)
                {
                    int position = audioService.getPosition();
					if(position > 0)
					{
						seekBar.setProgress(position);
	                	setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
	                    seekBar.setProgress(0);
                    	setCurrentTimeText("0:00");
                   	}
               	}

                if(audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
        }
    };
	
	/**
	 * Download progress, cancel and error broadcasts for the shown URI; they drive the status line
	 * and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
    	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()))
				{
    	            long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
    	            long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
    	            // With a known total, both the "x of y" text and the bar are updated; a total
    	            // of 0 or less shows only the bytes received so far.
    	            if(total > 0)
    	            {
    					setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
   	                	setProgress(progress, total);
    	            }
    	            else
    					setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
    	            updateMenuItems();
				}
			}
	       	else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
    	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()))
				{
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
            else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
    	        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
    	        if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentItemUrl()))
				{
    	            String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
    	            
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Byte counts are converted to ProgressBar units through TimeFormatter.toProgressUnits, since
	 * ProgressBar takes ints; the bar hides itself once progress reaches the total.
	 */
	private void setProgress(long progress, long total)
	{
        int p = TimeFormatter.toProgressUnits(progress);
        int t = TimeFormatter.toProgressUnits(total);

       	if(downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(t);
			downloadProgress.setProgress(p);
			downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Order matters: the playlist and track are shown first, the play mode is read, then both
	 * services are bound and the receivers registered, and the seek bar is set up last. Parts of
	 * showTrack that need a service are skipped at this point and filled in later by the
	 * connection callbacks.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        if(playlist == null)
		{
			playlist = Podcast24941_PlaylistManager.getCurrentPlaylist();
        }
		if (playlist != null)
		{
            int requested_track = -1;
            if(trackIndex != -1)
            {
                requested_track = trackIndex;
                showTrack(requested_track);
            }
            else
            {
                Intent intent = getIntent();

                if(intent != null)
                {
                    requested_track = intent.getIntExtra("TRACK_INDEX", -1);
                    if(requested_track != -1)
                    {
                        showTrack(requested_track);
                    }
                }
            }
		}

		streamMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with player type 2, not started;
		// startPlaybackService starts it when playback actually begins.
		if (audioServiceConnected==false && !audioBindPending)
		{
			audioBindPending = true;
	        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheServiceBound == false && cacheBindPending == false)
		{
			// The service hasn't been previously bound
        	cacheBindPending = true;
        	
	        // The cache service is started as well as bound, so it keeps running after onStop
	        // unbinds; BIND_IMPORTANT raises its priority while this screen is bound to it.
	        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && audioCacheService != null)
		{
			// The service has already been bound, but we are returning to this activity
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24941_cache.dat");
		}
  	    
  	    if(audioServiceReceiver == null)
  	    {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
	
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
		
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
  	    if(fileDownloaderReceiver == null)
  	    {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
	
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
		
			if(fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

  	    if(audioCacheReceiver == null)
  	    {
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
	
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
		
			if(audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		setupSeekBar();
	}

	/**
	 * Asks for the cache to be saved before unbinding, then releases both bindings and clears
	 * their pending flags so the next onStart binds again. It unregisters the receivers and drops
	 * the cached status text and seek bar, so they are looked up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);
				
		if(audioServiceConnected)
        {
            unbindService(audioConnection);

            audioServiceConnected = false;
            audioBindPending = false;

            audioService = null;
		}

		if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            
            cacheServiceBound = false;
            cacheBindPending = false;

            audioCacheService = null;
		}
        
        if(audioServiceReceiver != null)
 	    {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
 	    }
		
        if(fileDownloaderReceiver != null)
 	    {
        	broadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
 	    }
	    if(audioCacheReceiver != null)
 	    {
        	broadcastManager.unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
 	    }

		statusText = null;
		seekBar = null;
   }

    @Override
    public void onBackPressed()
	{
        finish();
        super.onBackPressed();
    }
}
