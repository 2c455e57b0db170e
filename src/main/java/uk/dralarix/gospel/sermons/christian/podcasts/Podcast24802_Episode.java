/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download, share or delete it. In onStart the activity binds to a playback service and to a
 * download cache service and registers three local broadcast receivers; onStop drops all of them,
 * so both service references can be null at any other time. The shown episode is trackIndex within
 * playlist: showTrack fills the views for it, and the receivers refresh the status line, seek bar,
 * play/pause buttons and menu items when the services report state, position, track or download
 * changes. Playback starts by sending intents to the audio service, with the seek bar position
 * passed as the start point and also stored as the track's progress in the cache.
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

public class Podcast24802_Episode extends AndromoActivity
{

	/**
	 * Gates the download entries in both the context menu and the options menu; when false,
	 * neither menu offers a download.
	 */
	private static boolean				downloadsEnabled		= true;

	/**
	 * Shared by every instance of this activity; shouldShowAds asks it whether ads may be shown.
	 */
	private static AndromoActivity.AdGate	accessChecker			= new AndromoActivity.AdGate();

	// Context menu item ids
	private static final int			MENU_DOWNLOAD_AND_PLAY	= 11;
	/**
	 * Every id here must stay distinct: onContextItemSelected dispatches on it, and
	 * addMenuItemIfMissing skips an id that is already in the menu.
	 */
	private static final int			MENU_DOWNLOAD			= 12;
	private static final int			MENU_CANCEL_DOWNLOAD	= 13;
	private static final int			MENU_PLAY_STREAM		= 14;
	private static final int			MENU_PLAY				= 15;
	private static final int			MENU_PAUSE				= 16;
	private static final int			MENU_STOP				= 17;
	private static final int			MENU_REWIND				= 18;
	private static final int			MENU_DELETE				= 19;
	
	/**
	 * Stays -1 until onCreate looks up this activity's index; it is used only for the analytics
	 * label in showTrack.
	 */
	int								podcastId				= -1;
	/**
	 * Set by audioConnection when the bind completes and cleared on disconnect or in onStop, so
	 * every use has to allow for null.
	 */
	private AudioService 				audioService;
	/**
	 * Set as soon as a bind is requested, so that onStart does not issue a second bind while the
	 * first is still pending; onStop clears it.
	 */
	private boolean 					bindRequested;
	/**
	 * Becomes true only after onServiceConnected receives a non-null service.
	 */
	private boolean 					audioServiceBound;
	
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop; the null check in onStart prevents a second registration.
	 */
	private AudioServiceReceiver 		audioServiceReceiver;
	private FileDownloaderReceiver 		fileDownloaderReceiver;
	private AudioCacheServiceReceiver 	audioCacheReceiver;
	/**
	 * Holds the last header colour that applyThemeColors applied to the header layouts.
	 */
	private int headerColor;
	
	/**
	 * Local broadcasts only reach receivers registered through this manager inside the app's own
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist the shown episode comes from; onServiceConnected may swap it for the service's
	 * own instance when the two describe the same list.
	 */
	private Playlist 				playlist;
	/**
	 * Index into playlist of the shown episode; -1 means none is shown yet. onSaveInstanceState
	 * saves it under "Track".
	 */
	private int 					trackIndex 				= -1;

	/**
	 * Captured in onCreateOptionsMenu and null until then, so every method that toggles their
	 * visibility checks for null first.
	 */
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem,	deleteItem;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText, statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private boolean showShareOption = true;
	/**
	 * Starts as STREAM and is replaced by the stored preference in every onStart; the play button
	 * and the MENU_PLAY entry pass it to startPlayback.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created with the activity, so delayed runnables posted to it run on the same thread that
	 * runs the UI code.
	 */
	private final Handler 			handler 				= new Handler();
	/**
	 * Kept until applyColors replaces it; the play and pause icons and the time, status, track and
	 * date texts are tinted with it.
	 */
	private int accentColor = -536870913;

	
	/**
	 * Receives the playback service when the bind completes and reconciles the activity's playlist
	 * with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; if that reference is already empty,
			// nothing is marked bound and the method stops.
			audioService
				= (AudioService) ((ServiceBinder) binder).serviceRef.get();
			
			if (audioService == null) return;

			audioServiceBound = true;
			
			// The seek bar and the buttons are refreshed before the playlists are reconciled, so
			// they reflect whatever the service is doing right now.
			refreshPlaybackUi();
			
			// There are three cases when the activity has a playlist: the service has none, so it
			// gets ours; the service holds the same list, so we adopt its instance; or it holds a
			// different list, which is replaced only when it is not active.
			if (playlist != null)
			{
				Playlist playlistInService = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours, tagged with player
				// type 2 as startPlayback does.
				if (playlistInService == null 
					|| playlistInService.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(playlistInService))
				{
					// Adopting the service's instance lets getCurrentIndex and the playback state
					// reflect what the service is actually doing.
					playlist = playlistInService;
				}
				else
				{
					// A different playlist that is preparing, playing or paused is left alone, so
					// that opening this screen does not cut off audio the user started elsewhere.
					if (playlistInService.playbackState != AudioService.PlaybackState.Preparing
						&& playlistInService.playbackState != AudioService.PlaybackState.Playing
						&& playlistInService.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The goto-current-track item depends on the service, which was unknown until now.
				supportInvalidateOptionsMenu();
				
				if (audioService != null)
				{
					// The two ifs nest: blinking starts only when the shown track is the
					// playlist's current track, the service is paused, and the service's item is
					// the same as the playlist's current item.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == trackIndex)
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							
							if (currentItem.isSameAs(serviceItem))
							{
								startBlinking();
							}
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity takes over the service's playlist only
				// when that playlist is non-empty and was set with player type 2.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null 
						|| serviceList.size() <= 0
						|| audioService.getPlayerType() != 2)
					return;
					
				// The playlist counts as ours when its activityClassName equals this class's name,
				// or when this class name contains its ownerName; for example, an ownerName that
				// is a substring of the full class name matches.
				String className = Podcast24802_Episode.this.getClass().getName();
				if (className.equals(serviceList.activityClassName)
						|| className.contains(serviceList.ownerName))
				{
					playlist = serviceList;
					int currentIndex = playlist.getCurrentIndex();
					
					// Shows the track the service is currently on, so reopening the screen lands
					// on the playing episode.
					showTrack(currentIndex);
				}
			}		
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The reference is dropped so that no later call goes to a service that has gone away.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * True after the cache service has connected; onStop unbinds and clears it.
	 */
	private boolean cacheBound;
	/**
	 * Prevents onStart from binding the cache a second time while a bind is still pending.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
												IBinder binder)
		{
			// This follows the same binder pattern as the audio connection, but cacheBound is set
			// even when the reference comes back null, and the later work is skipped in that case.
			audioCacheService = (AudioCacheService)
					((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			if (audioCacheService != null)
			{
				// The shared cache file is selected first and the file for this podcast is then
				// merged into it; onStart repeats the same pair when the cache is already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24802_cache.dat");
				
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null)
					{
						// Once the cache is available, the status line for the shown track can be
						// filled in, which showTrack could not do while the cache was unbound.
						refreshStatus(currentItem.uri);

						boolean isStreamed = (audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex);
						
						// When the service is already on this track, refreshPlaybackUi shows its
						// live position, so the stored progress is applied only when it is not.
						if (!isStreamed)
						{
							restoreProgress(currentItem.uri);
						}
					}
					
					updateMenuItems();
				}
			}	
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	
	/**
	 * Each tick of the timer toggles the current-time text between visible and invisible, so a
	 * paused position flashes; stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	
	/**
	 * A tap starts playback in the current playMode and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playMode);
			
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24802");
    	}
	}
    /**
     * A tap pauses only if the service is on this playlist and on the shown track; see
     * pausePlayback.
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
     * Both listeners are created once so that updatePlayButtons can swap them on buttonsView
     * without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
	/**
	 * A colour of -1 asks for the toolbar theme's text colour. If the theme attribute resolves to
	 * 0, accentColor keeps its previous value. Any other colour is used directly.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int defaultThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (defaultThemeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultThemeId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		
		// The play and pause icons are tinted with SRC_IN, so only their shape is kept and it is
		// filled with the accent colour.
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null)
		{
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null)
		{
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null)
		{
			txtView.setTextColor(accentColor);
		}

		txtView = (TextView) findViewById(R.id.status_text);
		if (txtView != null)
		{
			txtView.setTextColor(accentColor);
		}

		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null)
		{
			txtView.setTextColor(accentColor);
		}

		txtView = (TextView) findViewById(R.id.track_text);
		if (txtView != null)
		{
			txtView.setTextColor(accentColor);
		}

		txtView = (TextView) findViewById(R.id.date_text);
		if (txtView != null)
		{
			txtView.setTextColor(accentColor);
		}
	}
	
	
	/**
	 * startService runs first, so the service keeps playing after this screen unbinds. It is bound
	 * only when not yet bound; when it is already bound, onServiceConnected will not fire again,
	 * so the UI is refreshed here instead.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioServiceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}
		
	/**
	 * A known cache status wins over the fallback. For example, DOWNLOADED from the cache with a
	 * fallback of PLAYING gives DOWNLOADED. An unbound cache or NONE gives the fallback.
	 */
	private CacheItem.CacheStatus resolveCacheState(String currentFile, CacheItem.CacheStatus state)
	{
		CacheItem.CacheStatus cacheItemStatus = (audioCacheService != null)
				? audioCacheService.getStatus(currentFile) : CacheItem.CacheStatus.NONE;
		
		if (cacheItemStatus != CacheItem.CacheStatus.NONE)
			return cacheItemStatus;
		
		return state;
	}


	/**
	 * Adds the item in group 0 at order 0, and only if no item with that id is already present, so
	 * a menu built twice shows no duplicates.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	
	/**
	 * The status text is looked up lazily, because onStop clears it. STOPPED and READY clear the
	 * line; every other status shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus state)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY are treated as nothing worth reporting, so the line is blanked
			// rather than labelled.
			if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	
	/**
	 * Without a playlist or with an invalid trackIndex nothing happens. Otherwise the service
	 * first receives this playlist with autoplay on, and then the branch is chosen by the kind of
	 * item.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		// The playlist is set on the service before the PLAY intent is sent, so the track index in
		// that intent refers to this list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		
		if (currentItem == null)
		{
			return;
		}
		// Assets and local files are played at once, with no cache check.
		if (currentItem.isAsset() || currentItem.isLocalFile())
		{
			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// The seek bar's max is set to duration times 1000 in showTrack, so the position is in
			// milliseconds; for example, halfway through a 90 second episode gives 45000. It is
			// also stored so the cache remembers where playback started.
			int progress = getSeekPosition();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
			if (audioCacheService != null) audioCacheService.setProgress(currentItem.uri, progress);
			
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			
			startAudioService(playIntent);
		}
		else if (currentItem.isLiveStream() || !currentItem.isDownloadable())
		{
			return;	
		}
		else
		{
			if (audioCacheService != null)
			{
				// If the file has already been downloaded it is played from the cache. The status
				// says STREAMING only when the service is already streaming this same file.
				if (audioCacheService.hasLocalFile(currentItem.uri))
				{
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
					audioCacheService.setProgress(currentItem.uri, progress);
					
					boolean isStreamed = (audioService != null 
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming());
					showCacheStatus(isStreamed
							? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					
					startAudioService(playIntent);
				}
				else if (playMode == PlayMode.STREAM)
				{
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
					audioCacheService.setProgress(currentItem.uri, progress);
					
					boolean isPlaying = (audioService != null 
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingLocalFile());
					showCacheStatus(isPlaying
							? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
					
					startAudioService(playIntent);
				}
				else if (isDownloadable(currentItem.uri))
				{
					String url = currentItem.uri;
					if (url != null && url.length() > 0)
					{
						// External storage must be available for the download; otherwise a toast
						// explains why nothing started.
						if (StorageUtils.isExternalStorageAvailable())
						{
							int progress = getSeekPosition();
							audioCacheService.setProgress(currentItem.uri, progress);
							
							boolean success
									= audioCacheService.startDownload(
											url, true);

							if (!success)
							{
								Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
					
				}
			}
			else
			{
				// A remote item cannot be played or downloaded here until the cache service is
				// bound.
				Toast.makeText(this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	
	/**
	 * The views are looked up lazily. Exactly one of play and pause is visible, and a tap on the
	 * buttons container does the action of the visible button.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}


	/**
	 * Returns false when the cache is unbound. Otherwise any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download; NONE, CANCELLED and ERROR all do.
	 */
	private boolean isDownloadable(String url)
	{
		AudioCacheService cache = audioCacheService;
		if (cache == null) return false;
		
		CacheItem.CacheStatus status = cache.getStatus(url);
		
		return (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING);
	}


	/**
	 * An index with no item returns before trackIndex changes, so the previous episode stays
	 * shown.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
 
		if (audioItem == null)
		{
			return;
		}
		
		this.trackIndex = trackIndex;
		
		String title 			= audioItem.title;
		String description 		= audioItem.description;
		String dateString 		= "";
		
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			// A date that parses is shown relative to now with abbreviated units, for example "2
			// days ago" for an episode dated two days back. A date that does not parse is shown as
			// the raw string.
			Date date = DateParser.parse(audioItem.date);
			Date today = new Date();
			
			if (date != null)
			{
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateString = audioItem.date;
			}
		}
	
		// Title
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) textView.setText(title);
		
		// Index/total
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based; trackIndex 0 in a 12-item playlist fills the x_of_y
			// string with 1 and 12.
			String indexStr = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (textView != null)
			{
				textView.setText(indexStr);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null) textView.setVisibility(View.GONE);
		}
		
		// Date
		textView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null) textView.setVisibility(View.GONE);
		}
		
		// Description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
		{	
			// Only a null description falls back to the no_description text; an empty string is
			// shown as it is.
			if (description == null)
			{				
				description = getString(R.string.no_description);
			}		
			
			textView.setText(description);
		}
		
		// The artist line is always empty for episodes, so it stays hidden
		textView = (TextView) findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if ("".length() > 0)
		{
			if (textView != null) textView.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (artistView != null)
			{
				artistView.setText("");
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null) textView.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (artistView != null) artistView.setVisibility(View.GONE);
		}
		

		// Status
		refreshStatus(audioItem.uri);
		
		// The download progress bar stays only while the cache reports DOWNLOADING for this file.
		String currentFile = getCurrentFile();
		if (getCacheState(currentFile) != CacheItem.CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		
		// Duration		
		if (audioItem.duration > 0)
		{
			// The duration is in seconds and the seek bar works in milliseconds, so 125 seconds
			// gives a max of 125000.
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			
			SeekBar seek = getSeekBar();
			if (seek != null)
			{
				int duration = audioItem.duration;
				seek.setMax(duration * 1000);	
			}
		}
		// Progress is restored after the new max is set, because a SeekBar clamps its progress to
		// the current max.
		restoreProgress(audioItem.uri);
		
		// The menus, the goto item and the play state are brought in line with the newly shown
		// track.
		updateGotoItem();
		updateMenuItems();
		syncPlayerState();
		
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	
	/**
	 * True only while the cache reports DOWNLOADING for the url; an unbound cache gives false.
	 */
	private boolean isDownloading(String url)
	{
		AudioCacheService cache = audioCacheService;
		if (cache == null) return false;
		
		CacheItem.CacheStatus status = cache.getStatus(url);
		
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	
	/**
	 * Cancel applies to both queued and active downloads; an unbound cache gives false.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		AudioCacheService cache = audioCacheService;
		if (cache == null) return false;
		
		CacheItem.CacheStatus status = cache.getStatus(url);
		
		return (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24802_activity_title);
		
		// The episode controls are inflated into the stub. With an inflated id of NO_ID, the
		// inflated root keeps the id from its own layout, and the stub is hidden if inflation
		// yields no view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View body = stub.inflate();
			if (body == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or their container opens the episode context menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// The index is looked up once by this activity's name and used later for analytics labels.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802");
		
		// A restored index is shown here only if a playlist is already held; otherwise onStart
		// shows it once it has loaded the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		// When no index was restored, the launch intent's TRACK_INDEX picks the track, and the
		// current playlist is fetched from the manager first.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast24802_PlaylistManager.getCurrentPlaylist();
				
				showTrack(index);
			}
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);		
		AdLoader.loadBanner(this, adLayout);
		
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 selects the theme's toolbar text colour as the accent.
		applyColors(-1);
	}


	/**
	 * The cases that break out of the switch fall through to the analytics log below; the cases
	 * that return true skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch(item.getItemId())
		{
			case MENU_PLAY_STREAM:
				startPlayback(PlayMode.STREAM);
				break;
	
			case MENU_PLAY:
				startPlayback(this.playMode);
				break;
				
	       	case MENU_PAUSE:
	       		// Pause is sent only when the service is on this playlist and on the shown track.
	       		if (isCurrentTrackPlaying())
				{
	       			pausePlayback();
				}
	       		return true;
				
	       	case MENU_STOP:
	       		// Stop goes to the service whenever it holds this playlist, whichever track it is
	       		// on.
	       		if (isPlaylistPlaying())
		        {
	       			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
	       			startService(intent);
		        }
	       		return true;
	       			
			// A pending intent is built so the download can later start playback of this track. A
			// bound cache is called directly; otherwise the same request goes out as a DOWNLOAD
			// intent carrying AUTOPLAY and the pending intent.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						int requestCode = RequestCodes.next();
						PendingIntent 
							pendingIntent = Podcast24802.buildPlayPendingIntent(
																this,
																playlist,
																trackIndex,
																audioItem.title,
																requestCode);
						if (audioCacheService != null)
						{						
							audioCacheService.startDownloadWithAutoplay(getCurrentFile(),
									false, true, pendingIntent);					
						}
						else
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						// Only a found item reaches the play analytics; an item that is missing
						// returns without logging.
						break;
					}
				}
				return true;
				
			case MENU_DOWNLOAD:
				// A direct call is used when the cache is bound; otherwise a DOWNLOAD intent with
				// AUTOPLAY false asks the service to start and download.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case MENU_DELETE:
				// Deletion goes to the cache directly or, when it is unbound, as a DELETE intent
				// naming the file.
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			case MENU_CANCEL_DOWNLOAD:
				// Cancel has no intent fallback, so it does nothing while the cache is unbound.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;	
				
			case MENU_REWIND:
	         	// Rewind needs the service on this playlist. The service seeks to 0, and the
	         	// stored progress of the playlist's current item, which may differ from the shown
	         	// one, is reset to 0.
	         	if (isPlaylistPlaying())
		        {
		         	audioService.seekTo(0);
		         	
		         	if (audioCacheService != null && playlist != null)
		         	{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
		         	}
		         	
		         	SeekBar seek = getSeekBar();
		         	// The seek bar resets only when the service is on the shown track, so
		         	// rewinding another track leaves this track's bar as it was.
		         	if (seek != null && isCurrentTrackPlaying())
		         	{
		         		seek.setProgress(0);
		         		setCurrentTimeText("0:00");
		         	}
		        }
	         	return true;
	         	
			default:
				return super.onContextItemSelected(item);
		}
		
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24802");
	
		return true;
	}
	
	
	/**
	 * The entries depend on three cases: a remote downloadable item not yet stored locally, no
	 * bound playback service, or any other item. Rewind and delete are then added whatever the
	 * case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		AudioCacheService cache = audioCacheService;
        if (cache != null && playlist != null)
        {
			AudioItem currentItem = playlist.getItem(trackIndex);
			
            // For remote items not yet on disk, the menu offers download, cancel, stream, pause
            // and stop according to the cache status and playback state.
            if (currentItem != null && currentItem.isDownloadable()
            	&& !audioCacheService.hasLocalFile(getCurrentFile()))
            {
            	if (downloadsEnabled && isDownloadable(getCurrentFile()))
            	{
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);

					addMenuItemIfMissing(menu, MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
            	}
            	
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				
				String currentFile = getCurrentFile();
				boolean isPlayable = (audioCacheService != null);
				if (isPlayable)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);

					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused. A QUEUED item can still be streamed.
					isPlayable = status != CacheItem.CacheStatus.STREAMING
								 && status != CacheItem.CacheStatus.DOWNLOADING
								 && status != CacheItem.CacheStatus.DOWNLOADED
								 && status != CacheItem.CacheStatus.PLAYING
								 && status != CacheItem.CacheStatus.PAUSED;
				}
				
				if (isPlayable)
				{
					addMenuItemIfMissing(menu, MENU_PLAY_STREAM,
							R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{   
					addMenuItemIfMissing(menu, MENU_STOP,
							R.string.audio_context_menu_stop);
				}
            }
            else if (audioService == null)
            {
        		// With no service, isCurrentTrackPlaying is false, so the condition short-circuits
        		// before audioService is used and Play is always added.
        		if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
        		{    
        			addMenuItemIfMissing(menu, MENU_PLAY,
						R.string.audio_context_menu_play);
        		}
            }
            else
            {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
				{
					addMenuItemIfMissing(menu, MENU_PLAY,
							R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{   
					addMenuItemIfMissing(menu, MENU_STOP,
							R.string.audio_context_menu_stop);
				}
            }
			
			SeekBar seek = seekBar;	
			// Rewind appears only once the seek bar has moved past 0.
			if (seek != null && seek.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, MENU_REWIND,
						R.string.audio_context_menu_rewind);
			}
			
			// Delete appears whenever the cache holds a local copy of the shown file.
			if (audioCacheService.hasLocalFile(getCurrentFile()))
			{
				addMenuItemIfMissing(menu, MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
        }
 	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // These items are kept so that onPrepareOptionsMenu and the update helpers can toggle them
        // later.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // When sharing is enabled, the share item is always shown as an action with the share
        // icon; otherwise it is removed from the menu.
        if (showShareOption)
        {
        	final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }	
        	if (item != null)
        	{
           		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	item.setIcon(R.drawable.ic_share_black_24dp);
        	}	
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        // The inflated menu is passed to the base activity's own menu setup, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
	}
	

	@Override
	protected final boolean isHomeActivity()
	{
		return true;
	}

	
	@Override
	public void onDestroy()
	{
		// The blinker is stopped so that it stops toggling the time text once the screen is gone.
		blinker.stop();
		super.onDestroy();
	}
	
	
	@Override
	public void onNewIntent (Intent intent)
	{
		if (intent != null)
		{
			// The activity is reused for a new launch: the new intent replaces the stored one and
			// the playlist is refreshed from the manager if one is loaded.
			setIntent(intent);
			
			Playlist loadedPlaylist = Podcast24802_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// An index of -1 keeps the episode that is shown now.
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current track; -1 means none is current, which is
					// reported with a toast.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}						
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
				
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
				
			case R.id.rewind:
	         	if (isPlaylistPlaying())
		        {
		         	audioService.seekTo(0);
		         	
		         	if (audioCacheService != null && playlist != null)
		         	{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
		         	}
		         	
		         	SeekBar seek = getSeekBar();
		         	if (seek != null && isCurrentTrackPlaying())
		         	{
		         		seek.setProgress(0);
		         		setCurrentTimeText("0:00");
		         	}
		        }
				return true;
				
			case R.id.share:
	            // With no playlist, only the activity title is shared. Otherwise the text is built
	            // from the item, for example title "T", artist "A", album "B" and a parseable date
	            // giving "T (A, B, <date>) <url>".
	            String title = getTitle().toString();
	            String textToShare = title;
	            
	            if (playlist != null)
	            {
	            	textToShare = "";
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null)
            		{
            			String url = audioItem.uri;
            			title = audioItem.title;
            			String artist = audioItem.artist;
            			String album = audioItem.album;
            			String date = audioItem.date;
            			
            			boolean haveArtist = (artist != null && artist.length() > 0);
            			boolean haveAlbum = (album != null && album.length() > 0);
            			boolean haveDate = (date != null && date.length() > 0);
            			
            			textToShare = title;
            			
            			if (haveArtist || haveAlbum || haveDate)
            			{
            				// The parenthesis holds artist and then album, or album alone, each
            				// followed by the formatted date when it parses; a date on its own is
            				// written without a leading comma.
            				textToShare = title + " (";
            				
            				if (haveArtist)
            				{
            					textToShare = textToShare + artist;
            					if (haveAlbum)
            					{
        							textToShare = textToShare + ", " + album;
            					}
            					if (haveDate)
            					{
            						Date dateObj = DateParser.parse(date);
            						
            						if (dateObj != null)
            						{
            							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

        								String dateTime = DateUtils.formatDateTime(this, dateObj.getTime(), flags);
										textToShare = textToShare + ", " + dateTime;
            						}
            					}
            				}
            				else if (haveAlbum)
            				{
            					textToShare = textToShare + album;
            					if (haveDate)
            					{
            						Date dateObj = DateParser.parse(date);
            						if (dateObj != null)
            						{
            							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        								String dateTime = DateUtils.formatDateTime(this, dateObj.getTime(), flags);
										textToShare = textToShare + ", " + dateTime;
            						}
            					}
            				}
            				if (haveDate && !haveArtist && !haveAlbum)
            				{
            					Date dateObj = DateParser.parse(date);
        						if (dateObj != null)
        						{
        							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
    								String dateTime = DateUtils.formatDateTime(this, dateObj.getTime(), flags);
    								textToShare = textToShare + dateTime;
        						}
            				}
            				
            				textToShare = textToShare + ")";
            			}
            			
            			textToShare = textToShare + " " + url;
            		}
	            }
	            else
	            {
	            	textToShare = title;
	            }
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text is wrapped in the listening_to string before it goes into a
				// plain-text send intent.
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, textToShare));
				startActivity(intent);
				return true;
				
			case R.id.stop:
         		// Stop goes to the service only when it holds this playlist.
         		if (isPlaylistPlaying())
		        {
         			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
    					getApplicationContext(), AudioService.class);
         			startService(intent);
		        }
         		return true;
         		
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			// Goto is visible only when the service holds this playlist, that playlist has a
			// current track, and that track is not the one shown. For example, the service on
			// track 3 while track 5 is shown makes it visible.
			if (playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				gotoCurrentItem.setVisible((isPlaying && currentIndex != -1 && currentIndex != trackIndex));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download actions need downloads enabled, a bound cache and a playlist; otherwise all
		// three items are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{	
			String currentFile = getCurrentFile();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel require the item to be downloadable and not yet stored
			// locally. Delete requires a downloadable item with a local file.
			boolean isDownloadable = (currentItem != null) && (currentItem.isDownloadable() && !audioCacheService.hasLocalFile(currentFile));
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
			}
            if (cancelDownloadItem != null)
            {
            	// Cancel stays visible for both queued and active downloads.
            	cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null)
            {
            	deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
            if (cancelDownloadItem != null)
            {
            	cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
            	deleteItem.setVisible(false);
            }	
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The shown index is saved so that onCreate can restore it after the activity is
		// recreated.
		outState.putInt("Track", trackIndex);
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Intent intent;
		
		// The playlist is taken from the manager once, then the restored index or, failing that,
		// the intent's TRACK_INDEX is shown.
		if (playlist == null)
			playlist = Podcast24802_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				intent = getIntent();

				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		// The play mode is reread on every start, so a change made in the preferences screen
		// applies when the user returns.
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !bindRequested)
		{		
			bindRequested = true;
			// The playback service is bound, not started, here; the START intent carries player
			// type 2.
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding it keeps it alive after onStop unbinds.
			// BIND_IMPORTANT raises its priority while it is bound.
			startService(intent);
			
			bindService(intent, audioCacheConnection,
							Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// When the cache is already bound, the same shared file is reselected and this
			// podcast's file merged, as on first connection.
			if (audioCacheService != null)
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24802_cache.dat");
			}
		}

		if (this.audioServiceReceiver == null)
		{
			// The receiver gets the service's state, position, track and error broadcasts.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			// Download progress, cancellation, error and completion broadcasts from the
			// downloader.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null)
		{
			// Cache broadcasts about downloads, status changes, deletions, cancellations and
			// errors.
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null)
			{
				this.broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// The seek bar, time texts and buttons are synced with whatever the service reports, if it
		// is already bound.
		refreshPlaybackUi();
	}


	@Override
	public void onStop()
	{	
		super.onStop();
		
		// The cache is asked to save before the reference to it is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		// Each binding is released and its request flag cleared, so that the next onStart binds
		// again.
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
			audioService = null;
		}
		
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.fileDownloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		
		if (this.audioCacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		
		// The cached views are cleared so that they are looked up again after the activity
		// restarts.
		statusText = null;
		seekBar = null;
	}
			
	
	/**
	 * Handles broadcasts from the playback service and updates only the views for the shown
	 * episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString
					= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				// The state is applied only for player type 2 when the playlist's current index is
				// the shown track and the broadcast item matches it; any other broadcast resets
				// this screen to not playing.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state string must name a PlaybackState constant, because valueOf throws
					// IllegalArgumentException for any other name.
					AudioService.PlaybackState state
						= AudioService.PlaybackState.valueOf(stateString);
					
					updatePlayButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus serviceStatus;

					if (state == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						serviceStatus = resolveCacheState(getCurrentFile(),
								CacheItem.CacheStatus.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						serviceStatus = CacheItem.CacheStatus.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						serviceStatus = resolveCacheState(getCurrentFile(),
								CacheItem.CacheStatus.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem currentTrackItem = playlist.getItem(trackIndex);
							if (currentTrackItem != null && currentTrackItem.isDownloadable()
									&& (audioCacheService == null
										|| !audioCacheService.hasLocalFile(currentTrackItem.uri)))
							{
								// Buffering is shown only for remote downloadable items with no
								// local copy.
								setStatusMessage(getString(R.string.buffering));
							}
						}	
						// Preparing returns early, so the buffering text is not overwritten by
						// showCacheStatus.
						return;
					}
					else
					{
						return;
					}
					
					showCacheStatus(serviceStatus);
					
					if (state == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}
				
				return;
			}
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Position updates for any other file are ignored; for the shown file the bar, the
				// time and the stored progress all follow the service.
				if (isCurrentFile(url))
				{
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null)
					{
						seek.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(url, seekPosition);
					}
				}
			}

			// The action checks above do not return, but each later check compares a different
			// action string, so only one branch runs.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
   			{
   				int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
   				// The screen follows the service to a new track, but only when the service is
   				// playing this playlist.
   				if (index != trackIndex && isPlaylistPlaying())
   				{
   					showTrack(index);
   				}
   				return;
   			}

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{		
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}

		}
	}
	
	
	private int getSeekPosition()
	{
		// Without a seek bar the position defaults to 0, so playback starts from the beginning.
		int seekPosition = 0;
		
		SeekBar seek = getSeekBar();
		if (seek != null)
		{
			seekPosition = seek.getProgress();
		}
		
		return seekPosition;
	}
		
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	
	private String getCurrentFile()
	{
		// Callers receive an empty string, never null, when there is no playlist or no item at
		// trackIndex.
		String currentFile = "";
		
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
	
			if (audioItem != null)
			{
				currentFile = audioItem.uri;
			}
		}
		
		return currentFile;
	}


	private boolean isCurrentFile(String url)
	{
		// A null or empty url never counts as the current file.
		return (url != null && url.length() > 0 && url.equals(getCurrentFile()));
	}
	
	
	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	
	private boolean isCurrentTrack()
	{
		// Compares the playlist's current index with the shown index; the service is not
		// consulted.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
		
	
	private boolean isCurrentTrackPlaying()
	{
		// True when the service holds this playlist and its trackIndex is the shown one, whatever
		// its playback state.
		return (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.trackIndex == trackIndex);
	}
	
	
	private CacheItem.CacheStatus getCacheState(String url)
	{
		// Unlike resolveCacheState, this has no fallback: an unbound cache gives NONE.
		CacheItem.CacheStatus cacheItemStatus = (audioCacheService != null)
								? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
		
		return cacheItemStatus;
	}


	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	
	private void refreshStatus(String file)
	{
		// While the cache is unbound the status line is left as it was.
		AudioCacheService cache = audioCacheService;
		if (cache != null)
		{
			CacheItem.CacheStatus cacheItemStatus = cache.getStatus(file);
			
			showCacheStatus(cacheItemStatus);
		}
	}
	
	
	/**
	 * Only stored progress above 0 is applied. 0 resets the bar to the start.
	 */
	private void restoreProgress(String file)
	{
		AudioCacheService cache = audioCacheService;
		if (cache != null)
		{
			// Stored progress is in the same milliseconds as the seek bar. An unbound cache leaves
			// the bar unchanged.
			int progressPosition = cache.getProgress(file);
			if (progressPosition > 0)
			{
				SeekBar seek = getSeekBar();	
				if (seek != null)
				{
					seek.setProgress(progressPosition);
					setCurrentTimeText(TimeFormatter.format(progressPosition));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}
	
	
	private void setTotalTimeText(String string)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(string);
		}
	}


	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}		
	}
	
	
	private void setCurrentTimeText(String string)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(string);
		}
	}
	
	
	private void pausePlayback()
	{
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			if (audioService.trackIndex == trackIndex)
			{
				// The cache is marked PAUSED before the PAUSE intent is sent, so its status reads
				// paused before the service reports it.
				AudioCacheService cache = audioCacheService;
				if (cache != null) cache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}


	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			// The menu is rebuilt only when the computed visibility differs from the current one.
			boolean visible = gotoCurrentItem.isVisible();
			// Here same means goto should be shown: a track is shown, the service holds this
			// playlist, and the playlist's current track is a different one.
			boolean same = (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
					&& !isCurrentTrack());
			
			if (visible != same)
			{
				gotoCurrentItem.setVisible(same);
				supportInvalidateOptionsMenu();
			}
		}
	}


	private void updateMenuItems()
	{	
		boolean invalidate = false;
		
		AudioCacheService cache = audioCacheService;
		if (cache != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel need a downloadable item with no local copy; delete needs a
			// downloadable item with one.
			boolean isDownloadable = (currentItem != null) && (currentItem.isDownloadable()
						&& !audioCacheService.hasLocalFile(currentFile));
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean same = (isDownloadable && isDownloadable(currentFile));
				
				if (visible != same)
				{
					downloadItem.setVisible(same);
					invalidate = true;
				}
			}
            if (cancelDownloadItem != null)
            {
    			boolean visible = cancelDownloadItem.isVisible();
    			// Here cancel is shown only while the file is actively downloading.
    			boolean same = (isDownloadable && isDownloading(currentFile));
    			
    			if (visible != same)
    			{
            		cancelDownloadItem.setVisible(same);
    				invalidate = true;
    			}
            }
            if (deleteItem != null)
            {
    			boolean visible = deleteItem.isVisible();
    			boolean same = (currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
    			
    			if (visible != same)
    			{
            		deleteItem.setVisible(same);
    				invalidate = true;
    			}
            }
		}
		else
		{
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
		}
		
		// The menu is invalidated once, and only if at least one item's visibility changed.
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	
	/**
	 * Applies the service's current state the same way the STATE_CHANGED broadcast does, but reads
	 * it directly; with no service nothing changes.
	 */
	private void syncPlayerState()
	{
		if (audioService == null)
		{
			return;
		}

		// The buttons follow whether the service is playing at all, without checking that it is on
		// the shown track.
		updatePlayButtons(audioService.isPlaying());		
			
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheStatus status;
		
		if (state == AudioService.PlaybackState.Playing)
		{
			refreshPlaybackUi();
			stopBlinking();		
			status = resolveCacheState(getCurrentFile(),
								CacheItem.CacheStatus.PLAYING);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			status = CacheItem.CacheStatus.PAUSED;
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();
			status = resolveCacheState(getCurrentFile(),
					CacheItem.CacheStatus.STOPPED);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlinking();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					if (currentItem.isDownloadable())
					{
						boolean downloadedFileExists = (audioCacheService != null
								&& audioCacheService.hasLocalFile(currentItem.uri));
						
						if (!downloadedFileExists)
						{
							// Buffering is shown only for a downloadable item with no local copy,
							// as in the broadcast handler.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}	
			return;
		}
		else
		{
			return;
		}
		
		showCacheStatus(status);
	}
	

	private void resetProgress()
	{
		// The bar goes to 0 and the time text to "0:00".
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}	
		
		setCurrentTimeText("0:00");
	}


	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean playlistMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean trackMatch = (playlistMatch && audioService.trackIndex == trackIndex);

			// With a prepared service on the shown track, the bar uses the service's duration and
			// position. Otherwise it shows the progress stored in the cache, or 0.
			if (audioService.isPrepared() && trackMatch)
			{
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				String value;
				
				if (currentPosition > 0)
				{	
					seekBar.setProgress(currentPosition);
					
					value = TimeFormatter.format(currentPosition);
					setCurrentTimeText(value);
				}
				else
				{
					seekBar.setProgress(0);
					
					value = "0:00";
					setCurrentTimeText(value);
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					value = TimeFormatter.format(duration);
					setTotalTimeText(value);
				}
				else
				{
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// The updater is scheduled only while playing; it keeps rescheduling itself
					// every second until playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int progressPosition = 0;

				AudioItem currentItem = playlist != null
										? playlist.getItem(trackIndex) : null;
				
				if (audioCacheService != null && currentItem != null)
				{
					progressPosition
								= audioCacheService.getProgress(currentItem.uri);
				
					String value;
					
					if (progressPosition > 0)
					{
						seekBar.setProgress(progressPosition);
						
						value = TimeFormatter.format(progressPosition);
						setCurrentTimeText(value);
					}
					else
					{
						seekBar.setProgress(0);
						
						value = "0:00";
						setCurrentTimeText(value);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on the shown track. The stored
			// progress is updated either way, so the next play starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean pMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean tMatch = pMatch && audioService.trackIndex == trackIndex;
						
						if (tMatch)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seek)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seek)
				{
				}
			});
		
			// The pause button shows only while the service is playing the shown track of this
			// playlist.
			updatePlayButtons(audioService.isPlaying()
					&& playlistMatch && audioService.trackIndex == trackIndex);
		}
	}
    
    
	private void startBlinking()
	{
		// Starts the blinker that toggles the current-time text while paused.
		if (blinker != null)
		{
			blinker.start();
		}
	}
    
	
	private void stopBlinking()
	{
		// The blinker is stopped and the time text made visible again only when that text has been
		// looked up, so it never stays hidden mid-blink.
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the seek bar field; if onStop has cleared it, the update is skipped.
			SeekBar seek = seekBar;
			
			// Runs while the service is playing or paused, but reschedules only while playing, so
			// a pause gets one final update and then the ticks stop.
			if (seek != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused()))
			{
				String value;
				
				boolean playlistMatch
						= (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackMatch
						= (playlistMatch && audioService.trackIndex == trackIndex);
				
				// The position is read only when the service is on the shown track, so another
				// track's time never appears here.
				if (trackMatch)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seek.setProgress(currentPosition);
						
						value = TimeFormatter.format(currentPosition);
						setCurrentTimeText(value);
					}
					else
					{
						seek.setProgress(0);
						
						value = "0:00";
						setCurrentTimeText(value);
					}
				}
				
				if (audioService.isPlaying())
				{
					seek.postDelayed(progressUpdater, 1000);
				}
			}
			
			
		}
	};
	
	
	@Override
	protected final void setContentLayout()
	{
		// Supplies the episode layout to the base activity.
		setContentView(R.layout.audio_episode_main);
	}
	
	
	@Override
	protected final void applyThemeColors(int headerColor, int accentColor)
	{
		// A header colour of -1 leaves the header backgrounds unchanged. The accent colour is
		// always passed on, and applyColors treats -1 as the theme default.
		if (headerColor != -1)
		{
			this.headerColor = headerColor;
		
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(this.headerColor);
			}
			
			headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(this.headerColor);
			}
		}
		
		applyColors(accentColor);
	}
	
	
	@Override
	protected final boolean shouldShowAds()
	{
		// Asks the shared gate whether ads may appear on this screen.
		return accessChecker.isAllowed(this, "none");
	}
	
	
	@Override
	public final String[] getActivityClasses()
	{
		// Returns the activity class names from the resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected final String getActivityType()
	{
		return("Podcast Episode");
	}
	
	
	@Override
	protected final String getActivityTitle()
	{
		return(getString(R.string.Podcast24802_activity_title));
	}
	
	
	@Override
	public final void loadAds()
	{
		super.loadAds();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);		
		AdLoader.loadBanner(this, adLayout);	
	}


	@Override
	public void onBackPressed()
	{
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}


/**
 * Handles cache broadcasts. Each branch acts only when the broadcast names the shown episode's
 * file, or, for LOADED, one of the two cache files selected by this screen.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
			// Once either cache file has loaded, the download menu items can reflect what is
			// stored.
			if (filename != null && (filename.equals("audio_cache.dat")
									 || filename.equals("Podcast24802_cache.dat")))
			{
				updateMenuItems();
			}
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
		{	
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{	
				updateMenuItems();
			}
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{	
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			// A finished or already cached download hides the progress bar, updates the menus and
			// records DOWNLOADED for the file.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				hideDownloadProgress();	
				
				updateMenuItems();
				
				showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
				
				AudioCacheService cache = audioCacheService;
				if (cache != null && playlist != null)
				{
					// -1 means no service on this track. In that case only the DOWNLOADED status is
					// stored; otherwise the service's position is stored with it.
					int progressPosition = -1;
					
					if (isCurrentTrackPlaying())
					{
						// isCurrentTrackPlaying has already checked that audioService is non-null,
						// so reading the position here is guarded.
						progressPosition = audioService.getPosition();
					}

					if (progressPosition != -1)
					{
						audioCacheService.setProgressWithStatus(fromUri, progressPosition,
																CacheItem.CacheStatus.DOWNLOADED);
					}
					else
					{
						audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				// The deleted message shows for 4500 ms, that is 4.5 seconds; after that the
				// status returns to playing or paused from the service, or to the cache status.
				setStatusMessage(context.getString(R.string.status_deleted));
				
				if (handler != null)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public final void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
									showCacheStatus(CacheItem.CacheStatus.PLAYING);
								else if (audioService.isPaused())
									showCacheStatus(CacheItem.CacheStatus.PAUSED);
								else if (audioCacheService != null)
									showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
							}
							else if (audioCacheService != null)
							{
								showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
							}
							
							updateMenuItems();
						}					
					}, 4500);
				}
				
				// A toast confirms the deletion alongside the temporary status text.
				Toast.makeText(Podcast24802_Episode.this,
						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				// A cancelled download shows CANCELLED and updates the menus.
				showCacheStatus(CacheItem.CacheStatus.CANCELLED);
				updateMenuItems();
			}
			
			return;
		}

		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				
				// An error message from the cache is shown inside the error_message text; without
				// one, the ERROR status label is shown.
				if (message != null && message.length() > 0)
				{
					setStatusMessage(context.getString(R.string.error_message, message));
				}
				else
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
				
				updateMenuItems();
			}
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
			{
				String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
				if (statusString != null)
				{
					// The status string must name a CacheStatus constant, because valueOf throws
					// IllegalArgumentException for any other name.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
					
					showCacheStatus(status);
					updateMenuItems();
				}
			}
			return;
		}
	}
	
}


/**
 * Handles downloader broadcasts for the shown file: progress text and bar, cancellation and
 * errors.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
		{		
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				long downloadedBytes
					= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
				long totalBytes
					= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

				String progressMessage;
				
				// With a known total, the message shows downloaded and total bytes and the bar
				// scales both through toProgressUnits; the bar hides once progress reaches max.
				// With a total of 0, only the downloaded bytes are shown.
				if (totalBytes > 0)
				{
					String messageFormat = context.getString(R.string.downloading_x_of_y_bytesize);
					
					progressMessage = TimeFormatter.formatProgress(context, downloadedBytes,
							totalBytes, messageFormat);
					
					setStatusMessage(progressMessage);

					int progress = TimeFormatter.toProgressUnits(downloadedBytes);
					int max = TimeFormatter.toProgressUnits(totalBytes);
					
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// Once progress reaches or passes max the bar is hidden, so a completed
						// download leaves no full bar behind.
						downloadProgress.setVisibility(progress < max
								? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					String messageFormat
									= context.getString(R.string.downloading_x_bytesize);
					
					progressMessage
								= TimeFormatter.formatProgress(context, downloadedBytes, messageFormat);
					
					setStatusMessage(progressMessage);	 
				}
				
				updateMenuItems();
			}	
			
			return;
		}
		
		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				showCacheStatus(CacheItem.CacheStatus.CANCELLED);

				// Cancellation and errors hide the progress bar as well as updating the status and
				// the menus.
				hideDownloadProgress();
				updateMenuItems();
			}
			
			return;
		}

		if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0)
				{
					setStatusMessage(context.getString(R.string.error_message, message));
				}
				else
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
				
				hideDownloadProgress();	
				updateMenuItems();
			}
			
			return;
		}
	}

}


}
