/*
 * Runs load, expand and save requests for the podcast playlist one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. A cancel request is handled
 * earlier, on the main thread in onStartCommand: it sets flags on the running loader or expander,
 * which the worker thread checks after loading or expanding. Every status change is held in a
 * field and also written to shared preferences, so the static query helpers can read it from any
 * thread without a service instance. The static current playlist links the actions: a load or
 * setCurrentPlaylist must set it before an expand or save can use it.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Podcast24915_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread for each load and save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance; broadcastNewPlaylist and setCurrentPlaylist
	 * write it, while the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager";

	
	/**
	 * Only set, to true, by a cancel intent in onStartCommand; the load and expand branches read
	 * it.
	 */
	private volatile boolean cancelled;

	
	public Podcast24915_PlaylistManager()
	{
		super("Podcast24915_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0,
	 * so any saved playlist is accepted; an intent without this extra gets the 24-hour default
	 * instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
    
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast24915_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the prefix that the action and broadcast strings below share.
	 */
	public static String getActionPrefix() {
			return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.";
	}

	
	/**
	 * Attempts to load the specified playlist<br/>
	 * Note: this must not be called on the UI thread!
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Stays null when loading is cancelled, fails, finds a stale or missing file, or throws;
		// the status set here tells the caller which case occurred.
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try {
				long now = System.currentTimeMillis();
				
				// Load the playlist
				this.loader.load(this, filename);
				if (this.loader.isCancelled() == false && this.loader.hasFailed() == false) { // loading neither cancelled nor failed
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, diff
					// exceeds the limit and the playlist is STALE; a negative diff, meaning a
					// timestamp in the future, also counts as stale.
					long diff = now - this.loader.timestamp;
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Attempts to read the last know status from the service's shared preferences<br/>
	 * Note: this can be called on the UI thread!
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		// Returns UNKNOWN if nothing has been stored yet; valueOf throws IllegalArgumentException
		// if the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statString);
		}
		return status;
	}

	
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}


	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which step failed or was
		// cancelled; the file name and playlist id are added only when given.
		intent.putExtra(EXTRA_KEY_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_UNIQUE_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	private void writeStatus(String property, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(property, status.name());
				// commit writes synchronously, so a readStatus call that follows on another thread
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast24915_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty file name,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * Keeps the field and the preferences in step; the static is* helpers read only the
	 * preferences copy.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is left running, so only a load is cancelled
		// here; an active expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A missing extra falls back to the 24-hour default; createLoadIntent passes 0,
				// which disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded.
					boolean loadCancelled = (this.loader != null) && this.loader.isCancelled();
					boolean expandCancelled = (this.expander != null) && this.expander.isCancelled();

					if (cancelled || loadCancelled || expandCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						broadcastNewPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
						return;
					}
				}
				else {
					// A null or empty file name is reported as ERROR_LOADING without trying to
					// load anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				
				// Broadcast "playlist not loaded"
				Intent notLoadedIntent = new Intent();
				// Reached when no playlist came back without a cancellation: the status then holds
				// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
				// failure without throwing.
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);

				this.broadcastManager.sendBroadcast(notLoadedIntent);
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Expanding works on the shared current playlist, so a load or setCurrentPlaylist
				// must run first.
				Playlist playlist = Podcast24915_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so error broadcasts can name the playlist being expanded.
				String oldPlaylistId = playlist.id;

				boolean savePlaylistAfterExpanding = false;
				int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// The save flag is read unless the file name is empty; with a null name the flag
				// is still read, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, savePlaylistAfterExpanding);
				}

				if (this.cancelled) {
					// Report the cancellation; nothing gets expanded
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] types = null;

						// The expander starts with the current playlist's id and title, and gets
						// its author, description and image URL copied in before it expands.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							types = res.getStringArray(typesResId);

							this.expander.author = playlist.author;
							this.expander.description = playlist.description;
							this.expander.imageUrl = playlist.imageUrl;
							
							// Builds a new playlist from the four string-array resources named by
							// the intent extras, together with the copied metadata.
							newPlaylist = this.expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// A cancellation during expansion overrides any playlist that was built.
				boolean expandCancelled = (this.expander != null) && this.expander.isCancelled();
				if (expandCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {

					// The order is status, then AudioService, then the broadcast (which replaces
					// the current playlist), then the optional save of the new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						broadcastNewPlaylist(BROADCAST_PLAYLIST_EXPANDED, newPlaylist, null);
					}
					
					if (savePlaylistAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// Re-save the current playlist?
				setStatus(PlaylistStatus.SAVING);

				// The SAVING status set above is set again inside savePlaylist before the write.
				Playlist playlist = Podcast24915_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// This is handled in {@link Podcast24915_PlaylistManager#onStartCommand(Intent, int, int)}
				; 
			}
		}
	}


	/**
	 * Sets the current playlist before sending, so a receiver that calls getCurrentPlaylist gets
	 * the new one.
	 */
	private void broadcastNewPlaylist(String notificationAction, Playlist newPlaylist, String filename) {

		// Broadcast "new playlist available"
		Intent intent = new Intent();
		intent.setAction(notificationAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(newPlaylist);
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		intent.putExtra(EXTRA_KEY_UNIQUE_ID, newPlaylist.id);

		this.broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still being handled; the cancel intent is still passed to super and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
				// Stop whatever is running and terminate service
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Keys for storing playlist metadata in preferences file
	 */
	static final String PREFS_KEY_STATUS = "STATUS";
	

	/**
	 * {@link Intent} actions
	 */
	public static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.action.CANCEL";

	/** Playlists will expire after this length of time */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	
	/**
	 * Broadcast actions
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24915.PlaylistManager.broadcast.ERROR";

	
	/**
	 * {@link Intent} extra keys
	 */
	public static final String EXTRA_KEY_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_UNIQUE_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_KEY_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

}
