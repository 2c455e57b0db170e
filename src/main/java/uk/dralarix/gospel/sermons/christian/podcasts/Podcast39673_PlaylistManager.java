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
 * Loads, expands and saves playlists in the background.
 <br>
 <br>
 Read the last stored status with readStatus() and the related helpers.
 <br>
 Use createLoadIntent() to create an intent for loading a playlist.
 <br>
 Results are sent as local broadcasts under LOCAL_BROADCAST_ACTION.
 */
public class Podcast39673_PlaylistManager extends IntentService {

  /** Name of the SharedPreferences file in which the status is stored. */
  static final String SHARED_PREFERENCE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager";

  /** The most recent status of this service.  (Different from the loader and expander statuses.) */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Default maximum age for ACTION_LOAD when the extra is missing: 1000 * 60 * 60 * 24 =
   * 86,400,000 ms, which is one day.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
   * that onHandleIntent uses on the worker thread. It also holds the loader doing a save.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Volatile for the same reason as loader: the main thread may cancel an expansion in progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /** Set when a cancel intent arrives. */
  private volatile boolean cancelled;

  /** The playlist passed on to other classes after loading or expanding. */
  private static Playlist loadedPlaylist;
  
  /**
   * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely on
   * it.
   */
  private LocalBroadcastManager broadcaster;
  
  
  //***** Intent Actions and Extras *****/
    final static String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.";
    /** Extras use a shorter prefix than the actions. */
    final static String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
    public static String getActionPrefix() {
      return ACTION_PREFIX;
    }
    /** An intent for actions is constructed like this:
     * 
     * <code>
     * Intent intent = new Intent(ACTION_<ThingToDo>, null, context, Podcast39673_PlaylistManager.class);
     * intent.putExtra(EXTRA_<OneBitOfInfo>, someInfo);
     * context.startService(intent);
     * </code>
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                               ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                               ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                               ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** Only used in {@link #ACTION_LOAD}. */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    
    //***** Broadcast Actions and Extras *****/
      public final static String LOCAL_BROADCAST_ACTION = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673.PlaylistManager.broadcast";
      
      /**
       * BC_EXTRA_FILENAME has the same value as EXTRA_FILENAME, so both names refer to the same
       * extra key.
       */
      public final static String BC_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
                                 BC_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
                                 BC_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
      
      /**
       * Broadcast actions extend LOCAL_BROADCAST_ACTION, and broadcastError adds ".ERROR" the same
       * way.
       */
      public final static String BC_ACTION_PLAYLIST_LOADED = LOCAL_BROADCAST_ACTION + ".PLAYLIST_LOADED";
      public final static String BC_ACTION_PLAYLIST_NOT_LOADED = LOCAL_BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
      public final static String BC_ACTION_PLAYLIST_EXPANDED = LOCAL_BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
      public static final String BC_ACTION_PLAYLIST_SAVED = LOCAL_BROADCAST_ACTION + ".PLAYLIST_SAVED";

  
  /** The playlist most recently loaded or expanded by this service.
   * 
   */
  static Playlist getCurrentPlaylist() {
    // Null until a playlist is stored. A failed load or expansion leaves the previous one in
    // place.
    return Podcast39673_PlaylistManager.loadedPlaylist;
  }
  
  /** Only for the BC_EXTRA_PLAYLIST_ID method of passing around the Playlist object for broadcasts.  
   * 
   * @param newPlaylist the playlist to store
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    // Static, so the playlist outlives this service instance and is shared across the process.
    // Broadcasts carry only its id.
    Podcast39673_PlaylistManager.loadedPlaylist = newPlaylist;
  }

  
  /** Get an intent set up with the relevant action and extras.  
   * 
   * @param context
   * @param filename for Playlist URI
   * @return intent ready to send to the service
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Intents built here always skip the age check. An ACTION_LOAD intent without
    // EXTRA_MAX_AGE_MILLISECS falls back to DEFAULT_MAX_AGE_MILLISECS.
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39673_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore the age of the file
    return intent;
  }


  /**
   * 
   * @param filename is passed on to the loader
   * @param maxAgeMillisecs if <= 0, will try to load the file regardless of actual age
   * @return the loaded playlist if successful; otherwise null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist newPlaylist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return newPlaylist;

    try {
      // Age is measured from before the load, so time spent loading does not count. Example:
      // lastModified 25 hours before start gives 90,000,000 ms, which is over the one-day default,
      // so STALE.
      long startTime = System.currentTimeMillis();
      loader.load(this, filename);
      // Cancel and loader errors return null without setting a status. The caller then reports
      // them with the LOADING status it set.
      if (loader.isCancelled() || loader.hasFailed())
        return newPlaylist;

      long fileAge = startTime - loader.timestamp;
      // A negative age means the file was modified after the start time, and it is treated as
      // stale too. With maxAgeMillisecs <= 0 no age check is made.
      if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return newPlaylist;
      }

      // Status becomes FRESH only after the playlist is built. AudioService is told before the
      // caller stores it with setLoadedPlaylist.
      newPlaylist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(newPlaylist);
      
    } catch(FileNotFoundException ex) {
      
      // FileNotFoundException extends IOException, so it must be caught first to report NOT_FOUND
      // rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      
    } catch (IOException ex) {

      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return newPlaylist;

  }
  
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /** 
   * @param filename may be null
   * @param playlistId may be null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Podcast39673_PlaylistManager.LOCAL_BROADCAST_ACTION + ".ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
    // The status name is read when the broadcast is built, so callers set the status before
    // calling this.
    broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  
  /** Stores a status in the shared preferences.
   * 
   * @param key How to store it, and how to retrieve it if necessary.
   * @param status The new status.
   */
  private void storeStatus(String key, PlaylistStatus status) {

    // Same file and "STATUS" key that readStatus reads, so other components see this service's
    // state.
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so a readStatus right after setStatus sees the new value.
        // Its boolean result is ignored.
        editor.commit();
      }
    }

  }
  
  
  /**
   * Keeps the in-memory field and the stored copy in step. The field is what broadcasts report.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  /** 
   * 
   * @param newPlaylist if null, an error is reported
   * @param filename if null or empty, an error is reported
   */
  private void savePlaylist(Playlist newPlaylist, String filename) {
    
    // validate parameters
    if (newPlaylist != null && filename != null && !"".equals(filename)) {

      // Any failure after this point, including an IOException from save, ends in ERROR_SAVING
      // below.
      setStatus(PlaylistStatus.SAVING);
      
      // The loader field now holds the saving loader, which is why onDestroy leaves it alone while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(newPlaylist);
      if (loader == null)
        return;

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      
    }
    
    // Reached for a null playlist, a null or empty filename, or a failed save. Success returns
    // above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    
  }

  public Podcast39673_PlaylistManager() {
    // IntentService uses this name for its worker thread, where intents are handled one at a time.
    super("Podcast39673_PlaylistManager");
  }
  

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for
   * a stored name that is no longer a PlaylistStatus constant, so renaming constants breaks stored
   * values.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;

  }
  
  
  static boolean isExpanding( ContextWrapper context ) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }


  /**
   * EXPANDING counts because an expansion can end in a save when EXTRA_SAVE_AFTER_EXPANDING is
   * set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  
  @Override
  public void onDestroy() {
    
    if (status != PlaylistStatus.SAVING) { // leave the loader alone while saving
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    
    super.onDestroy();

  }
  
  
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null)
      return;
    
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      // Stored before the filename is checked, so isLoadingOrExpanding reports true as soon as the
      // intent is picked up.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      Playlist newPlaylist = null;
      
      newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

      // Checked after loading, so a cancel that arrived during the load reports CANCELLED_LOADING
      // instead of NOT_LOADED.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (newPlaylist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      } else {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers can fetch the object with
            // getLoadedPlaylist and match it against BC_EXTRA_PLAYLIST_ID.
            setCurrentPlaylist(newPlaylist);
            broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
      }

      return;
      
    } else if (ACTION_EXPAND.equals(action)) {
      
      setStatus(PlaylistStatus.EXPANDING);
      
      // Expands the playlist stored by an earlier load. With none stored, the expansion fails at
      // once.
      Playlist existingPlaylist = getCurrentPlaylist();
      String playlistId = (existingPlaylist == null) ? null : existingPlaylist.id;
      if (existingPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);        
        return;
      }
      
      // Expand the playlist
      int       filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String    filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean   saveAfterExpanding = false;
      // Only an empty filename turns saving off. A null one still allows it, and savePlaylist then
      // reports ERROR_SAVING.
      if (!"".equals(filename))
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      Playlist newPlaylist = null;
      
      // no return here: the checks below still run and report as well
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, existingPlaylist.id);
      } else if (existingPlaylist != null) {
        
        Resources resources = getResources();
        if (resources != null) {
          
          expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
          if (expander != null) {
    
            // All four resource ids must be supplied. A missing one defaults to 0, and
            // getStringArray throws Resources.NotFoundException for it.
            String[] files = resources.getStringArray(filesResId),
                     titles = resources.getStringArray(titlesResId),
                     descriptions = resources.getStringArray(descriptionsResId),
                     trackTypes = resources.getStringArray(trackTypesResId);
    
            // copy over useful URL properties of existing playlist
            
            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            
          }
          
        }

      }
      
      // An expander cancelled during expand() reports CANCELLED_EXPANDING and never reaches the
      // save below.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if (newPlaylist != null) {
        
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            broadcastIntent.putExtra(Podcast39673_PlaylistManager.BC_EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);        
        return;
      }
      
      // Saving only follows a successful expansion, since the error branch above returns first.
      if (saveAfterExpanding)
        savePlaylist(newPlaylist, filename);  // also sets status

      return;
      
    } else if (ACTION_SAVE.equals(action)) {
      
      setStatus(PlaylistStatus.SAVING);
      
      Playlist currentPlaylist = getCurrentPlaylist();
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);  // also sets status
      
      return;
      
    } else if (ACTION_CANCEL.equals(action)) {
      
      // cancelling is handled in onStartCommand

    }
    
    return;

  }


  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * cancel reaches work already in progress.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Read by the worker thread after loading and before expanding.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();       
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
