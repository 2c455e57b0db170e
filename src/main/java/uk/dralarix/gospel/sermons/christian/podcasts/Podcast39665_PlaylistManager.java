/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It handles one
 * queued intent at a time in onHandleIntent and reports each outcome as a local broadcast. The
 * playlist being worked on lives in a static field shared by every instance: a successful load or
 * expand replaces it, and expand and save read it as their input. Each status change goes through
 * setStatus, which keeps a volatile field and a SharedPreferences entry in step so other
 * components can poll progress through readStatus and the is* helpers. Cancel intents are acted on
 * in onStartCommand on the main thread, so they can flag the running loader or expander while the
 * worker is busy.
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

public class Podcast39665_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts";

	/**
	 * Preferences file that holds the shared status string written by putStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Podcast39665.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * read and replace the same value.
	 */
	private static Playlist loadedPlaylist = null;
	
	private static final String ACTION_PREFIX  = PACKAGE_NAME + ".Podcast39665.PlaylistManager.";

	/**
	 * Work actions queued to onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand,
	 * and reaches onHandleIntent only as a no-op.
	 */
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR                = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_PLAYLIST_ID  = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	                          
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set by onStartCommand and not cleared again here, so any later load or expand that this same
	 * instance handles also reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit, so a saved file of any age
	 * is accepted; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Podcast39665_PlaylistManager() {
		super("Podcast39665_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader cancels or fails,
	 * and sets the matching status before returning. Example: maxAgeMillis 86,400,000 (one day)
	 * and a file stamped 90,000,000 ms before startTime gives ageMillis 90,000,000, which exceeds
	 * the limit, so the status becomes STALE. A timestamp later than startTime gives a negative
	 * age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader(); 
		if (playlistLoader != null) {
			try {
				// The start time is taken before load, so the time spent reading the file does not
				// count toward the file's age.
				long startTime = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				// If the loader cancels or fails without throwing, the status stays LOADING and
				// null is returned; onHandleIntent then checks the loader itself to tell a cancel
				// apart.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = startTime - playlistLoader.timestamp;
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent stores it
					// and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Takes a ContextWrapper so an Activity or a Service can ask. Returns UNKNOWN when no status
	 * has been stored yet. valueOf needs an exact enum name, which putStatus provides by writing
	 * name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a readStatus from another component right
    			// afterwards sees the new value.
    			editor.commit();
    		}
    	}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the current status so receivers can tell which failure or cancellation occurred; the
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other code replace the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast39665_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
		// broadcast and nothing is written.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared loader field while the status is SAVING, which tells onDestroy not
		// to cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist); 
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves in-process checks and the broadcasts; the preference serves readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() { 
		super.onCreate(); 

		// Obtained here, before any intent is handled, because every broadcast method depends on
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reached when the queue empties or after stopSelf from a cancel. The loader is stopped by
	 * setting its state directly, but only when no save is in progress.
	 */
	@Override
    public void onDestroy() {
		// Cancel any loading (but cannot interrupt a save)
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expanding
		if (playlistExpander != null){
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel request may have interrupted the work, so report
					// that instead of a load result.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) { // Loading error probably not from cancel
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets this playlist.
						Podcast39665_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);			
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				Playlist playlist = null;
				// Expansion starts from the current shared playlist; without one, playlist stays
				// null and ERROR_EXPANDING is reported with a null id.
				Playlist inPlaylist = loadedPlaylist;
				boolean pleaseSave = false;
				String filename = null;
				
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;
					
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename              = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true, so a save can
					// still be requested; savePlaylist then reports ERROR_SAVING.
					pleaseSave            = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
					}
					else {
						Resources resources = getResources();
						if (inPlaylist != null && resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (playlistExpander != null) {
								// The intent must carry valid string-array resource ids; the four
								// arrays are handed to the expander together.
								String [] files        = resources.getStringArray(filesResId);
								String [] titles       = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes   = resources.getStringArray(trackTypesResId);

								// The expander is created from only the id and title, so the
								// remaining metadata is copied over from the loaded playlist.
								playlistExpander.author = inPlaylist.author;
								playlistExpander.imageUrl = inPlaylist.imageUrl;
								playlistExpander.description = inPlaylist.description;
								playlistExpander.category = inPlaylist.category;

								playlist = playlistExpander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}

					// If the expander was cancelled while working, report the cancellation.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes the current playlist before receivers hear of it.
						Podcast39665_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);			
					}

					// The save runs after the expanded broadcast, so receivers get
					// ACTION_PLAYLIST_SAVED or ACTION_ERROR as a second message.
					if (pleaseSave) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled, not one carried
				// in the intent.
				Playlist playlist = Podcast39665_PlaylistManager.loadedPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel any loading
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel any expanding
				if (playlistExpander != null){
					playlistExpander.cancel();
				}

				// Asks the system to stop the service, which leads to onDestroy and its own cancel
				// checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
