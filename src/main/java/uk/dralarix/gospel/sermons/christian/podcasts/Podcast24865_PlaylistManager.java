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

/**
 Place the files and necessary information for a given show into a playlist, which can then be persisted.
 */
public class Podcast24865_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance. Only a successful LOAD or EXPAND sets it here,
   * and EXPAND reads it, so a LOAD must run before an EXPAND.
   */
  private static Playlist currentPlaylist;
  // set status for cancellation of job
  private volatile boolean cancelled;
  // hold an instance of the loader or expander objects so that the manager can detect them
  // and call for their states to change
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  // status of the background job (saving, loading, expanding, cancelled, etc)
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // broadcast manager to send broadcast messages from the service
  private LocalBroadcastManager localBroadcastManager;
  
  public Podcast24865_PlaylistManager() {
    super("Podcast24865_PlaylistManager");
  }
  
  // helper method to create the LOAD intent that tells the service to load the passed in file
  static Intent createLoadIntent(final Context context, final String fileName) {
    // create the intent
    Intent loadParams = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.LOAD");
    loadParams.setClass(context, Podcast24865_PlaylistManager.class);
    // add filename to load
    loadParams.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default applies
    // only when this extra is missing.
    loadParams.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadParams;
  }
  
  /**
   * The trailing dot is stripped to form the preferences name, e.g. "...PlaylistManager." becomes
   * "...PlaylistManager".
   */
  public static String getPrefix() { return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager."; }
  
  // loads the file to create the playlist (called in background thread)
  private Playlist loadPlaylist(String inputFileName, final long maxAge) {
    Playlist playlist = null;
    long now;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The age is measured from before the load starts. A timestamp in the future gives a
        // negative age, which also counts as stale.
        now = System.currentTimeMillis();
        loader.load(this, inputFileName);
        if (!loader.isCancelled() && !loader.hasFailed()) { // check for cancel and if anything loaded
          // see if playlist is old (if restricted)
          long age = now - loader.timestamp;
          // Example: with maxAge 86400000, a file stamped 90000000 ms before now is STALE.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  // read the persisted status for this service
  static PlaylistStatus readStatus(final ContextWrapper parent) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // With no STATUS key this returns UNKNOWN. valueOf throws IllegalArgumentException if the
    // stored text is not a constant name.
    SharedPreferences prefs = parent.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  // helper to send a broadcast that a playlist has been saved
  private void broadcastSaved(final String fileName) {
    Intent i = new Intent();
    i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(i);
  }
  
  // send a broadcast message that the operation failed or was cancelled
  private void broadcastError(final String filename, final String playlistId) {
    Intent i = new Intent();
    i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries the in-memory status at the time of sending, so callers set the error status
    // first.
    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    localBroadcastManager.sendBroadcast(i);
  }
  
  // persist the status under the given key in this service's preferences
  private void writeStatus(final String statusKey, final PlaylistStatus playlistStatus) {
    SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusKey, playlistStatus.name());
        // commit writes synchronously, so a following readStatus from another component sees the
        // new value.
        editor.commit();
      }
    }
  }
  
  // set the playlist shared with the rest of the app
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These static checks read the persisted status, not the running service, so they report the
   * last status written even after the service is gone.
   */
  static boolean isExpanding(final ContextWrapper parent) {
    return Podcast24865_PlaylistManager.readStatus(parent) == PlaylistStatus.EXPANDING;
  }
  
  // save an expanded playlist given the filename
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null or empty filename fails before any loader is created.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces any load-time loader. onDestroy does not cancel it while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          // noinspection ConstantConditions
          if (false) throw new IOException();
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  // store new playlist status
  private void setStatus(final PlaylistStatus playlistStatus) {
    // The field feeds the broadcasts and the preferences feed the static status checks, so both
    // are updated together.
    status = playlistStatus;
    writeStatus("STATUS", playlistStatus);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper parent) {
    PlaylistStatus status = readStatus(parent);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper parent) {
    PlaylistStatus status = readStatus(parent);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  // set up the local broadcast manager
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  // stop running jobs as part of shutdown
  @Override
  public void onDestroy() {
    // A loader that is saving is left running so that the save can finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
    super.onDestroy();
  }
  
  // called in background thread.  This is the routine that selects the operation, then loads, expands, or saves
  // the playlist depending on the passed in intent
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService runs intents one at a time on a worker thread. CANCEL takes effect through
    // onStartCommand, which can interrupt a job already running here.
    if (intent != null) {
      String action = intent.getAction();
      // load requested playlist, then if no other load/expand are in progress, broadcast a message
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        // get the parameters for a LOAD action
        String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
        // default maximum age is one day
        long maxAge = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // if invalid parameters, send error and stop
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        // valid parameters, load playlist
        else {
          // After the load, cancellation can show up either in the cancelled flag or in the loader
          // or expander state set by CANCEL.
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // if no cancel and loader is done or no loader, check the expander is not building them
          // if building one stop and report it as cancelled, else broadcast the result
          if (!cancelled &&
              (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist != null)
            {
              // send broadcast message that the playlist is loaded
              if (playlist != null) {
                Intent i = new Intent();
                i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only after a load that succeeded and was not
                // cancelled.
                currentPlaylist = playlist;
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcastManager.sendBroadcast(i);
              }
            }
            else {
              // send broadcast message that the playlist was not loaded
              Intent i = new Intent();
              i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // This may still be LOADING when the file was empty or the loader was cancelled.
              i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
              i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", fileName);
              localBroadcastManager.sendBroadcast(i);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING); // cancelled, so report it
            broadcastError(fileName, null);
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // current playlist should have been loaded by the load playlist before the expand, so just use that
        Playlist sourcePlaylist = currentPlaylist;
        String playlistId = null;
        String filename;
        int resourceId_files;
        int resourceId_titles;
        int resourceId_descriptions;
        int resourceId_trackTypes;
        Playlist playlist = null;
        boolean saveAfterExpanding;
        if (sourcePlaylist != null) {
          playlistId = sourcePlaylist.id;
          // All four extras must name string array resources. 0 is not a valid resource id, and
          // getStringArray throws NotFoundException for it.
          resourceId_files = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
          resourceId_titles = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
          resourceId_descriptions = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          resourceId_trackTypes = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
          // A null filename with the flag set still leads to a save attempt, which savePlaylist
          // reports as ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // if canceled, send error broadcast and stop
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
          // has a playlist to expand, expand it
          else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(resourceId_files);
                String[] titles = resources.getStringArray(resourceId_titles);
                String[] descriptions = resources.getStringArray(resourceId_descriptions);
                String[] trackTypes = resources.getStringArray(resourceId_trackTypes);
                // These source fields are copied so that the expanded playlist keeps the source's
                // server, host, file type and file list.
                expander.description = sourcePlaylist.description;
                expander.author = sourcePlaylist.author;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.category = sourcePlaylist.category;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // if the expander has been interrupted instead of finishing, remember that and stop
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        // if we finished expanding, broadcast the expanded playlist
        else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, not the source one.
            AudioService.onPlaylistExpanded(playlist);
            // send broadcast message that the playlist is expanded
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
              // version.
              currentPlaylist = playlist;
              i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcastManager.sendBroadcast(i);
            }
            // save the expanded playlist if requested
            if (saveAfterExpanding) {
              // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist holds. When it is null the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME"));
      }
      else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread before the intent is queued, which is why CANCEL can reach a
    // job already running on the worker.
    if (intent != null) {
      String action = intent.getAction();
      if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
