/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * delete or share it. The activity binds to AudioService for playback and to AudioCacheService for
 * downloads, saved positions and per-file cache status. It also listens for local broadcasts from
 * both services and from the file downloader. The UI is kept in step by comparing the shown track
 * (trackIndex in playlist) with the playlist and track index the audio service reports. onStart
 * binds the services and registers the receivers, and onStop saves the cache, unbinds and
 * unregisters, so the two must stay paired.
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

/**
 * Most UI decisions ask whether the service is on "this" track: playlist.matches on the service's
 * playlist, plus the service's trackIndex equal to the field trackIndex.
 */
public class Podcast24703_Episode
	extends AndromoActivity
{
	/**
	 * Static switch that gates the Download and Download-and-Play context items and the download,
	 * cancel and delete options items; nothing in this class changes it.
	 */
	private static boolean                  downloadsEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate   adHelper         = new AndromoActivity.AdGate();

	/**
	 * Starts at -1 and is resolved once in onCreate through AppUtils.getActivityIndex; it only
	 * feeds the activity name used in the "Show Track" analytics label in loadTrack.
	 */
	int                 contextId      = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded yet. Only loadTrack
	 * sets it, and only for an index the playlist returns an item for. It is saved and restored
	 * under the key "Track".
	 */
	private int         trackIndex     = -1;
	private boolean     shareEnabled   = true;
	/**
	 * Default mode for the play button and the Play context item; onStart replaces it with the
	 * stored preference every time the activity starts.
	 */
	private PlayMode    playMode       = PlayMode.STREAM;
	/**
	 * Used only to post the delayed status refresh after a deleted-file broadcast.
	 */
	private final Handler handler        = new Handler();
	private Playlist    playlist;

	/**
	 * Set just before bindService so a second onStart does not bind again while the first bind is
	 * still pending; onStop clears it together with the connected flag.
	 */
	private boolean             isAudioServiceBinding;
	private boolean             isAudioServiceConnected;
	/**
	 * Non-null only between a successful onServiceConnected and onServiceDisconnected or onStop,
	 * so every use of it is null-checked.
	 */
	private AudioService        audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Same pending/connected pair as for the audio service, for AudioCacheService.
	 */
	private boolean             isCacheServiceBinding;
	private boolean             isCacheServiceConnected;
	private AudioCacheService   audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Ticks toggle the current-time text; blinkVisible holds the visibility that the next tick
	 * applies.
	 */
	private BlinkTimer          blinkHandler;
	private boolean             blinkVisible;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why the menu update
	 * methods check each one first.
	 */
	private MenuItem            gotoCurrentTrackItem;
	private MenuItem            downloadItem;
	private MenuItem            cancelDownloadItem;
	private MenuItem            deleteItem;
	/**
	 * View references looked up lazily by the setters below; onStop clears statusText and seekBar
	 * so they are looked up again after a restart.
	 */
	private TextView            totalTimeText;
	private TextView            currentTimeText;
	private ProgressBar         downloadProgress;
	private TextView            statusText;
	private ImageButton         playButton;
	private ImageButton         pauseButton;
	private View                buttonsView;
	private SeekBar             seekBar;

	/**
	 * headerColor is the last primary color applied to the header and controls; accentColor tints
	 * the buttons and texts and is overwritten by applyThemeColor.
	 */
	private int                headerColor;
	private int accentColor  = 0xDFFFFFFF;

	/**
	 * Both listeners are created once and reused, because updatePlayPauseButtons swaps them onto
	 * buttonsView as playback starts and stops.
	 */
	private PlayClickListener  playListener;
	private PauseClickListener pauseListener;

	/**
	 * Only creates the blink timer and the click listeners; the service references stay empty
	 * until their connections report in after onStart.
	 */
	public Podcast24703_Episode()
	{
		super();

		// blinks the current time while playback is paused
		blinkHandler  = new BlinkTimer( new Runnable()
		{
			// blinkVisible starts false, so after startBlinking forces the text visible the first
			// tick hides it, the next shows it again, and so on.
			public void run()
			{
				if( currentTimeText != null )
				{
					currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
					blinkVisible = !blinkVisible;
				}
			}
		} );

		playListener  = new PlayClickListener();
		pauseListener = new PauseClickListener();

		isAudioServiceConnected = false;
		audioService            = null;
		audioServiceReceiver    = null;
		isCacheServiceConnected = false;
		audioCacheService       = null;
		audioCacheServiceReceiver = null;
	}

	/**
	 * Runs once the bind from onStart or startAndBindService completes, and reconciles this
	 * screen's playlist with the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder carries a reference to the service; if get() yields null the callback
			// returns early and the connected flag stays false.
			ServiceBinder binder = ( ServiceBinder )service;
			audioService = ( AudioService )binder.serviceRef.get();
			if( audioService == null )
			{
				return;
			}

			isAudioServiceConnected = true;
			setupSeekBar();
			// Cases: the service has no playlist, so it gets ours; the same playlist, so we adopt
			// the service's instance so current index and state are shared; a different one that
			// is not preparing, playing or paused, so ours replaces it. A different playlist still
			// playing is left alone.
			if( playlist != null )
			{
				Playlist nowPlaying = audioService.getPlaylist();
				if( ( nowPlaying == null ) || ( nowPlaying.size() == 0 ) )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else
				if( playlist.matches( nowPlaying ) )
				{
					// Swapping in the service's instance means later getCurrentIndex and
					// playbackState reads see the service's live values, not a stale copy.
					playlist = nowPlaying;
				}
				else
				if( ( nowPlaying.playbackState != AudioService.PlaybackState.Preparing ) &&
				    ( nowPlaying.playbackState != AudioService.PlaybackState.Playing ) &&
				    ( nowPlaying.playbackState != AudioService.PlaybackState.Paused ) )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}

				// The goto-current-track item depends on the service's playlist, which has just
				// become known.
				supportInvalidateOptionsMenu();
				// When the shown track is the playlist's current one and the service is paused on
				// that same item, the time text stops blinking.
				if( ( audioService != null ) && ( playlist.getCurrentIndex() == trackIndex ) )
				{
					if( audioService.state == AudioService.PlaybackState.Paused )
					{
						AudioItem item = playlist.getCurrentItem();
						if( ( item != null ) && ( item.isSameAs( audioService.getCurrentItem() ) ) )
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// With no playlist of our own, the service's playlist is adopted only if it is
				// non-empty, uses player type 2 and names this activity, either exactly or through
				// ownerName contained in the class name; then its current track is shown.
				Playlist nowPlaying = audioService.getPlaylist();
				if( ( nowPlaying != null ) && ( nowPlaying.size() > 0 ) )
				{
					if( audioService.getPlayerType() == 2 )
					{
						String className = Podcast24703_Episode.this.getClass().getName();
						if( className.equals( nowPlaying.activityClassName ) || className.contains( nowPlaying.ownerName ) )
						{
							playlist = nowPlaying;
							loadTrack( playlist.getCurrentIndex() );
						}
					}
				}
			}
		}

		public void onServiceDisconnected( ComponentName name )
		{
			isAudioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Binds the cache, selects the shared cache file and merges this podcast's file, then
	 * refreshes status, saved position and menu items for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = ( ServiceBinder )service;
			audioCacheService = ( AudioCacheService )binder.serviceRef.get();

			// The flag is set even if the reference came back null, so onStart will not bind
			// again; its already-connected branch checks for null itself.
			isCacheServiceConnected = true;
			if( audioCacheService != null )
			{
				// The shared cache is selected first and this podcast's file is merged into it;
				// onStart repeats the same pair when the service is already bound.
				audioCacheService.selectCache( "audio_cache.dat" );
				audioCacheService.loadAndMerge( "Podcast24703_cache.dat" );

				if( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if( item != null )
					{
						updateCacheStatus( item.uri );
						// The saved position is only shown when the service is not on this exact
						// track; otherwise the service's live position wins through setupSeekBar
						// and progressUpdater.
						if( audioService == null || !playlist.matches( audioService.getPlaylist() ) || audioService.trackIndex != trackIndex )
							updateProgress( item.uri );
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected( ComponentName name )
		{
			isCacheServiceConnected = false;
			audioCacheService  = null;
		}
	};

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if( getSeekBar() != null )
			return( seekBar.getProgress() );

		return( 0 );
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUri()
	{
		if( playlist != null )
		{
			AudioItem item = playlist.getItem( trackIndex );
			if( item != null )
				return( item.uri );
		}

		return( "" );
	}

	/**
	 * Null or empty input is false, so the "" that getCurrentFileUri returns with nothing loaded
	 * never counts as a match.
	 */
	private boolean isCurrentTrack( String fileUri )
	{
		if( ( fileUri == null ) || ( fileUri.length() == 0 ) )
			return( false );

		return( fileUri.equals( getCurrentFileUri() ) );
	}

	/**
	 * A zero or negative saved position resets the seek bar to the start.
	 */
	private void updateProgress( String fileUri )
	{
		// Nothing changes while the cache service is unbound; the cache connection callback calls
		// this again once it is.
		if( audioCacheService != null )
		{
			int position = audioCacheService.getProgress( fileUri );
			if( position > 0 )
			{
				if( getSeekBar() != null )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}
			else
			{
				resetSeekBar();
			}
		}
	}

	/**
	 * Leaves the text with whatever visibility the last tick gave it.
	 */
	private void stopBlinking()
	{
		if( blinkHandler != null )
			blinkHandler.stop();
	}

	/**
	 * Needs currentTimeText already found; it forces the text visible so blinking always starts
	 * from a shown state.
	 */
	private void startBlinking()
	{
		if( blinkHandler != null )
			if( currentTimeText != null )
			{
				blinkHandler.start();
				currentTimeText.setVisibility( View.VISIBLE );
			}
	}

	/**
	 * The text view is looked up on first use and kept; if the layout lacks it the call does
	 * nothing.
	 */
	private void setTotalTimeText( String formattedTime )
	{
		if( totalTimeText == null )
			totalTimeText = ( TextView )findViewById( R.id.time_total );
		if( totalTimeText != null )
			totalTimeText.setText( formattedTime );
	}

	private void setCurrentTimeText( String formattedTime )
	{
		if( currentTimeText == null )
			currentTimeText = ( TextView )findViewById( R.id.time_current );
		if( currentTimeText != null )
			currentTimeText.setText( formattedTime );
	}

	/**
	 * Cached after the first lookup; onStop clears the field so a later call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if( seekBar == null )
			seekBar = ( SeekBar )findViewById( R.id.seekbar );
		return( seekBar );
	}

	private void setStatusMessage( String message )
	{
		if( statusText == null )
			statusText = ( TextView )findViewById( R.id.status_text );
		if( statusText != null )
			statusText.setText( message );
	}

	/**
	 * A color of -1 means "take the text color of the toolbar theme". If that attribute does not
	 * resolve (returns 0), accentColor keeps its previous value, 0xDFFFFFFF on first use. Any
	 * other value becomes the accent directly.
	 */
	private void applyThemeColor( int color )
	{
		if( color == -1 )
		{
			int attr = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if( attr != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, attr ) );
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// These locals shadow the fields of the same names, so tinting here leaves the cached view
		// fields untouched.
		ImageView playButton = ( ImageView )findViewById( R.id.play );
		if( playButton != null )
			playButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		ImageView pauseButton = ( ImageView )findViewById( R.id.pause );
		if( pauseButton != null )
			pauseButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		TextView currentTimeText = ( TextView )findViewById( R.id.time_current );
		if( currentTimeText != null )
			currentTimeText.setTextColor( accentColor );

		TextView currentTrackText = ( TextView )findViewById( R.id.status_text );
		if( currentTrackText != null )
			currentTrackText.setTextColor( accentColor );

		TextView totalTimeText = ( TextView )findViewById( R.id.time_total );
		if( totalTimeText != null )
			totalTimeText.setTextColor( accentColor );

		TextView trackText = ( TextView )findViewById( R.id.track_text );
		if( trackText != null )
			trackText.setTextColor( accentColor );

		TextView dateText = ( TextView )findViewById( R.id.date_text );
		if( dateText != null )
			dateText.setTextColor( accentColor );
	}

	/**
	 * A primaryColor of -1 leaves the header and control backgrounds as they are. secondaryColor
	 * is always passed on to applyThemeColor.
	 */
	@Override
	protected void applyThemeColors( int primaryColor, int secondaryColor )
	{
		if( primaryColor != -1 )
		{
			headerColor = primaryColor;

			// The same id is the ViewStub in onCreate; after inflation the lookup returns the
			// inflated layout, cast here to LinearLayout.
			LinearLayout musicControls = ( LinearLayout )findViewById( R.id.music_controls );
			if( musicControls != null )
				musicControls.setBackgroundColor( headerColor );

			LinearLayout header = ( LinearLayout )findViewById( R.id.episode_header );
			if( header != null )
			{
				header.setBackgroundColor( headerColor );
			}
		}

		applyThemeColor( secondaryColor );
	}

	@Override
	protected boolean isHomeActivity()
	{
		return( true );
	}

	@Override
	public String[] getActivityClasses()
	{
		// The list of activity classes comes from a string array resource, not from code.
		return( getResources().getStringArray( R.array.activity_000_classes ) );
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle()
	{
		return( getString( R.string.Podcast24703_activity_title ) );
	}

	@Override
	protected boolean shouldShowAds()
	{
		return( adHelper.isAllowed( this, "none" ) );
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		// The base ads are loaded first, then a banner is placed in this layout's contentAdLayout.
		AdLoader.loadBanner( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Starts playback in the current playMode and logs a "Play" analytics event for this podcast.
	 */
	final class PlayClickListener
		implements View.OnClickListener
	{
		public void onClick( View view )
		{
			startPlayback( playMode );
			Analytics.logEvent( "Podcast Episode", "Play", "Podcast24703" );
		}
	}

	/**
	 * Does nothing unless the service is on this track; see pausePlayback.
	 */
	final class PauseClickListener
		implements View.OnClickListener
	{
		public void onClick( View view )
		{
			pausePlayback();
		}
	}


	@Override
	protected void setContentLayout()
	{
		setContentView( R.layout.audio_episode_main );
	}

	/**
	 * Inflates the controls, wires play and pause, resolves contextId, restores the saved track
	 * index and applies the theme accent; binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager  = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Podcast24703_activity_title );

		// View.NO_ID tells the ViewStub not to override the id of the inflated root, so it keeps
		// the id given in episode_controls.
		ViewStub      stub = ( ViewStub )findViewById( R.id.music_controls );
		if( stub != null )
		{
			stub.setLayoutResource( R.layout.episode_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if( inflated == null )
				stub.setVisibility( View.GONE );
		}

		// The buttons are looked up only after the stub has been inflated, so views from the
		// inflated layout can be found.
		playButton = ( ImageButton )findViewById( R.id.play );
		if( playButton != null )
		{
			playButton.setOnClickListener( playListener );
			// Registering for a context menu makes a long press open the menu built in
			// onCreateOptionsMenu's sibling, onCreateContextMenu.
			registerForContextMenu( playButton );
		}

		pauseButton = ( ImageButton )findViewById( R.id.pause );
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseListener );
			registerForContextMenu( pauseButton );
		}

		buttonsView = findViewById( R.id.buttons );
		if( buttonsView != null )
			registerForContextMenu( buttonsView );

		if( contextId == -1 )
			contextId = AppUtils.getActivityIndex( this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24703" );

		if( savedInstanceState != null )
		{
			// Only the index is restored here; the playlist and the track are loaded again in
			// onStart.
			trackIndex = savedInstanceState.getInt( "Track" );
			if( ( playlist != null ) && ( trackIndex != -1 ) )
				loadTrack( trackIndex );
		}

		if( ( playlist != null ) && ( trackIndex == -1 ) )
		{
			Intent        intent = getIntent();
			if( intent != null )
			{
				int       index  = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist   = Podcast24703_PlaylistManager.getCurrentPlaylist();

				loadTrack( index );
			}
		}

		AdLoader.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// -1 makes applyThemeColor derive the accent from the toolbar theme.
		applyThemeColor( -1 );
	}

	/**
	 * A cache status other than NONE takes precedence. For example, a cached file reported as
	 * DOWNLOADED shows that label instead of the PLAYING default; with no cache service the
	 * default is always used.
	 */
	private CacheItem.CacheStatus resolveCacheStatus( String fileUri, CacheItem.CacheStatus defaultStatus )
	{
		CacheItem.CacheStatus status = ( audioCacheService != null ) ? audioCacheService.getStatus( fileUri ) : CacheItem.CacheStatus.NONE;
		if( status != CacheItem.CacheStatus.NONE )
			return( status );

		return( defaultStatus );
	}

	/**
	 * STOPPED and READY blank the status line; every other status shows its own label.
	 */
	private void setStatusText( CacheItem.CacheStatus status )
	{
		if( statusText == null )
			statusText = ( TextView )findViewById( R.id.status_text );

		if( statusText != null )
		{
			if( ( status == CacheItem.CacheStatus.STOPPED ) || ( status == CacheItem.CacheStatus.READY ) )
				statusText.setText( "" );
			else
				statusText.setText( status.getLabel( this ) );
		}
	}

	/**
	 * Sets buttons, blinking and status from the service's current state; it is called from
	 * loadTrack so a newly shown track reflects what the service is doing.
	 */
	private void updatePlayerState()
	{
		if( audioService != null )
		{
			updatePlayPauseButtons( audioService.isPlaying() );

			AudioService.PlaybackState state = audioService.getState();
			if( state == AudioService.PlaybackState.Playing )
			{
				setupSeekBar();
				startBlinking();
				setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheStatus.PLAYING ) );
			}
			else
			if( state == AudioService.PlaybackState.Paused )
			{
				stopBlinking();
				setStatusText( CacheItem.CacheStatus.PAUSED );
			}
			else
			if( state == AudioService.PlaybackState.Stopped )
			{
				resetSeekBar();
				startBlinking();
				setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheStatus.STOPPED ) );
			}
			else
			if( state == AudioService.PlaybackState.Preparing )
			{
				startBlinking();
				if( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if( item != null )
					{
						// "Buffering" is shown only for downloadable items that have no local
						// copy, since a cached file does not need to buffer.
						if( item.isDownloadable() )
							if( ( audioCacheService == null ) || ( !audioCacheService.hasLocalFile( item.uri ) ) )
								setStatusMessage( getString( R.string.buffering ) );
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding buttons view runs
	 * whichever action matches the current state.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		if( playButton == null )
			playButton = ( ImageButton )findViewById( R.id.play );
		if( pauseButton == null )
			pauseButton = ( ImageButton )findViewById( R.id.pause );

		if( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );

		if( buttonsView != null )
			buttonsView.setOnClickListener( isPlaying ? pauseListener : playListener );

		if( playButton != null )
			playButton.setVisibility( ( isPlaying ) ? View.GONE : View.VISIBLE );
		if( pauseButton != null )
			pauseButton.setVisibility( ( isPlaying ) ? View.VISIBLE : View.GONE );
	}

	/**
	 * Unlike getSeekBar, this always looks the bar up again. It either shows the service's live
	 * position, when the service is prepared on this track, or the position saved in the cache.
	 */
	private void setupSeekBar()
	{
		seekBar = ( SeekBar )findViewById( R.id.seekbar );
		if( ( seekBar != null ) && ( audioService != null ) )
		{
			boolean isPlaying = audioService.isPlaying();
			boolean isCurrentPlaylist = ( playlist != null ) && playlist.matches( audioService.getPlaylist() );
			boolean playingTrack      = isCurrentPlaylist && ( audioService.trackIndex == trackIndex );

			// Not prepared, or prepared on another track: the saved position for the shown item is
			// used, or 0:00 when there is none.
			if( !audioService.isPrepared() || !playingTrack )
			{
				AudioItem item = ( playlist != null ) ? playlist.getItem( trackIndex ) : null;
				if( ( audioCacheService != null ) && ( item != null ) )
				{
					int position = audioCacheService.getProgress( item.uri );
					if( position > 0 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
			}
			else
			{
				// The range comes from the service's duration here, while loadTrack sets it from
				// the item's duration.
				seekBar.setMax( audioService.getDuration() );

				int position = audioService.getPosition();
				if( position > 0 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}

				int duration = audioService.getDuration();
				if( duration > 0 )
				{
					setTotalTimeText( TimeFormatter.format( duration ) );
				}
				else
				{
					setTotalTimeText( "0:00" );
				}

				if( audioService.isPlaying() )
				{
					// Starts the once-a-second refresh; progressUpdater keeps reposting itself
					// only while the service is playing.
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}

			// The listener is replaced on each call, so there is only ever one, and it reads the
			// current fields at the moment of each change.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// The bar's own setProgress calls from the updater and receivers arrive with
					// fromUser false, so they never seek the player back to where it already is.
					if( fromUser )
					{
						if( audioService != null )
						{
							boolean isCurrentPlaylist = ( playlist != null ) && playlist.matches( audioService.getPlaylist() );
							boolean playingTrack      = isCurrentPlaylist && ( audioService.trackIndex == trackIndex );

							// Only a track the service is actually playing is seeked; for any
							// other track the new position is just saved, and startPlayback later
							// sends it as SEEK_TO.
							if( playingTrack )
								audioService.seekTo( progress );

							setCurrentTimeText( TimeFormatter.format( progress ) );
							if( audioCacheService != null )
								audioCacheService.setProgress( getCurrentFileUri(), progress );
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
					;
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
					;
				}
			} );

			// The pause button shows only when the service is playing and it is this track.
			updatePlayPauseButtons( isPlaying && playingTrack );
		}
	}

	private void resetSeekBar()
	{
		if( seekBar == null )
			seekBar = ( SeekBar )findViewById( R.id.seekbar );
		if( seekBar != null )
			seekBar.setProgress( 0 );

		setCurrentTimeText( "0:00" );
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return( ( audioService != null ) && ( playlist != null ) && playlist.matches( audioService.getPlaylist() ) );
	}

	/**
	 * Compares the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrackSelected()
	{
		if( playlist != null )
		{
			if( playlist.getCurrentIndex() == trackIndex )
				return( true );
		}

		return( false );
	}

	/**
	 * Adds to isPlayingCurrentPlaylist the check that the service's track index is the shown one.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return( ( audioService != null ) && ( playlist != null ) && playlist.matches( audioService.getPlaylist() ) && ( audioService.trackIndex == trackIndex ) );
	}

	/**
	 * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, which includes NONE for a file the cache has never seen.
	 */
	private boolean isDownloadable( String fileUri )
	{
		if( audioCacheService == null )
			return( false );

		CacheItem.CacheStatus status = audioCacheService.getStatus( fileUri );
		return( status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING );
	}

	/**
	 * An index the playlist returns no item for is ignored, and the previous track stays on screen
	 * with trackIndex unchanged.
	 */
	private void loadTrack( int trackIndex )
	{
		if( playlist != null )
		{
			AudioItem item = playlist.getItem( trackIndex );

			if( item != null )
			{
				this.trackIndex = trackIndex;

				String title       = item.title;
				String description = item.description;
				String published   = "";

				// A parsed date is shown relative to now, abbreviated, with minute resolution; a
				// date that does not parse is shown as the raw string.
				if( ( item.date != null ) && ( item.date.length() > 0 ) )
				{
					Date publishedDate = DateParser.parse( item.date );
					Date now           = new Date();
					if( publishedDate != null )
					{
						int flags       = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
						CharSequence cs = DateUtils.getRelativeTimeSpanString( publishedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags );
						published = cs.toString();
					}
					else
					{
						published = item.date;
					}
				}

				TextView titleText = ( TextView )findViewById( R.id.title_text );
				if( titleText != null )
				{
					titleText.setText( title );
				}

				String  trackText = "";
				TextView trackTextView = ( TextView )findViewById( R.id.track_text );
				if( this.trackIndex != -1 )
				{
					if( playlist != null )
					{
						// The index is zero-based, so index 0 in a 12-item playlist is passed as 1
						// and 12.
						trackText = getString( R.string.x_of_y, this.trackIndex + 1, playlist.size() );

						if( trackTextView != null )
						{
							trackTextView.setText( trackText );
							trackTextView.setVisibility( View.VISIBLE );
						}
					}
				}
				else
				{
					if( trackTextView != null )
					{
						trackTextView.setVisibility( View.GONE );
					}
				}

				TextView dateText = ( TextView )findViewById( R.id.date_text );
				if( ( published != null ) && ( published.length() > 0 ) )
				{
					if( dateText != null )
					{
						dateText.setText( published );
						dateText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( dateText != null )
					{
						dateText.setVisibility( View.GONE );
					}
				}

				TextView descriptionText = ( TextView )findViewById( R.id.description_text );
                if( descriptionText != null )
                {
                    // A missing description falls back to the no_description string.
                    descriptionText.setText( description != null ? description : getString( R.string.no_description ) );
                }

				String   artist        = "";
				TextView artistHeading = ( TextView )findViewById( R.id.artist_heading );
				View     artistLine    = findViewById( R.id.artist_line );
				TextView artistText    = ( TextView )findViewById( R.id.artist_text );
				{
					if( artist.length() > 0 )
					{
						if( artistHeading != null )
						{
							artistHeading.setVisibility( View.VISIBLE );
						}

						if( artistLine != null )
						{
							artistLine.setVisibility( View.VISIBLE );
						}

						if( artistText != null )
						{
							artistText.setText( "" );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if( artistHeading != null )
						{
							artistHeading.setVisibility( View.GONE );
						}

						if( artistLine != null )
						{
							artistLine.setVisibility( View.GONE );
						}

						if( artistText != null )
						{
							artistText.setVisibility( View.GONE );
						}
					}
				}

				updateCacheStatus( item.uri );

				// The progress bar stays visible only while this file is downloading; PROGRESS
				// broadcasts show it again.
				if( getCacheStatus( item.uri ) != CacheItem.CacheStatus.DOWNLOADING )
					hideDownloadProgress();

				// A duration of 0 or less leaves the total text and bar range as the previous
				// track set them. Otherwise the range is the duration times 1000, so 95 gives a
				// maximum of 95000.
				if( item.duration > 0 )
				{
					setTotalTimeText( TimeFormatter.formatSeconds( item.duration ) );
					if( getSeekBar() != null )
						seekBar.setMax( item.duration * 1000 );
				}
				// Done after the range is set, because a seek bar clamps progress to its maximum
				// and a saved position beyond the old range would be cut short.
				updateProgress( item.uri );

				updateGotoCurrentTrackItem();
				updateMenuItems();
				updatePlayerState();

				// The category names this activity through contextId, so the event is grouped
				// under the podcast it belongs to.
				Analytics.logEvent( "Podcast (" + AppUtils.getActivityName( this, contextId ) + ")", "Show Track", title );
			}
		}
	}

	private void updateCacheStatus( String fileUri )
	{
		if( audioCacheService != null )
			setStatusText( audioCacheService.getStatus( fileUri ) );
	}

	/**
	 * Decides how to play the shown item. Local files and assets play directly. Otherwise it needs
	 * the cache service and then plays a cached copy, streams it in STREAM mode, or starts a
	 * download.
	 */
	private void startPlayback( PlayMode playMode )
	{
		if( playlist != null )
		{
			// An invalid index does nothing at all, not even updating the service's playlist.
			if( !playlist.isValidIndex( trackIndex ) )
				return;

			if( audioService != null )
			{
				// The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX
				// extra refers to this playlist.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;

				audioService.setAutoPlay( true );
			}

			AudioItem item = playlist.getItem( trackIndex );
			if( item != null )
			{
				// Local files and assets need no cache, so they are played before the cache
				// service is checked.
				if( item.isLocalFile() || item.isAsset() )
				{
					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
					// The position on the bar becomes the start point and is also stored in the
					// cache, so the bar and the saved progress agree.
					int seekPosition = getSeekProgress();
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition );
					if( audioCacheService != null )
						audioCacheService.setProgress( item.uri, seekPosition );

					setStatusText( CacheItem.CacheStatus.PLAYING );

					startAndBindService( intent );
				}
				else
				if( item.isLiveStream() )
				{
					;
				}
				else
				if( !item.isDownloadable() )
				{
					;
				}
				else
				if( audioCacheService == null )
				{
					// Every remaining branch uses the cache service, so without it the user only
					// gets an error toast.
					Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
				}
				else
				if( audioCacheService.hasLocalFile( item.uri ) )
				{
					// A cached copy is played. The status reads STREAMING only when the service is
					// already streaming this same track, and PLAYING otherwise.
					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
					int seekPosition = getSeekProgress();
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition );
					audioCacheService.setProgress( item.uri, seekPosition );

					setStatusText( ( ( audioService != null ) && isCurrentTrack( audioService.getCurrentItem().uri ) && audioService.isStreaming() ) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING );
					startAndBindService( intent );
				}
				else
				if( playMode == PlayMode.STREAM )
				{
					// STREAM mode plays from the remote address. The status reads PLAYING only
					// when the service is already playing a local copy of this track, and
					// STREAMING otherwise.
					Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );
					int seekPosition = getSeekProgress();
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition );
					audioCacheService.setProgress( item.uri, seekPosition );

					setStatusText( ( ( audioService != null ) && isCurrentTrack( audioService.getCurrentItem().uri ) && audioService.isPlayingLocalFile() ) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING );
					startAndBindService( intent );
				}
				else
				if( isDownloadable( item.uri ) )
				{
					// In the other mode, an uncached and downloadable item is only queued for
					// download with the flag set to true. No PLAY intent is sent, and the current
					// position is saved first.
					String fromUri = item.uri;
					if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
					{
						if( StorageUtils.isExternalStorageAvailable() )
						{
							audioCacheService.setProgress( item.uri, getSeekProgress() );

							if( !audioCacheService.startDownload( fromUri, true ) )
							{
								Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Only pauses when the service is on this exact track. The cache is marked PAUSED before the
	 * PAUSE intent is started.
	 */
	private void pausePlayback()
	{
		if( ( audioService == null ) || ( playlist == null ) )
			return;

		boolean isPlayingCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
		boolean isPlayingCurrentTrack    = isPlayingCurrentPlaylist && ( audioService.trackIndex == trackIndex );

		if( !isPlayingCurrentTrack )
			return;

		if( audioCacheService != null )
			audioCacheService.setStatus( getCurrentFileUri(), CacheItem.CacheStatus.PAUSED );

		Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
		startService( intent );
	}

	private void hideDownloadProgress()
	{
		if( downloadProgress == null )
			downloadProgress = ( ProgressBar )findViewById( R.id.download_progress );

		if( downloadProgress != null )
		{
			downloadProgress.setVisibility( View.GONE );
		}
	}

	/**
	 * Returns NONE when the cache service is not bound, so callers can compare without a null
	 * check.
	 */
	private CacheItem.CacheStatus getCacheStatus( String fileUri )
	{
		return( audioCacheService != null ) ? audioCacheService.getStatus( fileUri ) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Only DOWNLOADING counts; a QUEUED file does not.
	 */
	private boolean isDownloading( String fromUri )
	{
		return( ( audioCacheService != null ) && ( audioCacheService.getStatus( fromUri ) == CacheItem.CacheStatus.DOWNLOADING ) );
	}

	/**
	 * Like isDownloading, but a QUEUED file also counts.
	 */
	private boolean isQueuedOrDownloading( String fromUri )
	{
		if( audioCacheService == null )
			return( false );

		CacheItem.CacheStatus status = audioCacheService.getStatus( fromUri );
		return( ( status == CacheItem.CacheStatus.QUEUED ) || ( status == CacheItem.CacheStatus.DOWNLOADING ) );
	}

	/**
	 * The new intent replaces the old one, so a later onStart reads its TRACK_INDEX. The playlist
	 * is refreshed from the manager but kept when the manager returns none.
	 */
	@Override
	public void onNewIntent( Intent intent )
	{
		if( intent != null )
		{
			setIntent( intent );
			Playlist newPlaylist = Podcast24703_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null )
				playlist = newPlaylist;
			int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
			if( trackIndex != -1 )
			{
				loadTrack( trackIndex );
			}
		}
	}

	/**
	 * Adds the item only if its id is absent, so several matching conditions never add the same id
	 * twice.
	 */
	private static void addMenuItem( ContextMenu menu, int id, int title )
	{
		MenuItem menuItem = menu.findItem( id );
		if( menuItem == null )
			menu.add( Menu.NONE, id, Menu.NONE, title );
	}

	/**
	 * Context ids: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
	 * stop, 18 rewind, 19 delete. Without a cache service or playlist only the header title is
	 * set.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, view, menuInfo );

		if( menu == null )
			return;

		menu.setHeaderTitle( R.string.audio_context_menu_title );

		if( ( audioCacheService == null ) || ( playlist == null ) )
			return;

		AudioItem item = playlist.getItem( trackIndex );
		// Items that are not downloadable, or already have a local copy, get playback controls;
		// the rest get download controls.
		if( ( item == null ) || !item.isDownloadable() || ( audioCacheService.hasLocalFile( getCurrentFileUri() ) ) )
		{
			if( audioService == null )
			{
				// With no service, isPlayingCurrentTrack is false, so the expression stops before
				// audioService.isPlaying is reached, and Play is always added.
				if( !( ( isPlayingCurrentTrack() && audioService.isPlaying() ) ) )
					addMenuItem( menu, 15, R.string.audio_context_menu_play );
			}
			else
			{
				if( !( ( isPlayingCurrentTrack() && audioService.isPlaying() ) ) )
					addMenuItem( menu, 15, R.string.audio_context_menu_play );
				if( isPlayingCurrentTrack() && audioService.isPlaying() )
					addMenuItem( menu, 16, R.string.audio_context_menu_pause );
				if( ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) )
					addMenuItem( menu, 17, R.string.audio_context_menu_stop );
			}
		}
		else
		{
			if( downloadsEnabled )
			{
				if( isDownloadable( getCurrentFileUri() ) )
				{
					addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
					addMenuItem( menu, 12, R.string.audio_context_menu_download );
				}
			}

			if( isQueuedOrDownloading( getCurrentFileUri() ) )
				addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );

			String fileUri = getCurrentFileUri();
			if( audioCacheService != null )
			{
				CacheItem.CacheStatus status = audioCacheService.getStatus( fileUri );
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				if( ( status != CacheItem.CacheStatus.STREAMING ) &&
				    ( status != CacheItem.CacheStatus.DOWNLOADING ) &&
				    ( status != CacheItem.CacheStatus.DOWNLOADED ) &&
				    ( status != CacheItem.CacheStatus.PLAYING ) &&
				    ( status != CacheItem.CacheStatus.PAUSED ) )
					addMenuItem( menu, 14, R.string.audio_context_menu_stream );
			}

			if( isPlayingCurrentTrack() && audioService.isPlaying() )
				addMenuItem( menu, 16, R.string.audio_context_menu_pause );
			if( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
				addMenuItem( menu, 17, R.string.audio_context_menu_stop );
		}

		// Reads the cached seekBar field, which is null after onStop until it is looked up again.
		if( ( seekBar != null ) && ( seekBar.getProgress() > 0 ) )
			addMenuItem( menu, 18, R.string.audio_context_menu_rewind );

		// audioCacheService cannot be null here because of the early return above.
		if( audioCacheService.hasLocalFile( getCurrentFileUri() ) )
			addMenuItem( menu, 19, R.string.audio_context_menu_delete );
	}

	/**
	 * Handles the numeric ids added in onCreateContextMenu; anything else goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		Intent intent;
		switch( menuItem.getItemId() )
		{
			case 15:
			{
				startPlayback( playMode );
				Analytics.logEvent( "Podcast Episode", "Play", "Podcast24703" );
				return( true );
			}

			case 16:
			{
				if( isPlayingCurrentTrack() )
					pausePlayback();

				return( true );
			}

			case 17:
			{
				// Stop acts when the service holds this playlist, even if it is on a different
				// track.
				if( isPlayingCurrentPlaylist() )
				{
					Intent stopIntent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}

				return( true );
			}

			case 18:
			{
				// The service is sent to 0 and the saved progress of the playlist's current item,
				// the one playing, is cleared; the bar is only reset when that item is the one
				// shown.
				if( isPlayingCurrentPlaylist() )
				{
					audioService.seekTo( 0 );
					if( ( audioCacheService != null ) && ( playlist != null ) )
					{
						AudioItem item = playlist.getCurrentItem();
						if( item != null )
							audioCacheService.setProgress( item.uri, 0 );
					}

					if( ( getSeekBar() != null ) && isPlayingCurrentTrack() )
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}

				return( true );
			}

			case 14:
			{
				startPlayback( PlayMode.STREAM );
				Analytics.logEvent( "Podcast Episode", "Play", "Podcast24703" );
				return( true );
			}

			case 11:
			{
				if( playlist == null )
					return( true );

				AudioItem item = playlist.getItem( trackIndex );
				if( item == null ) return( true );

				// A fresh request code per call keeps PendingIntents from matching earlier ones,
				// since PendingIntent identity ignores extras; each download can then carry its
				// own play action.
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = Podcast24703.createPlayPendingIntent( this, playlist, trackIndex, item.title, requestCode );

				if( audioCacheService != null )
				{
					audioCacheService.startDownloadWithAutoplay( getCurrentFileUri(), false, true, playIntent );
				}
				else
				{
					// Without a bound cache service the same request goes by intent: the DOWNLOAD
					// action with the source address, the autoplay flag and the PendingIntent to
					// run after download.
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri() );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent );

					startService( intent );
				}

				Analytics.logEvent( "Podcast Episode", "Play", "Podcast24703" );
				return( true );
			}

			case 12:
			{
				if( audioCacheService != null )
				{
					audioCacheService.startDownload( getCurrentFileUri(), false );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri() );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );

					startService( intent );
				}

				return( true );
			}

			case 13:
			{
				if( audioCacheService != null )
				{
					audioCacheService.cancelDownload( getCurrentFileUri() );
				}

				return( true );
			}

			case 19:
			{
				if( audioCacheService != null )
				{
					audioCacheService.deleteItem( getCurrentFileUri() );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri() );

					startService( intent );
				}

				return( true );
			}

			default:
			{
				return( super.onContextItemSelected( menuItem ) );
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

		// Items are kept so onPrepareOptionsMenu and the update methods can toggle them later;
		// with sharing disabled the share item is removed outright.
		gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem         = menu.findItem( R.id.download );
		cancelDownloadItem   = menu.findItem( R.id.cancel_download );
		deleteItem           = menu.findItem( R.id.delete );

		if( shareEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		return( super.createOptionsMenu( menuInflater, menu ) );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Intent     intent;
		switch( item.getItemId() )
		{
			case R.id.preferences:
			{
				intent        = new Intent( this, PodcastPreferences.class );

				startActivity( intent );

				return( true );
			}

			case R.id.goto_current_track:
			{
				if( playlist != null )
				{
					// -1 means the playlist has no current track, and a toast explains why nothing
					// changed.
					int currentTrackIndex = playlist.getCurrentIndex();
					if( currentTrackIndex != -1 )
					{
						loadTrack( currentTrackIndex );
					}
					else
					{
						Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				return( true );
			}

			case R.id.download:
			{
				if( audioCacheService != null )
				{
					audioCacheService.startDownload( getCurrentFileUri(), false );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri() );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );

					startService( intent );
				}

				return( true );
			}

			case R.id.cancel_download:
			{
				if( audioCacheService != null )
				{
					audioCacheService.cancelDownload( getCurrentFileUri() );
				}
				return( true );
			}

			case R.id.stop:
			{
				// Like the context Stop, this only needs the service to hold this playlist.
				if( isPlayingCurrentPlaylist() )
				{
					Intent stopIntent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}

				return( true );
			}

			case R.id.rewind:
			{
				if( isPlayingCurrentPlaylist() )
				{
					audioService.seekTo( 0 );
					if( ( audioCacheService != null ) && ( playlist != null ) )
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if( audioItem != null )
							audioCacheService.setProgress( audioItem.uri, 0 );
					}

					if( ( getSeekBar() != null ) && isPlayingCurrentTrack() )
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}

				return( true );
			}

			case R.id.delete:
			{
				if( audioCacheService != null )
				{
					audioCacheService.deleteItem( getCurrentFileUri() );
				}
				else
				{
					intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri() );

					startService( intent );
				}

				return( true );
			}

			case R.id.share:
			{
				// With an item, the text is the title, then artist, album and formatted date in
				// parentheses, then the file address. For example, title "T" with only album "B"
				// gives "T (B) " followed by the address.
				String shareText = "";
				String title     = getTitle().toString();
				if( ( playlist != null ) )
				{
					AudioItem audioItem = playlist.getItem( trackIndex );
					if( audioItem != null )
					{
						String trackTitle  = audioItem.title;
						String artist      = audioItem.artist;
						String album       = audioItem.album;
						String published   = audioItem.date;

						boolean hasArtist  = ( artist != null ) && ( artist.length() > 0 );
						boolean hasAlbum   = ( album != null ) && ( album.length() > 0 );
						boolean hasDate    = ( published != null ) && ( published.length() > 0 );

						if( hasArtist || hasAlbum || hasDate )
						{
							trackTitle += " (";
							if( hasArtist )
							{
								trackTitle += artist;
								if( hasAlbum )
								{
									trackTitle += ", " + album;
								}
								if( hasDate )
								{
									Date publishedDate = DateParser.parse( published );
									if( publishedDate != null )
									{
										// The date is written with the abbreviated date format; a
										// date that does not parse is left out.
										trackTitle += ", " + DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								}
							}
							else
							if( hasAlbum )
							{
								trackTitle += album;
								if( hasDate )
								{
									Date publishedDate = DateParser.parse( published );
									if( publishedDate != null )
									{
										trackTitle += ", " + DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								}
							}
							else
							if( hasDate )
							{
								Date publishedDate = DateParser.parse( published );
								if( publishedDate != null )
								{
									trackTitle += DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
								}
							}

							trackTitle += ")";
						}

						shareText = trackTitle + " ";

						shareText += audioItem.uri;
					}

					// With a playlist the built text replaces the activity title as the share
					// text; without one the activity title is shared.
					title = shareText;
				}

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text.
				shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );

				startActivity( shareIntent );

				return( true );
			}

			default:
			{
				return( super.onOptionsItemSelected( item ) );
			}
		}
	}

	/**
	 * Go-to-current shows when the service holds this playlist and its current index is set and
	 * differs from the shown track. Download, cancel and delete are hidden without downloads, a
	 * cache service or a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if( gotoCurrentTrackItem != null )
		{
			boolean visible = false;
			if( ( playlist != null ) && ( audioService != null ) )
			{
				boolean isCurrentPlaylist = playlist.matches( audioService.getPlaylist() );
				int     currentTrackIndex = playlist.getCurrentIndex();

				visible = isCurrentPlaylist && ( currentTrackIndex != -1 ) && ( currentTrackIndex != trackIndex );
			}
			gotoCurrentTrackItem.setVisible( visible );
		}

		if( !downloadsEnabled || ( audioCacheService == null ) || ( playlist == null ) )
		{
			if( downloadItem != null )
			{
				downloadItem.setVisible( false );
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( false );
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible( false );
			}
		}
		else
		{
			String fromUri = getCurrentFileUri();
			AudioItem item = playlist.getItem( trackIndex );
			// Download and cancel are only considered for a downloadable item that has no local
			// copy yet; delete needs the opposite, a local copy.
			boolean showAll  = ( item != null ) && item.isDownloadable() && !( audioCacheService.hasLocalFile( fromUri ) );

			if( downloadItem != null )
			{
				downloadItem.setVisible( showAll && isDownloadable( fromUri ) );
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( showAll && isQueuedOrDownloading( fromUri ) );
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible( ( item != null ) && item.isDownloadable() && ( audioCacheService.hasLocalFile( getCurrentFileUri() ) ) );
			}
		}

		return( super.onPrepareOptionsMenu( menu ) );
	}

	/**
	 * Changes visibility, and invalidates the menu, only when the computed value differs from the
	 * current one, which avoids a menu rebuild on every track load.
	 */
	private void updateGotoCurrentTrackItem()
	{
		if( gotoCurrentTrackItem != null )
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = ( audioService != null ) && ( trackIndex != -1 ) && isPlayingCurrentPlaylist() && !isCurrentTrackSelected();
			if( isVisible != shouldBeVisible )
			{
				gotoCurrentTrackItem.setVisible( shouldBeVisible );
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu once if any item
	 * changed. Unlike onPrepareOptionsMenu, cancel here shows only while actually downloading, not
	 * while queued.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if( ( audioCacheService != null ) && ( playlist != null ) )
		{
			String fromUri   = getCurrentFileUri();
			AudioItem item   = playlist.getItem( trackIndex );
			boolean showAll  = ( item != null ) && item.isDownloadable() && !( audioCacheService.hasLocalFile( fromUri ) );
			if( downloadItem != null )
			{
				boolean visible       = downloadItem.isVisible();
				boolean shouldBeVisible = showAll && isDownloadable( fromUri );

				if( visible != shouldBeVisible )
				{
					downloadItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
			if( cancelDownloadItem != null )
			{
				boolean visible       = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = showAll && isDownloading( fromUri );

				if( visible != shouldBeVisible )
				{
					cancelDownloadItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
			if( deleteItem != null )
			{
				boolean visible       = deleteItem.isVisible();
				boolean shouldBeVisible = ( item != null ) && item.isDownloadable() && ( audioCacheService.hasLocalFile( getCurrentFileUri() ) );

				if( visible != shouldBeVisible )
				{
					deleteItem.setVisible( shouldBeVisible );
					invalidate = true;
				}
			}
		}
		else
		{
			if( downloadItem != null )
			{
				if( downloadItem.isVisible() )
				{
					downloadItem.setVisible( false );
					invalidate = true;
				}
			}
			if( cancelDownloadItem != null )
			{
				if( cancelDownloadItem.isVisible() )
				{
					cancelDownloadItem.setVisible( false );
					invalidate = true;
				}
			}
			if( deleteItem != null )
			{
				if( deleteItem.isVisible() )
				{
					deleteItem.setVisible( false );
					invalidate = true;
				}
			}
		}

		if( invalidate )
			supportInvalidateOptionsMenu();
	}

	/**
	 * startService keeps the service running beyond this binding. A new bind is made only when not
	 * connected; when already connected no connection callback will fire, so the bar is refreshed
	 * here.
	 */
	private void      startAndBindService( Intent intent )
	{
		startService( intent );
		if( !isAudioServiceConnected )
		{
			isAudioServiceBinding = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Loads the playlist and track, reads the play mode, binds both services and registers the
	 * three receivers; onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the podcast's playlist manager; the field keeps it across stops.
		if( playlist == null )
			playlist = Podcast24703_PlaylistManager.getCurrentPlaylist();

		if( playlist != null )
		{
			int     trackIndex = -1;
			// A track already shown wins over the intent's TRACK_INDEX, so returning to the screen
			// does not jump back to the track first requested.
			if( this.trackIndex != -1 )
			{
				trackIndex = this.trackIndex;
				loadTrack( trackIndex );
			}
			else
			{
				Intent intent = getIntent();
				if( intent != null )
				{
					trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
					if( trackIndex != -1 )
					{
						loadTrack( trackIndex );
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode( this );

		if( !isAudioServiceConnected && !isAudioServiceBinding )
		{
			isAudioServiceBinding = true;
			// The audio service is only bound with auto-create here, not started; it is started
			// when playback begins through startAndBindService.
			Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2 );

			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if( !isCacheServiceConnected && !isCacheServiceBinding )
		{
			isCacheServiceBinding = true;

			Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// to that of this client.
			startService( intent );
			bindService( intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else
		if( isCacheServiceConnected )
		{
			// Already bound across a restart: the cache files are selected and merged again, since
			// no connection callback will run.
			if( audioCacheService != null )
			{
				audioCacheService.selectCache( "audio_cache.dat" );
				audioCacheService.loadAndMerge( "Podcast24703_cache.dat" );
			}
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so there is at most one registration at a time.
		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
		}

		if( fileDownloaderReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if( fileDownloaderReceiver != null )
				broadcastManager.registerReceiver( fileDownloaderReceiver, intentFilter );
		}

		if( audioCacheServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if( audioCacheServiceReceiver != null )
				broadcastManager.registerReceiver( audioCacheServiceReceiver, intentFilter );
		}

		// Without a service this does nothing yet; the connection callback calls it again.
		setupSeekBar();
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

		// The cache is saved before the reference is dropped below.
		AudioCacheService.requestSaveCache( this, audioCacheService );

		if( isAudioServiceConnected )
		{
			// Unbinding happens only for connected services, and clears the pending flag too so
			// the next onStart binds again.
			unbindService( audioServiceConnection );
			isAudioServiceConnected = false;
			isAudioServiceBinding = false;
			audioService      = null;
		}

		if( isCacheServiceConnected )
		{
			unbindService( audioCacheServiceConnection );
			isCacheServiceConnected = false;
			isCacheServiceBinding   = false;
			audioCacheService       = null;
		}

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( fileDownloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if( audioCacheServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop, which stops when the field is null;
		// the views are found again after the next start.
		statusText     = null;
		seekBar        = null;
	}

	/**
	 * Refreshes the bar from the service once a second. The loop ends when the bar or service is
	 * gone or playback stops. A paused service gets one last update without reposting.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( seekBar == null )
				return;

			if( audioService == null )
				return;
			if( audioService.isPlaying() || audioService.isPaused() )
			{
				boolean isCurrentPlaylist = ( playlist != null ) && playlist.matches( audioService.getPlaylist() );
				boolean playingTrack      = isCurrentPlaylist && ( audioService.trackIndex == trackIndex );
				if( playingTrack )
				{
					int  position = audioService.getPosition();
					if( position > 0 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}

				if( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so no more ticks run against views of a finished activity.
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// Only the track index is saved; the playlist is fetched again from the manager in
		// onStart.
		savedInstanceState.putInt( "Track", trackIndex );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Reacts to progress, cancellation and error broadcasts for the shown track's file only;
	 * broadcasts about other addresses are ignored.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context ctx, Intent intent )
		{
			String   action = intent.getAction();

			if( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						long progressBytes = intent.getLongExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0 );
						long totalBytes    = intent.getLongExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0 );

						if( totalBytes > 0 )
						{
							// A known total shows "x of y" text and a bar. An unknown or zero
							// total shows only the bytes received.
							setStatusMessage( TimeFormatter.formatProgress( ctx, progressBytes, totalBytes, ctx.getString( R.string.downloading_x_of_y_bytesize ) ) );

							// Both byte counts go through the same conversion before reaching the
							// int-based ProgressBar. The bar hides once progress reaches the
							// total, so a finished download hides it.
							int mbProgress = TimeFormatter.toProgressUnits( progressBytes );
							int mbTotal    = TimeFormatter.toProgressUnits( totalBytes );
							if( downloadProgress == null )
								downloadProgress = ( ProgressBar )findViewById( R.id.download_progress );

							if( downloadProgress != null )
							{
								downloadProgress.setMax( mbTotal );
								downloadProgress.setProgress( mbProgress );
								downloadProgress.setVisibility( ( mbProgress < mbTotal ) ? View.VISIBLE : View.GONE );
							}
						}
						else
						{
							setStatusMessage( TimeFormatter.formatProgress( ctx, progressBytes, ctx.getString( R.string.downloading_x_bytesize ) ) );
						}
						updateMenuItems();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						setStatusText( CacheItem.CacheStatus.CANCELLED );
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						String errorMessage = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );
						if( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( ctx.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							setStatusText( CacheItem.CacheStatus.ERROR );
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors cache events for the shown file into the status line and menu items; DOWNLOADED and
	 * ALREADY_IN_CACHE are handled alike.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context ctx, Intent intent )
		{
			String   action = intent.getAction();
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME" );
				if( ( filename != null ) && ( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast24703_cache.dat" ) ) )
				{
					updateMenuItems();
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						updateMenuItems();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals( action ) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						// A finished download hides the bar, refreshes the menus and records
						// DOWNLOADED in the cache, together with the live position when the
						// service is on this track.
						hideDownloadProgress();
						updateMenuItems();
						setStatusText( CacheItem.CacheStatus.DOWNLOADED );

						if( ( audioCacheService != null ) && ( playlist != null ) )
						{
							// -1 stands for "no audio service on this track". In that case only the
							// status is stored and the saved position is kept.
							int  position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
							if( position != -1 )
							{
								audioCacheService.setProgressWithStatus( fromUri, position, CacheItem.CacheStatus.DOWNLOADED );
							}
							else
							{
								audioCacheService.setStatus( fromUri, CacheItem.CacheStatus.DOWNLOADED );
							}
						}
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						setStatusMessage( ctx.getString( R.string.status_deleted ) );

						// "Deleted" stays for 3 × 1500 = 4500 ms, then the status is rebuilt from
						// the service state (playing, paused) or from the cache.
						if( handler != null )
						{
							handler.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										if( audioService != null )
										{
											if( audioService.isPlaying() )
											{
												setStatusText( CacheItem.CacheStatus.PLAYING );
											}
											else
											if( audioService.isPaused() )
											{
												setStatusText( CacheItem.CacheStatus.PAUSED );
											}
											else
											if( audioCacheService != null )
											{
												setStatusText( audioCacheService.getStatus( getCurrentFileUri() ) );
											}
										}
										else
										if( audioCacheService != null )
										{
											setStatusText( audioCacheService.getStatus( getCurrentFileUri() ) );
										}

										updateMenuItems();
									}
								},
								3 * 1500
							  );
						}

						// The toast uses the activity as context, not the broadcast context passed
						// in.
						Toast.makeText( Podcast24703_Episode.this, ctx.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						setStatusText( CacheItem.CacheStatus.CANCELLED );
						updateMenuItems();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI" );
				if( ( fromUri != null ) && ( fromUri.length() > 0 ) )
				{
					String fileUri = getCurrentFileUri();
					if( fromUri.equals( fileUri ) )
					{
						String errorMessage = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );
						if( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( ctx.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							setStatusText( CacheItem.CacheStatus.ERROR );
						}
						updateMenuItems();
					}
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				// STATUS_CHANGE carries the address in the FILE extra, not FROM_URI, and the
				// status as an enum constant name that valueOf must match exactly.
				String fileUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE" );
				if( ( fileUri != null ) && ( fileUri.length() > 0 ) )
				{
					if( fileUri.equals( getCurrentFileUri() ) )
					{
						String status = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS" );
						if( status != null )
						{
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf( status );
							setStatusText( cacheStatus );

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns playback broadcasts into UI updates. State changes apply only to the shown track,
	 * position changes to the matching file, and track changes follow the service within this
	 * playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context ctx, Intent intent )
		{
			String   action = intent.getAction();
			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals( action ) )
			{
				String              state = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE" );
				int                 type  = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0 );
				AudioItem			item  = ( AudioItem )intent.getParcelableExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM" );

				// A broadcast for another player type, another item, or a moment when the shown
				// track is not the playlist's current one puts the screen into its idle look:
				// 0:00, play button and blinking time.
				if( ( type != 2 ) || ( playlist == null ) || ( item == null ) || ( playlist.getCurrentIndex() != trackIndex || !item.isSameAs( playlist.getCurrentItem() ) ) )
				{
					resetSeekBar();
					updatePlayPauseButtons( false );
					startBlinking();
					return;
				}

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );

				// The state is parsed from its enum name; only Playing shows the pause button.
				updatePlayPauseButtons( playbackState == AudioService.PlaybackState.Playing );

				if( playbackState == AudioService.PlaybackState.Playing )
				{
					setupSeekBar();
					startBlinking();
					setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheStatus.PLAYING ) );
				}
				else
				if( playbackState == AudioService.PlaybackState.Paused )
				{
					stopBlinking();
					setStatusText( CacheItem.CacheStatus.PAUSED );
				}
				else
				if( playbackState == AudioService.PlaybackState.Stopped )
				{
					resetSeekBar();
					startBlinking();
					setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheStatus.STOPPED ) );
				}
				else
				if( playbackState == AudioService.PlaybackState.Preparing )
				{
					startBlinking();
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( trackIndex );
						if( audioItem != null && audioItem.isDownloadable() )
							if( ( audioCacheService == null ) || ( !audioCacheService.hasLocalFile( audioItem.uri ) ) )
								setStatusMessage( getString( R.string.buffering ) );
					}
				}

				// Going to Playing may change which track is current, so the go-to-current item is
				// re-evaluated.
				if( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing )
					updateGotoCurrentTrackItem();
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals( action ) )
			{
				String fileUri = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE" );
				// The position updates both the bar and the saved progress, so a later visit to
				// this episode resumes from it.
				if( isCurrentTrack( fileUri ) )
				{
					int position = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );

					if( getSeekBar() != null )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}

					if( audioCacheService != null )
						audioCacheService.setProgress( fileUri, position );
				}
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals( action ) )
			{
				int     index = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1 );
				// The screen follows the service to its new track only while the service holds
				// this playlist; an index with no item leaves the screen as it is.
				if( index != trackIndex && isPlayingCurrentPlaylist() )
					loadTrack( index );
			}
			else
			if( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals( action ) )
			{
				// Errors are shown only while the audio service is bound.
				if( audioService != null )
				{
					setStatusText( CacheItem.CacheStatus.ERROR );
				}
			}
		}
	}
}
