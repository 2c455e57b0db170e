package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click, context-menu and adapter listener, so the list rows and
 * control buttons all call back into this one instance.
 */
public class Radio129560 extends AndromoActivity
	implements View.OnClickListener,
	           EpisodeListeners.ItemClickListener,
	           EpisodeListeners.ContextMenuListener,
	           PlaylistAdapter.AdapterClickListener,
	           PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static, so one gate object is shared by every instance of this activity; shouldShowAds asks
	 * it with the key "none".
	 */
	private static AdGate activityHelper = new AdGate();

	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private static boolean firstLaunch = true;

	/**
	 * Cancelled and set to null in onStop, so a sync never keeps running after the activity stops
	 * being visible.
	 */
	private Radio129560.CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog (id 2). They are filled by the metadata listener or by
	 * showTrackInfo, read in onPrepareDialog, and saved and restored with the instance state so
	 * the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while the progress dialog (id 3) is up; it is saved as
	 * a parcelable so onPrepareDialog can restart the fetch after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose status page could not be read; hasNewHtml returns false
	 * for it, so that stream's info dialog shows only the title. The listener callback writes it
	 * and the dialog path reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expansion through the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. The first track then plays
	 * once both the service and the playlist are ready, and the flag is cleared so it plays only
	 * once.
	 */
	private boolean autoStartPending;
	/**
	 * Set true while a configuration change retains the instance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text put in the title view, kept even when the view is missing, so onCreate can
	 * restore it after recreation.
	 */
	private String statusText;
	private int controlsColor;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu honours it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists offer it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
	 * handlers reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. When the service already holds the same playlist, the service's
	 * instance replaces this one so both share the current index and state.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Found lazily by resetSeekBar and set to null in onStop; the other code paths check it for
	 * null before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to AppUtils.getAppName when building the fallback share text.
	 */
	int lastTrackIndex = -1;
	/**
	 * Pending sound request: 1 ringtone, 2 notification, 3 alarm, or -1 when none. It is kept,
	 * with pendingTrackIndex, across the system settings screen and the permission dialog.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track waiting for a sound-setting permission, or -1 when none.
	 */
	private int pendingTrackIndex = -1;
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One toast is reused by showToast, so quick repeated toggles replace the text rather than
	 * stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Default ARGB colours; applyToolbarTint replaces primaryColor with the toolbar theme's text
	 * color or an explicit tint.
	 */
	private int primaryColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
	 * bindService and the connection, so onStart does not bind twice; both are reset after
	 * unbinding in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the UI thread; info results are posted through it so the
	 * dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either in onServiceConnected or in refreshPlaylistView, whichever finds both the service and
	 * the playlist ready first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for the playback service. On connect it reconciles this activity's
	 * playlist with the one the service already holds, then starts any pending automatic play.
	 */
	private ServiceConnection audioConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected( ComponentName name, IBinder service )
			{
				// We've bound to AudioService, cast the IBinder and get AudioService instance
				ServiceBinder binder = (ServiceBinder)service;
				// Later steps check audioService for null, since get() on the reference can yield
				// no service.
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				// Refreshes the buttons and time as soon as the binding exists, before the
				// playlists are reconciled.
				updatePlaybackUi();

				// A service that is already paused on this playlist makes the time text blink,
				// just as a Paused broadcast does.
				if ( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused )
					startTimeBlink();

				if ( playlist != null && audioService != null )
				{
					Playlist runnerPlaylist = audioService.getPlaylist();
					if ( runnerPlaylist != null && runnerPlaylist.size() != 0 )
					{
						// When the service is already playing this same playlist, the activity
						// adopts the service's instance and hands it to the adapter, so the list
						// shows the live current index and state instead of a stale copy.
						if ( playlist.isSamePlaylist( runnerPlaylist ) )
						{
							playlist = runnerPlaylist;
							// Player type 3 is the value this activity always sends with
							// PLAYER_TYPE, both here and in every intent it starts.
							audioService.playerType = 3;
							audioService.setActive( true );

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if ( adapter != null )
								adapter.setPlaylist( runnerPlaylist );
						}
					}
					else
					{
						// Assume audio service needs the current playlist.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setActive( true );
					}

					// An explicit track from the launching intent takes precedence over the
					// default first-track start. Both flags are cleared so refreshPlaylistView
					// will not start playback a second time.
					if ( autoPlayTrack >= 0 )
					{
						playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						autoStartPending = false;
						return;
					}
					if ( autoStartPending )
					{
						playTrack( 0 );
						autoStartPending = false;
					}
				}
			} // onServiceConnected

			@Override
			public final void onServiceDisconnected( ComponentName name )
			{
				// Only the flag changes; audioService keeps its reference until onDestroy sets it
				// to null.
				serviceBound = false;
			}
		}; // ServiceConnection audioConnection

	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected( ComponentName name, IBinder service )
			{
				// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
				ServiceBinder binder = (ServiceBinder)service;
				// The shared cache file is selected before the activity's own cache file is loaded
				// and merged into it.
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.selectCache( "audio_cache.dat" );
				audioCacheService.loadAndMerge( "Radio129560_cache.dat" );
			}

			@Override
			public final void onServiceDisconnected( ComponentName name )
			{
				cacheServiceBound = false;
				// The snapshot belongs to the disconnected cache service, so it is dropped with
				// it.
				cacheSnapshot = null;
			}
		}; // ServiceConnection cacheConnection

	// Toggles the visibility of the current time text while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				// Each tick shows the view if the flag is on and hides it if off, then flips the
				// flag. Starting from false, the first tick hides the time and the second shows it
				// again, giving a blink.
				if ( titleBlinkOn )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				titleBlinkOn = !titleBlinkOn;
			}
		}
	} );

	// Updates the seek bar and the current time once a second while playing.
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					// getPosition returns -1 when no position is known; the time text then reads
					// "0:00".
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					// Reschedules itself only while playing, so pausing or stopping ends the loop;
					// updatePlaybackUi starts it again.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( positionUpdater, 1000L );
					return;
				}

				// Without a seek bar only the time text changes, and the next tick is posted on
				// the time view, which setTimeText has just looked up.
				int position = audioService.getPosition();
				if ( position != -1 )
					setTimeText( TimeFormatter.format( position ) );
				else
					setTimeText( "0:00" );
				if ( audioService.isPlaying() )
					currentTimeView.postDelayed( positionUpdater, 1000L );
			}
		}
	};

	/**
	 * Negative positions, such as a row no longer bound to an item, are ignored.
	 */
	@Override
	public final void onItemClick( final int position )
	{
		if ( position < 0 )
			return;

		playTrack( position );


		Analytics.logEvent( "Radio", "Play", "Radio129560" );
	}

	/**
	 * A background of -1 leaves the controls' color unchanged; the toolbar tint is applied in
	 * every case.
	 */
	@Override
	protected final void applyThemeColors( final int backgroundColor, final int tint )
	{
		if ( backgroundColor != -1 )
		{
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( controlsColor );
		}

		applyToolbarTint( tint );
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position. onContextItemSelected decodes both, so the two methods
	 * must use the same group numbers.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, final int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );

			// Setting a ringtone is offered only on devices with telephony.
			if ( ringtoneEnabled && hasPhoneService() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

			if ( notificationEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

			if ( alarmEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

			if ( shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return ( getResources().getStringArray( R.array.activity_000_classes ) );
	}

	@Override
	protected final String getActivityType()
	{
		return ( "Radio" );
	}

	@Override
	protected final String getActivityTitle()
	{
		return ( getString( R.string.Radio129560_activity_title ) );
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads show only when the shared gate allows them for the key "none".
		return ( activityHelper.isAllowed( this, "none" ) );
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdLoader.loadBanner( this, adLayout );
	}

	/**
	 * The body is empty and does not call super, so no base handling runs when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen. When the user comes back with the right granted, the stored sound
	 * request resumes; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
					saveRingtoneWithPermission( pendingPermissionRequest, pendingTrackIndex );
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop are sent to the service as intents, so
	 * they need a bound service. Previous and next go to the service only when it runs this
	 * playlist; otherwise they just move the local index and redraw the list.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int id = view.getId();
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The service is given this activity's playlist before the play intent, so the
					// TRACK_INDEX extra refers to this list.
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;

					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					// Plays the playlist's current index, or index 0 when there is no playlist.
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 3 );
					startService( intent );


					Analytics.logEvent( "Radio", "Play", "Radio129560" );
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				if ( isPlaylistActive() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.next )
			{
				if ( isPlaylistActive() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles shuffle: sequential becomes shuffle, and any other mode becomes
				// sequential.
				if ( resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
				// playlist the cycle starts from OFF, so the press selects ONE_TRACK and still
				// updates the service and preferences.
				Playlist.RepeatMode repeatMode = ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF );
				switch ( repeatMode )
				{
				case OFF:
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs) );
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Decodes context menu choices by group id, with the item id as the track index. Groups 1 to 4
	 * and 6 come from onCreateItemContextMenu; the other groups are cache and playback actions on
	 * one track. Every group handled here returns true, even when a feature flag or a missing
	 * playlist makes it do nothing.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int groupId;
		int itemId;

		itemId = item.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if ( itemId == -1 )
			return ( super.onContextItemSelected( item ) );

		groupId = item.getGroupId();
		switch ( groupId )
		{
		case 1:
		{
			if ( ringtoneEnabled )
			{
				// Setting a sound takes two steps: the system write-settings right first, then the
				// storage permission inside saveRingtoneWithPermission.
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 1, itemId );
				else
					requestWriteSettingsPermission( 1, itemId );
			}
			return ( true );
		}
		case 2:
		{
			if ( notificationEnabled )
			{
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 2, itemId );
				else
					requestWriteSettingsPermission( 2, itemId );
			}
			return ( true );
		}
		case 3:
		{
			if ( alarmEnabled )
			{
				if ( canWriteSettings() )
					saveRingtoneWithPermission( 3, itemId );
				else
					requestWriteSettingsPermission( 3, itemId );
			}
			return ( true );
		}
		case 4:
		{
			if ( shareEnabled )
			{
				Intent intent = null;
				String text;

				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						// Falls back to the app name when the description text is empty.
						text = describeTrack( audioItem );
						if ( text.length() == 0 )
							text = getString( R.string.listening_to, AppUtils.getAppName( this, lastTrackIndex ) );

						intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/plain" );
						intent.putExtra( Intent.EXTRA_TEXT, text );
					}
					else
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

				if ( intent != null )
					startActivity( intent );
			}
			return ( true );
		}
		case 6:
		{
			if ( playlist != null )
			{
				AudioItem track = playlist.getItem( itemId );
				if ( track != null )
				{
					pendingTrackInfoItem = track;
					// Progress dialog 3 starts the actual info fetch in onPrepareDialog, using
					// pendingTrackInfoItem.
					showDialog( 3 );
				}
			}
			return ( true );
		}
		case 12:
		{
			if ( playlist != null )
			{
				AudioItem track = playlist.getItem( itemId );

				// Only remote tracks that are not live streams can be downloaded to the cache.
				if ( track != null && track.isRemote() && !track.type.isLiveStream() )
				{
					// Without a bound cache service the download is requested by intent, which
					// also starts that service; otherwise it is called directly. AUTOPLAY is
					// false, so the track is only stored.
					if ( audioCacheService == null )
					{
						Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri );
						intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false );
						startService( intent );
					}
					else
					{
						audioCacheService.startDownload( track.uri, false );
					}
				}
			}
			return ( true );
		}
		// Downloads a track and plays it afterwards. A pending play intent carries the track
		// index, player type, playlist id, manager action prefix and title. It also holds a nested
		// pending intent that has the playlist manager load the saved playlist. The cache service
		// fires the play intent once the download is done.
		case 11:
		{
			if ( playlist != null )
			{
				AudioItem track = playlist.getItem( itemId );

				if ( track != null && track.isRemote() && !track.type.isLiveStream() )
				{
					// Each call to RequestCodes.next supplies the request code, so the play intent
					// and the nested load intent each get their own.
					int requestCode = RequestCodes.next();
					String trackTitle = track.title;

					Intent playIntent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this, AudioService.class );
					playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemId );
					playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 3 );
					if ( playlist != null )
						playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id );
					playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Radio129560_PlaylistManager.getActionPrefix() );
					if ( trackTitle != null && !trackTitle.isEmpty() )
						playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle );

					// Lets the playback service load the playlist before it plays the track.
					Intent loadIntent = Radio129560_PlaylistManager.startLoadIntent( this, "Radio129560_playlist.json" );
					playIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

					PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
					if ( pendingIntent != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.startDownloadWithAutoplay( track.uri, false, true, pendingIntent );
						}
						else
						{
							Intent downloadIntent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri );
							downloadIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent );
							startService( downloadIntent );
						}


						Analytics.logEvent( "Radio", "Play", "Radio129560" );
					}
					else
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
				}
			}
			return ( true );
		}
		case 19:
		{
			if ( playlist != null )
			{
				AudioItem track = playlist.getItem( itemId );

				if ( track != null )
				{
					// Deleting works with or without a bound cache service; without one it goes by
					// intent.
					if ( audioCacheService == null )
					{
						Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri );
						startService( intent );
					}
					else
					{
						audioCacheService.deleteItem( track.uri );
					}
				}
			}
			return ( true );
		}
		case 13:
		{
			// Cancelling a download needs the bound cache service; without it the choice does
			// nothing.
			if ( playlist != null && audioCacheService != null )
			{
				AudioItem track = playlist.getItem( itemId );
				if ( track != null )
				{
					audioCacheService.cancelDownload( track.uri );
				}
			}
			return ( true );
		}
		// Both groups simply play the chosen track.
		case 14:
		case 15:
		{
			playTrack( itemId );


			Analytics.logEvent( "Radio", "Play", "Radio129560" );
			return ( true );
		}
		case 16:
		{
			// Pause, and stop below, act only when the chosen row is the current track of the
			// playlist the service is playing; for any other row they do nothing.
			if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
			{
				audioService.playerType = 3;
				audioService.setActive( true );

				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return ( true );
		}
		case 17:
		{
			if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
			{
				audioService.playerType = 3;
				audioService.setActive( true );

				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return ( true );
		}
		// Restarts a track. If it is the service's current track, playback seeks to 0 and the
		// stored progress is reset. Otherwise only the stored progress is reset, which needs the
		// cache service. The list is redrawn only when one of these happened.
		case 18:
		{
			boolean handled = false;

			if ( audioService != null && playlist != null )
			{
				if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.playerType = 3;
					audioService.setActive( true );
					audioService.seekTo( 0 );

					if ( audioCacheService != null )
					{
						String uri = playlist.getUri( itemId );
						audioCacheService.setProgress( uri, 0 );
					}

					handled = true;
				}
				else
				{
					if ( audioCacheService != null  )
					{
						String uri = playlist.getUri( itemId );
						audioCacheService.setProgress( uri, 0 );
						handled = true;
					}
				}

				if ( handled )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			return ( true );
		}
		}

		return ( super.onContextItemSelected( item ) );
	}

	/**
	 * Builds the controls and list, restores saved state, reads the launch extras and starts
	 * creating the playlist. The playlist comes directly from resources, from the playlist
	 * manager, or is already on its way when the manager is busy. Binding to the services waits
	 * for onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Radio129560_activity_title );

		// The controls stub is filled with the radio layout. An inflated id of -1 (View.NO_ID)
		// lets the inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( -1 );
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		// The buttons are looked up once and all routed to onClick.
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		if ( stopButton == null )
			stopButton = (ImageButton)findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( savedInstanceState != null )
		{
			// The keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html" as it is spelled.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );

			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// Only a fresh launch that did not come from a notification auto-starts; recreation after
		// a rotation has saved state and so does not replay the track.
		autoStartPending = ( ( savedInstanceState == null ) && !fromNotification );

		// Create playlist.
		if ( !Radio129560_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio129560_track_types, R.array.Radio129560_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// The max-age argument is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) on a
				// normal start. It is 0 while a track info dialog is being restored.
				boolean newTracks = ( !showingTrackInfo && pendingTrackInfoItem == null );
				loadPlaylist( ( newTracks ? DateUtils.DAY_IN_MILLIS : 0L ) );
			}
			else
			{
				// A non-expandable list is built at once from the four resource arrays, with a
				// manual source, repeat off and the current shuffle mode. The adapter shows it
				// right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio129560/radio_playlist_407387_214224_129560";
				Playlist.PlaylistExpander configured = expander.fromResources( this, R.array.Radio129560_track_files, R.array.Radio129560_track_titles, R.array.Radio129560_track_descriptions, R.array.Radio129560_track_types );
				configured.source = Playlist.PlaylistSource.MANUAL;
				configured.shuffleMode = resolvePlaylistMode();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				configured.itemClassName = getClass().getName();
				playlist = configured.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already busy, so the result will arrive by broadcast. Only a fresh
			// start recomputes the expandable flags, and while the manager is expanding the
			// refresh item shows progress.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio129560_track_types, R.array.Radio129560_track_files );
				needRefreshAction = playlistExpandable;
			}

			if ( Radio129560_PlaylistManager.isExpanding( this ) )
			{
				hideRefreshAction();
			}
		}

		// Volume keys in this activity adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdLoader.loadBanner( this, adLayout );

		// Remember the display rotation.
		WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// A tint of -1 asks applyToolbarTint to take the color from the toolbar theme.
		applyToolbarTint( -1 );
	}

	/**
	 * Dialog 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can
	 * fill it. Dialog 3 is an indeterminate progress dialog whose cancel aborts the info task.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch ( id )
		{
		case 2:
		{
			LayoutInflater factory = LayoutInflater.from( this );
			trackInfoView = factory.inflate( R.layout.audio_track_info, null );
			builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.track_info_dialog_title );
			builder.setView( trackInfoView );
			builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int which )
				{
					showingTrackInfo = false;
				}
			} );
			builder.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dialog )
				{
					showingTrackInfo = false;
				}
			} );
			dialog = builder.create();
			break;
		}
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( final DialogInterface dialog )
				{
					// Acts only while a task exists. The dialog is removed rather than dismissed,
					// so the next showDialog(3) builds it again and runs onPrepareDialog, which
					// starts a new fetch.
					if ( trackInfoTask != null )
					{
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( 3 );
					}
				} // onCancel
			} );
			break;
		}
		default:
		{
			dialog = super.onCreateDialog( id );
			break;
		}
		} // switch

		return ( dialog );
	}

	/**
	 * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
	 * kept only for expandable lists, and a progress request deferred by hideRefreshAction is
	 * carried out now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		if ( shareMenuEnabled )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if ( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady )
				hideRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return ( super.createOptionsMenu( inflater, menu ) );
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat choices count as handled only when a playlist exists. The shuffle choices change the
	 * mode but leave handled false, so the base class also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
		case R.id.goto_current_track:
		{
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
			break;
		}
		case R.id.refresh:
		{
			// Re-expand the playlist from the resource files.
			saveListPosition();
			expandPlaylist();

			Analytics.logEvent( "Radio", "Refresh", "Radio129560" );

			handled = true;
			break;
		}
		case R.id.share:
		{
			Intent intent = null;
			String text = "";
			AudioItem audioItem;
			String trackTitle;

			// Share text comes from the service's now-playing text, followed by a space and the
			// URI when the item is remote. Otherwise it comes from the playlist's current item
			// through describeTrack. If both give nothing, the app name is used.
			if ( audioService != null && audioService.isActive() )
			{
				trackTitle = audioService.getNowPlayingText();
				// The service's placeholder no_track text is not treated as a title.
				if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
					text = getString( R.string.listening_to, trackTitle );

				audioItem = audioService.getCurrentItem();
				if ( audioItem != null && audioItem.isRemote() )
				{
					if ( text.length() > 0 )
						text += " ";
					text += audioItem.uri;
				}
			}
			else if ( playlist != null )
			{
				if ( playlist.getCurrentIndex() != -1 )
				{
					text = describeTrack( playlist.getCurrentItem() );
				}
			}

			if ( text.length() == 0 )
				text = getString( R.string.listening_to, AppUtils.getAppName( this, lastTrackIndex ) );

			intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, text );
			startActivity( intent );
			handled = true;
			break;
		}
		case R.id.stop:
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;
		}
		} // switch ( id )

		return ( handled || super.onOptionsItemSelected( item ) );
	}

	/**
	 * Stores the scroll position and the current track on every pause, so the position survives
	 * being stopped or killed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch that will fill
	 * them.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
		case 2:
		{
			if ( showingTrackInfo )
			{
				if ( trackInfoView != null )
				{
					View heading, separatorView;
					TextView textView;

					textView = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( textView != null )
					{
						// An empty title still shows, as the track_has_no_title text.
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
							textView.setText( trackInfoTitle );
						else
							textView.setText( getString( R.string.track_has_no_title ) );
					}

					heading = trackInfoView.findViewById( R.id.artist_heading );
					separatorView = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
					// Each optional field (artist, album, year, stream status, description) shows
					// its heading, separator and text only when non-empty; otherwise all three are
					// hidden, so no empty section appears.
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorView != null )
							separatorView.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorView != null )
							separatorView.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.album_heading );
					separatorView = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorView != null )
							separatorView.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorView != null )
							separatorView.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.year_heading );
					separatorView = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorView != null )
							separatorView.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorView != null )
							separatorView.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					separatorView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorView != null )
							separatorView.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorView != null )
							separatorView.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.description_heading );
					separatorView = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorView != null )
							separatorView.setVisibility( View.VISIBLE );
						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// The saved scroll offset is applied in a posted runnable, after
								// the description text has been laid out; applied at once it would
								// have nothing to scroll.
								scrollView.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorView != null )
							separatorView.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}
				}
			}
			break;
		}
		// Chooses how to fetch info for pendingTrackInfoItem. A live stream gets a StreamInfoTask,
		// unless its URI is the last unreadable page, in which case it gets empty info. An asset
		// gets an AssetInfoTask on the asset's file descriptor, and anything else gets a
		// RemoteInfoTask. Each path leads to dialog 2 through a posted runnable.
		case 3:
		{
			final AudioItem track = pendingTrackInfoItem;
			if ( track != null )
			{
				if ( track.type.isLiveStream() )
				{
					if ( hasNewHtml( track.uri ) )
					{
						pendingTrackInfoItem = track;
						StreamInfoTask.Listener streamInfoListener =
							new StreamInfoTask.Listener()
							{
								@Override
								public final void onTrackInfo( TrackInfo2 trackInfo )
								{
									// A status page that could not be read comes as null.
									if ( trackInfo == null )
										lastBadHtml = track.uri;
									showTrackInfo( track, trackInfo );
								}
							};
						StreamInfoTask streamInfoTask = new StreamInfoTask( streamInfoListener );
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(track.uri);
						return;
					}
					showTrackInfo( track, TrackInfo2.empty() );
					return;
				}

				pendingTrackInfoItem = track;
				// Shared by the asset and remote tasks. It clears the task state and posts the
				// dialog swap to the UI handler.
				TrackInfoTask.Listener metadataListener =
					new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfo( TrackInfo2 trackInfo )
						{
							final String title = trackInfo.title, album = trackInfo.album, artist = trackInfo.artist, year = trackInfo.year;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							handler.post( new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog( 3 );
									// Uses the metadata title when it is non-empty, otherwise the
									// playlist's title for the track; the stream status section is
									// blanked.
									trackInfoTitle = ( title != null && title.length() > 0 ? title : track.title );
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( 2 );
								}
							} );
						}
					};
				if ( track.isAsset() )
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask( metadataListener );
					trackInfoTask = assetInfoTask;
					try
					{
						String fileName = track.uri;
						String folder = playlist.folder;
						// With a folder the asset path becomes folder + "/" + uri; for example,
						// folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a folder the
						// uri is used as it is.
						if ( folder != null && !"".equals( folder ) )
							fileName = folder + "/" + track.uri;
						assetInfoTask.execute(getAssets().openFd( fileName ));
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog( 3 );
								}
							} );
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask( metadataListener );
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(track.uri);
				return;
			}

			// With no pending track there is nothing to fetch, so the progress dialog is removed.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog( 3 );
					}
				} );
			}
			break;
		}
		} // switch
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return ( super.onPrepareOptionsMenu( menu ) );
	}

	/**
	 * Request codes 1, 2 and 3 are the sound kinds set in saveRingtoneWithPermission, and the
	 * track comes from pendingTrackIndex. The pending pair is cleared afterwards in every case,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
		case 1:
		{
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		}
		case 2:
		{
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		}
		case 3:
		{
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			break;
		}
		default:
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		} // switch

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists the manager's last status decides the refresh: EXPANDED re-expands from
	 * resources, and SAVED reloads the saved file with the one-day age limit. Other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdLoader.reset();
			PlaylistStatus readStatus = Radio129560_PlaylistManager.readStatus( this );
			if ( readStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( readStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return ( super.onRetainCustomNonConfigurationInstance() );
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog is showing; otherwise the last
	 * stored value is written.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingTrackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Reads the play mode, binds the playback service once, and registers the three local
	 * receivers. Because LocalBroadcastManager is used, only broadcasts from inside this app reach
	 * them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode( this );
		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			IntentFilter audioServiceFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, audioServiceFilter );
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
		}

		if ( playlistManagerReceiver == null )
		{
			// When playlist manager broadcasts one of these intents, we can update the list.
			IntentFilter manageFilter = new IntentFilter( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			manageFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			manageFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			manageFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			manageFilter.addAction( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.ERROR" );
			manageFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, manageFilter );
		}

		// Refreshes the controls from the service right away; nothing happens until the binding
		// has connected.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * stops the sync, unbinds, unregisters the receivers, drops the cached views so they are
	 * looked up again, and clears any refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistExpandable && !Radio129560_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound )
		{
			unbindService( audioConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		showRefreshAction();
	}

	/**
	 * Background pass that brings cache records in line with the files on storage and with the
	 * service's playback state. The activity field must be set before execute, since
	 * doInBackground reads the activity's services and playlist directly. It returns whether any
	 * record changed, and only then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio129560 activity;

		@Override
		protected final Object doInBackground( final Object[] params )
		{
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if ( playlist != null && activity.audioCacheService != null )
			{
				final boolean extStoreAvailable = StorageUtils.isExternalStorageAvailable();
				final boolean canDownload = StorageUtils.isDownloadAllowed();

				if ( activity.audioService != null )
				{
					// When the service plays a different playlist, AudioItem.empty() is compared
					// against instead of the service's current item.
					final boolean isRunningList = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					final AudioItem currentItem = ( isRunningList ? activity.audioService.getCurrentItem() : AudioItem.empty() );
					final int itemCount = activity.playlist.size();
					CacheItem.CacheStatus cacheStatus;
					for ( int i = 0; ( i < itemCount && !isCancelled() ); ++i )
					{
						final AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem == null )
							continue;
						final String uri = audioItem.uri;
						final boolean isCurrentItem = audioItem.isSameAs( currentItem );

						if ( activity.audioCacheService.isCached( uri ) )
						{
							final CacheItem cacheItem = activity.audioCacheService.getItem( uri );

							// An entry marked available loses that mark when storage is missing or
							// its file is gone. An unavailable entry in DOWNLOADED status regains
							// it when the file is there, or is reset to NONE. Each change sets
							// modified.
							if ( cacheItem.available )
							{
								if ( !extStoreAvailable || !hasLocalFile( activity, cacheItem.fileName ) )
								{
									// We can't use a cached file when storage isn't available or when
									// the file has been removed.
									activity.audioCacheService.setAvailable( uri, false );
									modified = true;
								}
							}
							else
							{
								cacheStatus = cacheItem.status;
								if ( cacheStatus == CacheItem.CacheStatus.DOWNLOADED )
								{
									if ( extStoreAvailable && hasLocalFile( activity, cacheItem.fileName ) )
									{
										activity.audioCacheService.setAvailable( uri, true );
									}
									else
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
									modified = true;
								}
							}

							// When downloads are allowed, a QUEUED remote, non-live track restarts
							// its download. A PLAYING or STREAMING record for any track that is
							// not the running current track becomes STOPPED.
							cacheStatus = cacheItem.status;
							if ( canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED )
							{
								if ( audioItem.isRemote() && !audioItem.type.isLiveStream() )
								{
									activity.audioCacheService.startDownload( audioItem.uri, false );
								}
							}
							else if ( cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING )
							{
								if ( !isRunningList || !isCurrentItem )
								{
									activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
									modified = true;
								}
							}
						}

						// The running current track takes its status from the service: STREAMING
						// or PLAYING while playing, PAUSED while paused.
						if ( isRunningList && isCurrentItem )
						{
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
									activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.STREAMING );
								else
									activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.PLAYING );
								modified = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.PAUSED );
								modified = true;
							}
						}

					} // for ( int i = 0; ( i < itemCount && !isCancelled() ); ++i )
				} // if ( audioService != null )
				else
				{
					// The audio service isn't bound; only check the cached files.
					final int itemCount = activity.playlist.size();
					CacheItem.CacheStatus cacheStatus;
					for ( int i = 0; ( i < itemCount && !isCancelled() ); ++i )
					{
						final AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem == null )
							continue;
						final String uri = audioItem.uri;

						if ( activity.audioCacheService.isCached( uri ) )
						{
							final CacheItem cacheItem = activity.audioCacheService.getItem( uri );
							if ( cacheItem.available )
							{
								if ( !extStoreAvailable || !hasLocalFile( activity, cacheItem.fileName ) )
								{
									activity.audioCacheService.setAvailable( uri, false );
									modified = true;
								}
							}
							else
							{
								cacheStatus = cacheItem.status;
								if ( cacheStatus == CacheItem.CacheStatus.DOWNLOADED )
								{
									if ( extStoreAvailable && hasLocalFile( activity, cacheItem.fileName ) )
									{
										activity.audioCacheService.setAvailable( uri, true );
									}
									else
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
									modified = true;
								}
							}
						}
					} // for ( int i = 0; ( i < itemCount && !isCancelled() ); ++i )
				} // else ( audioService == null )
			} // if ( playlist != null && audioCacheService != null )
			return ( modified );
		} // doInBackground

		@Override
		protected final void onPostExecute( final Object result )
		{
			// The result is the Boolean from doInBackground; a cancelled task or an unchanged
			// cache causes no redraw.
			if ( !isCancelled() && (Boolean)result && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		} // onPostExecute

		@Override
		protected final void onCancelled()
		{
		} // onCancelled
	} // class CacheSyncTask extends AsyncTask

	/**
	 * Shows progress by expanding the refresh item's action view. If the menu is not built yet,
	 * the request is stored in progressWhenReady for onCreateOptionsMenu.
	 */
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the progress view and clears any deferred request, so a later menu build will not
	 * show progress.
	 */
	private void showRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressWhenReady = false;
	}

	private void startTimeBlink()
	{
		if ( titleBlinker != null )
			titleBlinker.start();
	}

	/**
	 * The time is made visible again after stopping, since the blinker may stop in its hidden
	 * phase.
	 */
	private void stopTimeBlink()
	{
		if ( titleBlinker != null && currentTimeView != null )
		{
			titleBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setTimeText( "0:00" );
	}

	/**
	 * Static and given the activity, because the background task calls it. It returns false with
	 * no cache service or an empty file name; otherwise it checks that the file exists at the path
	 * the cache service gives.
	 */
	private static boolean hasLocalFile( Radio129560 activity, String cacheKey )
	{
		return ( activity.audioCacheService != null && cacheKey != null && cacheKey.length() > 0
			&& new File( activity.audioCacheService.getFilePath( cacheKey ) ).exists() );
	}

	// Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist( Playlist target )
	{
		// If the service holds no playlist, the target is simply handed over.
		if ( audioService != null && target != null )
		{
			Playlist runnerPlaylist = audioService.getPlaylist();
			if ( runnerPlaylist != null )
			{
				Playlist.prepare();
				// Index repair happens only when the service's list does not match the activity's
				// list but is the same playlist as the target. The service's index is kept if it
				// still points at the service's current item; otherwise the target is searched by
				// item, then by URI. For example, an item found at 2 becomes index 2.
				if ( !runnerPlaylist.matches( playlist ) )
				{
					if ( !runnerPlaylist.isSamePlaylist( target ) )
						return;

					int index = runnerPlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( runnerPlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						// Current index is invalid or current track doesn't match the indexed track.
						// Find index of the currently playing track.
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = target.indexOf( currentItem );
							if ( index == -1 )
							{
								index = target.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					if ( target.isValidIndex( index ) )
						target.setCurrentIndex( index );
				}
				// The target takes the service's playback state, so rows can show the state right
				// after the swap.
				target.playbackState = audioService.getState();
			}

			audioService.setPlaylist( target );
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so
	 * broadcasts about another list never touch these controls. State changes drive the buttons,
	 * the blink and the title; position, text and error broadcasts update the time and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlaylistActive() )
				return;

			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals( action ) )
			{
				// The STATE extra must name a PlaybackState constant, since valueOf below converts
				// it.
				String playbackStateName = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE" );
				intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0 );

				switch ( AudioService.PlaybackState.valueOf( playbackStateName ) )
				{
				// Preparing shows the now-playing text and the pause button and resets the time.
				// Stopped resets the seek bar and clears a real title. Playing runs a full
				// refresh, which restarts the position updater. Paused starts the blink.
				case Preparing:
				{
					if ( audioService != null )
						setTrackTitle( audioService.getNowPlayingText() );
					updatePlayPauseButtons( true );
					stopTimeBlink();
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setTimeText( "0:00" );
					break;
				}
				case Stopped:
				{
					resetSeekBar();
					updatePlayPauseButtons( false );
					stopTimeBlink();
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( "" );
					break;
				}
				case Playing:
				{
					updatePlaybackUi();
					updatePlayPauseButtons( true );
					stopTimeBlink();
					break;
				}
				case Paused:
				{
					updatePlayPauseButtons( false );
					startTimeBlink();
					break;
				}
				default:
					break;
				}

				// The list is redrawn after every state change, so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int currPosition = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( currPosition );
					setTimeText( TimeFormatter.format( currPosition ) );
				}
				else
				{
					int currPosition = intent.getIntExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( currPosition ) );
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.NOW_PLAYING_TEXT" );
				// Empty text shows the no_track string. While stopped, a title other than no_track
				// is blanked instead of replaced.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitle( message );
			}
		} // onReceive
	} //  class AudioServiceReceiver extends BroadcastReceiver

	/**
	 * Receives the ringtone service's result and error broadcasts; neither branch changes any
	 * state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		} // onReceive
	} //  class SetRingtoneReceiver extends BroadcastReceiver

	/**
	 * Adopts playlists the manager has loaded or expanded. It falls back to expansion when no
	 * saved playlist loaded, and clears refresh progress when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, because it compares the
				// service's list with the old one. It is true when the service holds no list or
				// holds this activity's previous list, and then the service gets the new list
				// below.
				boolean stopOnChange =
					( audioService != null &&
					  ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				Playlist loadedPlaylist = Radio129560_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					// A loaded list always starts with repeat off and the current shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();

					// The loaded list is saved again at once.
					savePlaylist();

					if ( stopOnChange )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused )
						startTimeBlink();
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as a load, without the save, since the expand request asked the
				// manager to save after expanding; refresh progress ends here.
				boolean stopOnChange =
					( audioService != null &&
					  ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				Playlist loadedPlaylist = Radio129560_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();

					if ( stopOnChange )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				showRefreshAction();
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// clears the progress; other errors leave the menu as it is.
				String statusName = intent.getStringExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
					case ERROR_EXPANDING:
					{
						showRefreshAction();
						break;
					}
					default:
						break;
					} // switch ( status )
				}
			}
		} // onReceive
	} //  class PlaylistManagerReceiver extends BroadcastReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		} // onReceive
	} //  class AudioCacheServiceReceiver extends BroadcastReceiver


	/**
	 * Before API 23 (Build.VERSION_CODES.M) this always returns true; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			writeSettings = Settings.System.canWrite( this );
		return ( writeSettings );
	}

	/**
	 * False for a null URI or for the URI whose status page last came back unreadable; any other
	 * URI is worth fetching.
	 */
	private boolean hasNewHtml( String currentUri )
	{
		return ( currentUri != null && !currentUri.equals( lastBadHtml ) );
	}

	/**
	 * Stores the pending sound request, then offers the system write-settings screen for this
	 * package. On return, onActivityResult with code 50 resumes the request; declining or
	 * cancelling drops it.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					Uri uri = Uri.parse( "package:uk.dralarix.gospel.sermons.christian.podcasts" );
					intent.setData( uri );
					startActivityForResult( intent, 50 );
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
				} // switch
			}
		}
		, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * The same click listener serves OK and Cancel, so it must tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
	{
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( android.R.string.ok, onClickListener );
		builder.setNegativeButton( android.R.string.cancel, onClickListener );
		builder.setOnCancelListener( onCancelListener );

		builder.create().show();
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then a space and the URI
	 * for remote tracks. For example, title "Talk", artist "Speaker" and album "Series" give "Talk
	 * (Speaker, Series)". An untitled item uses its URI, a null item gives an empty string, and
	 * the result is always wrapped in the listening_to text.
	 */
	private String describeTrack( AudioItem audioItem )
	{
		String textToNow = "";
		String trackTitle;
		String trackName;
		String trackArtist;
		String trackAlbum;
		String trackYear;
		StringBuilder textBuilder = new StringBuilder();
		boolean haveArtist;
		boolean haveAlbum;
		boolean haveYear;

		if ( audioItem != null )
		{
			trackTitle = audioItem.title;
			if ( trackTitle != null && trackTitle.length() > 0 )
			{
				trackName = trackTitle;
				trackArtist = audioItem.artist;
				trackAlbum = audioItem.album;
				trackYear = audioItem.date;

				haveArtist = ( trackArtist != null && trackArtist.length() > 0 );
				haveAlbum = ( trackAlbum != null && trackAlbum.length() > 0 );
				haveYear = ( trackYear != null && trackYear.length() > 0 );

				if ( haveArtist || haveAlbum || haveYear )
				{
					textBuilder.append( trackName ).append( " (" );
					if ( haveArtist )
					{
						textBuilder.append( trackArtist );
						if ( haveAlbum )
							textBuilder.append( ", " ).append( trackAlbum );
						if ( haveYear )
							textBuilder.append( ", " ).append( trackYear );
					}
					else if ( haveAlbum )
					{
						textBuilder.append( trackAlbum );
						if ( haveYear )
							textBuilder.append( ", " ).append( trackYear );
					}
					else if ( haveYear )
						textBuilder.append( trackYear );
					textBuilder.append( ")" );
				}
				else
				{
					// Only the track name.
					textBuilder.append( trackName );
				}

				// Add the track URI.
				if ( audioItem.isRemote() )
				{
					String audioUri = audioItem.uri;
					if ( textBuilder.length() > 0 )
						textBuilder.append( " " );
					textBuilder.append( audioUri );
				}

				textToNow = textBuilder.toString();
			}
			else
			{
				trackName = audioItem.uri;
				if ( trackName != null && trackName.length() > 0 )
					textToNow = audioItem.uri;
			}
		}
		return ( getString( R.string.listening_to, textToNow ) );
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text survives recreation.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE;
	 * commit writes synchronously. The menu passes a null message, so no toast is shown for it.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Stores the request, then needs the storage permission. Without it, a rationale dialog or a
	 * direct request follows, and the answer arrives in onRequestPermissionsResult under the same
	 * request code. With it, the code is mapped to a RingtoneManager type and the pending pair is
	 * cleared.
	 */
	private void saveRingtoneWithPermission( int requestCode, int trackIndex )
	{
		int permissionCheck;
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							ActivityCompat.requestPermissions( Radio129560.this,
							new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
							pendingPermissionRequest );
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( Radio129560.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// We have permission.
			switch ( requestCode )
			{
			case 1:
			{
				setTrackAs( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			}
			case 2:
			{
				setTrackAs( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}
			case 3:
			{
				setTrackAs( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			}
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int type )
	{
		String typeName;
		switch ( type )
		{
		case RingtoneManager.TYPE_RINGTONE:
		{
			typeName = getString( R.string.ringtone );
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			typeName = getString( R.string.notification_sound );
			break;
		}
		case RingtoneManager.TYPE_ALARM:
		{
			typeName = getString( R.string.alarm_sound );
			break;
		}
		default:
		{
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		}
		return typeName;
	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream. A ringtone also needs telephony. It then passes the item, folder and
	 * type to SetRingtoneService. Each failed check shows a toast and stops.
	 */
	private void setTrackAs( int trackIndex, int type )
	{
		boolean extStoreAvailable;

		extStoreAvailable = isExternalStorageMounted();
		if ( extStoreAvailable )
		{
			AudioItem audioItem = null;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( trackIndex ) )
					audioItem = playlist.getItem( trackIndex );

				if ( audioItem != null )
				{
					if ( audioItem.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG).show();
						return;
					}
					else if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
	}

	// Posts a job-like intent to save the current playlist.
	private void savePlaylist()
	{
		Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.SAVE", null, this, Radio129560_PlaylistManager.class );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Radio129560_playlist.json" );
		// The playlist reaches the manager through its static current-playlist slot, set before
		// the service starts; the intent carries only the file name.
		Radio129560_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	// Asks the playlist manager to load the saved playlist if it isn't older than the given age.
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.LOAD", null, this, Radio129560_PlaylistManager.class );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Radio129560_playlist.json" );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
		// leads to expansion.
		startService( intent );
	}

	private void showToast( final String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	// Expands and stores a playlist from directions in resources.
	private void expandPlaylist()
	{
		// Uses the application context, so the request does not depend on this activity instance.
		Intent intent = new Intent( "uk.dralarix.gospel.sermons.christian.podcasts.Radio129560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio129560_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Radio129560/radio_playlist_407387_214224_129560";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = getClass().getName();
		// A seed playlist with the path, source and modes is placed in the manager before the
		// start. The intent adds the resource array ids, the file name, and a request to save
		// after expanding.
		Radio129560_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Radio129560_track_files );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio129560_track_titles );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio129560_track_descriptions );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio129560_track_types );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Radio129560_playlist.json" );
		intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// Refresh progress stays up until the PLAYLIST_EXPANDED or ERROR broadcast.
		hideRefreshAction();
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, which may be the same
	 * object. The enum name is stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist runnerPlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( runnerPlaylist != null )
			runnerPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than PHONE_TYPE_NONE does.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = false;

		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager == null )
			hasPhoneService = true;
		else
			hasPhoneService = ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

		return ( hasPhoneService );
	}

	private static boolean isExternalStorageMounted()
	{
		return ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) );
	}

	private void refreshPlaylistView()
	{
		// This is called after the playlist is (re-)expanded or (re-)loaded.
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null )
		{
			// Create initial adapter.
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, null, R.layout.podcast_list_row_radio129560 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				// Playlist may be uninitialized.
				adapter.setPlaylist( playlist );
			}
		}

		// Scrolls back to the saved position and then runs any pending automatic play, as
		// onServiceConnected does, in case the playlist arrived after the service.
		restoreListPosition();
		if ( playlist != null )
		{
			if ( audioService != null )
			{
				if ( autoPlayTrack >= 0 )
				{
					Playlist runnerPlaylist = audioService.getPlaylist();
					boolean rebuilding = playlist.isSamePlaylist( runnerPlaylist );
					// && binds tighter than ||, so this plays when the service is active, or when
					// it is paused while holding a different playlist. Either way the request is
					// consumed.
					if ( audioService.isActive() || audioService.isPaused() && !rebuilding )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if ( autoStartPending )
				{
					Playlist runnerPlaylist = audioService.getPlaylist();
					boolean rebuilding = playlist.isSamePlaylist( runnerPlaylist );
					if ( audioService.isActive() || audioService.isPaused() && !rebuilding )
					{
						playTrack( 0 );
					}
					autoStartPending = false;
				}
			}
		}
	}

	/**
	 * Sets the index first, then takes the item from the adapter. Both the item and the service
	 * are needed. The service gets the playlist, then a play intent for the index.
	 */
	private void playTrack( final int trackIndex )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		AudioItem audioItem;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = ( adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null );
		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setActive( true );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex );
			startService( intent );

			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again, since it sets the title only while that view is unknown.
			trackTitleView = null;
			// When the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected refreshes the controls.
			if ( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			}
			else
				updatePlaybackUi();
		}
	}

	private void setTimeText( final String text )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	private void updatePlayPauseButtons( boolean playing )
	{
		// Pause shows only when playing and the service runs this playlist; in every other case
		// play shows.
		boolean showPause = ( playing && isPlaylistActive() );

		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPause )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPause )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Runs only when the service is playing this playlist. It sets the title if the view is not
	 * cached yet, shows the position or "0:00", starts the one-second position updater while
	 * playing, and updates the buttons.
	 */
	private void updatePlaybackUi()
	{
		if ( audioService != null && isPlaylistActive() )
		{
			if ( audioService.isActive() )
			{
				if ( trackTitleView == null )
					setTrackTitle( audioService.getNowPlayingText() );
				int position = audioService.getPosition();
				setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && currentTimeView != null )
					currentTimeView.postDelayed( positionUpdater, 1000L );
			}
			else
				setTimeText( "0:00" );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	private void applyToolbarTint( int tintColor )
	{
		// With -1 the color comes from the toolbar theme's text color. If that theme attribute
		// does not resolve (id 0), primaryColor keeps its previous value.
		if ( tintColor == -1 )
		{
			int themeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				tintColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
				primaryColor = tintColor;
			}
		}
		else
			primaryColor = tintColor;

		// The parameter hides the field, hence this.tintColor: the field starts as primaryColor
		// and becomes a blend with the toolbar theme when the theme resolves.
		this.tintColor = primaryColor;

		int themeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		{
			this.tintColor = ThemeUtils.blendColors( ThemeUtils.getThemedContext( this, themeId ), primaryColor );
		}

		ImageView buttonDrawable;

		// The play, pause and stop icons and the title and time text all use primaryColor; the
		// blended tint is not applied here.
		buttonDrawable = (ImageView)findViewById( R.id.play );
		if ( buttonDrawable != null )
		{
			buttonDrawable.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		buttonDrawable = (ImageView)findViewById( R.id.pause );
		if ( buttonDrawable != null )
		{
			buttonDrawable.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView;
		textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null )
			textView.setTextColor( primaryColor );
		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( primaryColor );
		buttonDrawable = (ImageView)findViewById( R.id.stop );
		if ( buttonDrawable != null )
		{
			buttonDrawable.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void restoreListPosition()
	{
		// Reads "listIndex" from the activity's private preferences, defaulting to the top row
		// (0).
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	}

	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the playlist's playback state name and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
				editor.commit();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// This preferences file also holds the REPEAT_MODE and PLAYLIST_MODE settings.
		return ( getSharedPreferences( "uk.dralarix.gospel.sermons.christian.podcasts.AudioActivity", MODE_PRIVATE ) );
	}

	/**
	 * The mode comes from the activity's playlist first, then from the service, and otherwise
	 * defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ( shuffleMode );
	}

	private boolean isPlaylistActive()
	{
		// The guard used by the receivers and the UI updates: a bound service whose playlist is
		// the same playlist as this activity's.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	/**
	 * Clears the task state at once, then on the UI handler swaps the progress dialog for the info
	 * dialog.
	 */
	private void showTrackInfo( AudioItem track, TrackInfo2 trackInfo )
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( 3 );

					String trackTitle;
					StringBuilder shoutcastBuilder;
					String shoutcastInfo;
					// TrackInfo2.empty() is compared by identity. With info, a non-empty
					// song title follows the title after a blank line, and the stream section
					// lists status, listeners, peak, maximum and bitrate. Without it only the
					// title shows.
					if ( trackInfo != null && trackInfo != TrackInfo2.empty() )
					{
						String newLine = System.getProperty( "line.separator" );

						String songTitle = trackInfo.getSongTitle();
						if ( songTitle.length() > 0 )
							trackTitle = track.title + newLine + newLine + songTitle;
						else
							trackTitle = track.title;

						shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append( getString( trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( newLine );
						shoutcastBuilder.append( getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) ).append( newLine );
						shoutcastBuilder.append( getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) ).append( newLine );
						shoutcastBuilder.append( getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) ).append( newLine );
						shoutcastBuilder.append( getString( R.string.metadata_bitrate, trackInfo.bitrate ) );

						shoutcastInfo = shoutcastBuilder.toString();
					}
					else
					{
						trackTitle = track.title;
						shoutcastInfo = "";
					}

					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for streams; the scroll offset returns to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					hasNewHtml( track.uri );
				}
			} );
		}
	} // showTrackInfo
} // class Radio129560
