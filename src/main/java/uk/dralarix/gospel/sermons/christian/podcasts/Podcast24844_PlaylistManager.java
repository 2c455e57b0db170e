/*
 * Background IntentService that loads, expands and saves one shared playlist, handling one request
 * at a time on its worker thread. A load reads a file through Playlist.PlaylistLoader, checks its
 * age against a limit and publishes the result. An expand builds a new playlist from the current
 * one plus four string-array resources, and can go on to save it. The playlist in hand lives in a
 * static field: loads and expands set it, and expands and saves read it, so a load must come
 * before them. Each status change is stored in private shared preferences for static queries, and
 * outcomes go out as local broadcasts that carry that status.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24844_PlaylistManager extends IntentService
{
	/**
	 * Request actions. Each one, like every broadcast action below, begins with the prefix
	 * returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.LOAD" ;
	private static final String ACTION_EXPAND = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.EXPAND" ;
	private static final String ACTION_SAVE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.SAVE" ;
	private static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.action.CANCEL" ;
	
	/**
	 * Local broadcasts that report outcomes. ACTION_ERROR covers every failed or cancelled
	 * request.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
	private static final String ACTION_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
	private static final String ACTION_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
	private static final String ACTION_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
	private static final String ACTION_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager.broadcast.ERROR" ;
	
	/**
	 * Intent extra keys, shared by requests and broadcasts. They use a shorter prefix than the
	 * actions do.
	 */
	private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME" ;
	private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS" ;
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID" ;
	private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID" ;
	private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	
	/**
	 * Preference file that holds the last status under STATUS, so readStatus can answer from any
	 * context without a service instance.
	 */
	private static final String PREFS = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager" ;
	private static final String STATUS = "STATUS" ;
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS ;
	
	public Podcast24844_PlaylistManager()
	{
		super( "Podcast24844_PlaylistManager" ) ;
	}
	
	/**
	 * Lets receivers build filters for the request and broadcast actions, all of which start with
	 * this string.
	 */
	public static String getActionPrefix()
	{
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844.PlaylistManager." ;
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist, so
	 * any readable file is accepted however old. The one-day default applies only when the extra
	 * is absent.
	 */
	static Intent createLoadIntent( Context context, String playlistFileName )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context,
				Podcast24844_PlaylistManager.class ) ;
		intent.putExtra( EXTRA_FILENAME, playlistFileName ) ;
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, ( long ) 0 ) ;
		return intent ;
	}
	
	/**
	 * Shared by all instances and threads. The loaded and expanded broadcasts write it, and expand
	 * and save requests read it.
	 */
	private static Playlist currentPlaylist = null ;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist ;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist ;
	}
	
	/**
	 * The task and cancel fields are written by onStartCommand on the main thread while
	 * onHandleIntent runs on the worker thread, hence volatile. status is what broadcasts report
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	private volatile Playlist.PlaylistLoader loadTask ;
	private volatile Playlist.PlaylistExpander expandTask ;
	/**
	 * Set by a cancel request. Nothing in this class clears it, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled ;
	
	private LocalBroadcastManager broadcaster ;
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored enum name is turned
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE ) ;
		if( preferences != null )
		{
			if( preferences.contains( STATUS ) )
			{
				String statusName = preferences.getString( STATUS,
						PlaylistStatus.UNKNOWN.name() ) ;
				status = PlaylistStatus.valueOf( statusName ) ;
			}
		}
		return status ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context ) ;
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING ;
	}
	
	/**
	 * EXPANDING counts here because an expand request can end in a save.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context ) ;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	/**
	 * Keeps the in-memory status used by broadcasts and the stored copy read by readStatus in
	 * step. Every state change goes through here.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status ;
		putStatus( STATUS, status ) ;
	}
	
	private void putStatus( String key, PlaylistStatus status )
	{
		SharedPreferences preferences = getSharedPreferences( PREFS, MODE_PRIVATE ) ;
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit() ;
			if( editor != null )
			{
				editor.putString( key, status.name() ) ;
				// commit writes synchronously on the calling thread, so the stored status is
				// updated before the next step runs.
				editor.commit() ;
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate() ;
		// Broadcasts stay inside the app. All the broadcast helpers use this instance, and
		// onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance( this ) ;
	}
	
	@Override
	public void onDestroy()
	{
		// A save puts its loader into loadTask, so while saving that loader is left alone rather
		// than marked cancelled.
		if( status != PlaylistStatus.SAVING )
			if( loadTask != null )
				if( loadTask.isPending() || loadTask.isRunning() )
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		
		// Any expand still pending or running is cancelled, so the isCancelled check in the expand
		// branch reports CANCELLED_EXPANDING.
		if( expandTask != null )
			if( expandTask.isPending() || expandTask.isRunning() )
				expandTask.cancel() ;
		
		super.onDestroy() ;
	}
	
	/**
	 * Runs on the worker thread, one intent after another. onStartCommand has already acted on a
	 * cancel request by the time it arrives here.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction() ;
			
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING ) ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS ) ;
				
				Playlist result = null ;
				// A null or empty filename skips loading and ends as ERROR_LOADING below.
				if( filename != null && !"".equals( filename ) )
				{
					result = loadPlaylist( filename, maxAgeMillis ) ;
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING. The expander is checked too, because a cancel
					// request cancels both tasks.
					if( cancelled || ( loadTask != null && loadTask.isCancelled() )
							|| ( expandTask != null && expandTask.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( filename, null ) ;
						return ;
					}
					
					if( result != null )
					{
						broadcastPlaylistLoaded( result, filename ) ;
						return ;
					}
					
					// Reached when the file was stale, missing or unreadable, or when the loader
					// reported failure. EXTRA_STATUS then carries STALE, NOT_FOUND, ERROR_LOADING
					// or, after a reported failure, still LOADING.
					broadcastPlaylistNotLoaded( filename ) ;
					return ;
				}
				
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
				broadcastError( filename, null ) ;
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING ) ;
				Playlist playlist = null ;
				Playlist result = null ;
				
				// Expansion starts from the playlist left by an earlier load or expand. With none,
				// the request ends as ERROR_EXPANDING with neither filename nor id.
				playlist = currentPlaylist ;
				if( playlist != null )
				{
					String playlistId = playlist.id ;
					String filename = "" ;
					boolean save = false ;
					
					int filesResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
					int titlesResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID,
							0 ) ;
					int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
					int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
					filename = intent.getStringExtra( EXTRA_FILENAME ) ;
					// A save after expanding needs both the flag and a filename that is not empty.
					// Otherwise the expanded playlist is only published.
					save = !"".equals( filename )
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false ) ;
					
					Resources resources = null ;
					if( cancelled )
					{
						// No early return: the checks below still run
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( null, playlist.id ) ;
					}
					else if( playlist != null )
					{
						resources = getResources() ;
						if( resources != null )
						{
							// The expander takes id and title here, then author, category,
							// description and image URL below, before expand runs on the four
							// resource arrays.
							expandTask = new Playlist.PlaylistExpander( playlist.id,
									playlist.title ) ;
							if( expandTask != null )
							{
								String[] files = resources.getStringArray( filesResourceId ) ;
								String[] titles = resources.getStringArray( titlesResourceId ) ;
								String[] descriptions = resources
										.getStringArray( descriptionsResourceId ) ;
								String[] trackTypes = resources
										.getStringArray( trackTypesResourceId ) ;
								expandTask.author = playlist.author ;
								expandTask.category = playlist.category ;
								expandTask.description = playlist.description ;
								expandTask.imageUrl = playlist.imageUrl ;
								result = expandTask.expand( files, titles, descriptions, trackTypes ).build() ;
							}
						}
					}
					
					// A cancel that arrives while expand runs is caught here and takes precedence
					// over any result.
					if( expandTask != null && expandTask.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( null, playlistId ) ;
						return ;
					}
					
					// A null result, for example when resources were unavailable, ends as
					// ERROR_EXPANDING.
					if( result == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastError( null, playlistId ) ;
						return ;
					}
					
					setStatus( PlaylistStatus.EXPANDED ) ;
					// AudioService gets the expanded result, which the broadcast also
					// carries.
					AudioService.onPlaylistExpanded( result ) ;
					
					if( result != null )
					{
						broadcastPlaylistExpanded( result ) ;
					}
					
					// The save runs on this same worker thread before the next queued intent,
					// moving status through SAVING to SAVED or ERROR_SAVING.
					if( save )
					{
						savePlaylist( result, filename ) ;
					}
					return ;
				}
				
				setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
				broadcastError( null, null ) ;
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds at this
				// moment.
				setStatus( PlaylistStatus.SAVING ) ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				savePlaylist( currentPlaylist, filename ) ;
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent is queued, so a cancel takes effect at once instead
	 * of waiting behind the request it targets.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction() ;
			
			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true ;
				if( loadTask != null )
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				if( expandTask != null )
					expandTask.cancel() ;
				// stopSelf ends the service, and onDestroy then cancels pending work again. The
				// cancel intent is still passed to the super call, and if it reaches
				// onHandleIntent it does nothing there.
				stopSelf() ;
			}
		}
		return super.onStartCommand( intent, flags, startId ) ;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is fresh. Along the way it sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, and tells
	 * AudioService about a fresh playlist.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist result = null ;
		loadTask = new Playlist.PlaylistLoader() ;
		
		if( loadTask != null )
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the file's age.
				long nowMillis = System.currentTimeMillis() ;
				loadTask.load( this, filename ) ;
				
				if( !loadTask.isCancelled() && !loadTask.hasFailed() )
				{
					long fileAgeMillis = nowMillis - loadTask.timestamp ;
					
					// A limit of 0 or less accepts any age. A timestamp in the future gives a
					// negative age and counts as stale. Example: with the one-day limit of
					// 86,400,000 ms, a file stamped 90,000,000 ms before now is stale, while one
					// stamped 3,600,000 ms before is fresh.
					if( maxAgeMillis > 0
							&& ( fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE ) ;
					}
					else
					{
						result = loadTask.getPlaylist( this ) ;
						setStatus( PlaylistStatus.FRESH ) ;
						AudioService.onPlaylistLoaded( result ) ;
					}
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			}
			catch( IOException e )
			{
				e.printStackTrace() ;
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return result ;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader all end as
	 * ERROR_SAVING with an error broadcast naming the file. Success returns early after SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING ) ;
			loadTask = new Playlist.PlaylistLoader( playlist ) ;
			if( loadTask == null )
				return ;
			
			try
			{
				loadTask.save( this, filename ) ;
				setStatus( PlaylistStatus.SAVED ) ;
				broadcastPlaylistSaved( filename ) ;
				return ;
			}
			catch( IOException e )
			{
				e.printStackTrace() ;
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING ) ;
		broadcastError( filename, null ) ;
	}
	
	/**
	 * The shared playlist is replaced before sending, so receivers calling getCurrentPlaylist see
	 * the new one. A null result sends nothing.
	 */
	private void broadcastPlaylistLoaded( Playlist result, String filename )
	{
		if( result != null )
		{
			Intent intent = new Intent() ;
			intent.setAction( ACTION_PLAYLIST_LOADED ) ;
			intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
			Podcast24844_PlaylistManager.setCurrentPlaylist( result ) ;
			intent.putExtra( EXTRA_FILENAME, filename ) ;
			intent.putExtra( EXTRA_PLAYLIST_ID, result.id ) ;
			broadcaster.sendBroadcast( intent ) ;
		}
	}
	
	/**
	 * Carries the status left by loadPlaylist, so receivers can tell a stale file from a missing
	 * or unreadable one.
	 */
	private void broadcastPlaylistNotLoaded( String filename )
	{
		Intent intent = new Intent() ;
		intent.setAction( ACTION_PLAYLIST_NOT_LOADED ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( EXTRA_STATUS, status.name() ) ;
		intent.putExtra( EXTRA_FILENAME, filename ) ;
		broadcaster.sendBroadcast( intent ) ;
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent() ;
		intent.setAction( ACTION_PLAYLIST_SAVED ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( EXTRA_FILENAME, filename ) ;
		broadcaster.sendBroadcast( intent ) ;
	}
	
	/**
	 * As with loading, the shared playlist is set before the broadcast goes out, and a null result
	 * sends nothing.
	 */
	private void broadcastPlaylistExpanded( Playlist result )
	{
		if( result != null )
		{
			Intent intent = new Intent() ;
			intent.setAction( ACTION_PLAYLIST_EXPANDED ) ;
			intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
			Podcast24844_PlaylistManager.setCurrentPlaylist( result ) ;
			intent.putExtra( EXTRA_PLAYLIST_ID, result.id ) ;
			broadcaster.sendBroadcast( intent ) ;
		}
	}
	
	/**
	 * Every error broadcast carries the current status. Filename and playlist id are added only
	 * when not null, so receivers must allow for either being absent.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent() ;
		intent.setAction( ACTION_ERROR ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( EXTRA_STATUS, status.name() ) ;
		if( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename ) ;
		if( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		broadcaster.sendBroadcast( intent ) ;
	}
}
