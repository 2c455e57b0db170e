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
 * This class represents a service:
 * <ul>
 * <li>It loads an audio playlist based on instructions received via Intents, and raises an event (asynchronously via a Broadcast) to notify
 *     the UI thread.</li>
 * <li>It expands the current playlist from resource arrays, and raises an event to notify the UI thread.</li>
 * <li>It receives a playlist and saves it to local storage, and raises an event to notify the UI thread.</li>
 * </ul>
 * Playlist loading, expanding and saving are performed asynchronously in a separate thread, and the class maintains (and publishes) the status of the
 * operations performed on the playlist.
 */
public class Podcast24866_PlaylistManager extends IntentService {
  /**
   * ACTION_PREFIX ends with a dot so action and broadcast names can be appended directly. Without
   * the dot it is also the name of the SharedPreferences file used by saveStatus and readStatus.
   */
  private static final String ACTION_PREFIX = 
      "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.";
  /**
   * Extras use this prefix, not ACTION_PREFIX. Senders and receivers must use these constants
   * rather than building the key strings themselves.
   */
  private static final String SERVICE_PREFIX = 
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.";
  /**
   * The action used by this service to load a playlist.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * The action used by this service to request cancellation of whatever async operation is in progress (e.g. loading playlist etc.).
   */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * The action used by this service to expand a playlist.
   */
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * The action used by this service to save a playlist.
   */
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * The broadcast that will be issued when a playlist has been loaded.
   */
  public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * The broadcast that will be issued when a playlist has not been loaded for some reason.
   */
  public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * The broadcast that will be issued when a playlist has been saved.
   */
  public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * The broadcast that will be issued when a playlist has been expanded.
   */
  public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  /**
   * The broadcast that will be issued when a non-specific playlist error has occurred.
   */
  public static final String PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * The Intent attribute that passes the name of the playlist file to be loaded or saved.
   */
  public static final String EXTRA_FILENAME = SERVICE_PREFIX + "extra.FILENAME";
  /**
   * The Intent attribute that passes the resource id of a string array of the tracks to be expanded.
   */
  public static final String EXTRA_FILES_RES_ID = SERVICE_PREFIX + "extra.FILES_RES_ID";
  /**
   * The Intent attribute that passes the status of the playlist operation.
   */
  public static final String EXTRA_STATUS = SERVICE_PREFIX + "extra.STATUS";
  /**
   * The Intent attribute that passes the resource id of a string array of the titles of the array of files to be expanded.
   */
  public static final String EXTRA_TITLES_RES_ID = SERVICE_PREFIX + "extra.TITLES_RES_ID";
  /**
   * The Intent attribute that passes the resource id of a string array of the descriptions of the array of files to be expanded.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = SERVICE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  /**
   * The Intent attribute that passes the resource id of a string array of the track types of the array of files to be expanded.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = SERVICE_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * The Intent attribute that specifies whether the playlist should be saved after expanding (true/false).
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = SERVICE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * The Intent attribute that passes the playlist id in the BroadcastIntent.
   */
  private static final String EXTRA_PLAYLIST_ID = SERVICE_PREFIX + "extra.PLAYLIST_ID";
  /**
   * The Intent attribute that passes the maximum age, in milliseconds, of a playlist stored on this device that should be used.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = SERVICE_PREFIX + "extra.MAX_AGE_MILLISECS";    
  /**
   * The Playlist that is reloaded and updated e.g. whenever a new playlist is loaded or expanded.
   */
  private static Playlist currentPlaylist;
  /**
   * The Local Broadcast Manager to send internal local broadcasts with.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * The PlaylistLoader that loads or saves an audio playlist.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * The PlaylistExpander that expands an audio playlist.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * The status of the current playlist operation.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Indicates that a cancellation of the current loading/expanding/etc. operation has been requested.
   */
  private volatile boolean cancelRequested;

  /**
   * Creates a Broadcast Intent that signals completion of playlist saving.
   * @param filename The name of the saved playlist.
   */
  private void broadcastPlaylistSaved (String filename) {
    // Create an Intent to broadcast to anyone interested, and then use the local broadcast manager to broadcast the Intent.
    Intent intent = new Intent();

    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);  // This is the default category for an Intent.
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  } // broadcastPlaylistSaved

  /**
   * Broadcasts a non-specific service error.
   * @param filename The name of the playlist in error, if it is not null.
   * @param playlistId The playlist id of the playlist in error, if it is not null.
   */
  private void broadcastError (String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(PLAYLIST_ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);  // This is the default category for an Intent.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  } // broadcastError

  /**
   * Saves the specified status in SharedPreferences under the specified key.
   * @param key The key in SharedPreferences to store the status.
   * @param status The PlaylistStatus associated with this service.
   */
  private void saveStatus (String key, PlaylistStatus status) {
    // The preferences file is ACTION_PREFIX without its trailing dot. readStatus must open the
    // same name, or it will never see a status stored here.
    SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

    if (null != sharedPreferences) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
    
      if (null != editor) {
        editor.putString(key, status.name());
        // commit() blocks until the write finishes. That is acceptable here because setStatus is
        // only reached from onHandleIntent and its helpers, which run on the worker thread.
        editor.commit();
      }
    }
  } // saveStatus

  /**
   * Reads the PlaylistStatus from the SharedPreferences.
   * @param contextWrapper The ContextWrapper from which the SharedPreferences will be accessed.
   * @return The saved status, or UNKNOWN if it could not be retrieved.
   */
  static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
    // Stays UNKNOWN when no status has been stored yet, e.g. before this service has ever handled
    // a request.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = 
        contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

    // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus constant
    // name. Values written by saveStatus parse only as long as the enum constants keep their
    // names.
    if ((null != sharedPreferences) && sharedPreferences.contains(Podcast24866_PlaylistManager.STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(Podcast24866_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return(status);
  } // readStatus

  /**
   * The SharedPreferences key to fetch the status of the playlist from.
   */
  private static final String STATUS = "STATUS";

  /**
   * Gets the current Playlist.
   * @return The current Playlist.
   */
  static Playlist getCurrentPlaylist () {
    // The playlist is static, so it outlives each service instance. The next request to a newly
    // created instance still sees it.
    return currentPlaylist;
  } // getCurrentPlaylist

  /**
   * Saves the current Playlist.
   * @param playlist The Playlist to be saved as the current Playlist.
   */
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  } // setCurrentPlaylist

  /**
   * Returns an Intent that will cause this service to initiate loading of a playlist from an input xml file.
   * @param context The Context in which this request is being made.
   * @param filename The name of the input playlist xml file.
   * @return The Intent to load the playlist.
   */
  static Intent createLoadIntent (Context context, String filename) {
    // The explicit component means this Intent is delivered only to this service.
    Intent intent = new Intent(Podcast24866_PlaylistManager.ACTION_LOAD, null, context, Podcast24866_PlaylistManager.class);

    intent.putExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME, filename);
    // A maximum age of 0 means the age of the stored playlist is not checked.
    intent.putExtra(Podcast24866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // createLoadIntent

  /**
   * When the service is first created, get the local broadcast manager.
   */
  @Override
  public void onCreate () {
    super.onCreate();
    // The LocalBroadcastManager is used to send Intents that are local ('private') to this app.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels the Playlist loader and expander, if they are still working.
   */
  @Override
  public void onDestroy () {
    // A playlist that is being saved is not interrupted, so that the file being saved is not corrupted.
    if ((status != PlaylistStatus.SAVING) && (null != playlistLoader) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != playlistExpander) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  } // onDestroy

  /**
   * This method runs on a separate thread and processes the playlist requests of the Intents passed to it.
   */
  @Override
  protected void onHandleIntent (Intent intent) {
    // A null Intent is ignored and changes no status.
    if (null != intent) {
      String action = intent.getAction();

      if (Podcast24866_PlaylistManager.ACTION_LOAD.equals(action)) {
        // Status becomes LOADING before the filename is checked, so the stored status reads
        // LOADING while the file is being read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME);
        // The 86400000 ms default (24 hours) applies only when the extra is absent.
        // createLoadIntent always supplies 0, which turns the age check off.
        long maxAgeMilliSecs = intent.getLongExtra(Podcast24866_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        // A missing or empty filename is reported as ERROR_LOADING without attempting a load.
        if ((null == filename) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          
          // If a cancellation is requested, ignore what the loader returned and don't broadcast it to the UI.
          if ((cancelRequested) || 
              ((null != playlistLoader) && playlistLoader.isCancelled()) || 
              ((null != playlistExpander) && playlistExpander.isCancelled())) {
            // This overrides whatever status loadPlaylist set, including FRESH. A cancelled load
            // is therefore never reported as loaded, even if the file was read.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != playlist) {
              if (null != playlist) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(Podcast24866_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // This is the default category for an Intent.
                // The current playlist is replaced before broadcasting, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                Podcast24866_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(Podcast24866_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
          } else {
            // Reached when loadPlaylist returned null, e.g. with STALE, NOT_FOUND or ERROR_LOADING
            // as the status.
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(Podcast24866_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // This is the default category for an Intent.
            // This will tell the caller if the playlist was not found, or an error otherwise occurred.
            broadcastIntent.putExtra(Podcast24866_PlaylistManager.EXTRA_STATUS, status.name());
            // It also tells the caller which playlist was not loaded.
            broadcastIntent.putExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (Podcast24866_PlaylistManager.ACTION_EXPAND.equals(action)) { // expand the playlist
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist, so a playlist must already be loaded or
        // set. Otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
        Playlist playlist = currentPlaylist;
        
        if (null != playlist) {
          String playlistId = playlist.id;
          // All four resource ids should be supplied. A missing extra yields 0, and getStringArray
          // throws Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(Podcast24866_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(Podcast24866_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(Podcast24866_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(Podcast24866_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME);
          // Saving needs both the flag and a filename other than "". A null filename passes this
          // test and is then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast24866_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (null != playlist) {
            Resources resources = getResources();

            if (null != resources) {
              // A new expander is created for each request and kept in the field. This lets
              // onStartCommand and onDestroy cancel it while expand is running.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (null != playlistExpander) {
                String[] items = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Pass the playlist's settings on to the expander.
                playlistExpander.description = playlist.description;
                playlistExpander.author = playlist.author;
                playlistExpander.category = playlist.category;
                playlistExpander.imageUrl = playlist.imageUrl;
                // Build the expanded playlist from the resource arrays.
                expandedPlaylist = playlistExpander.expand(items, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after expand returns. A cancel that arrives mid-expansion
          // therefore discards the result instead of publishing it.
          if ((null != playlistExpander) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (null != expandedPlaylist) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(Podcast24866_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // This is the default category for an Intent.
              // The current playlist is replaced before broadcasting, so receivers see the
              // expanded playlist.
              Podcast24866_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(Podcast24866_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Save the expanded playlist if requested.
            if (saveAfterExpanding) {
              // The save runs after the EXPANDED broadcast. savePlaylist then stores SAVING
              // followed by SAVED or ERROR_SAVING, so the final stored status is a save status,
              // not EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when getResources() returned null or no expanded playlist was produced.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Podcast24866_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. A null playlist or a missing or empty filename ends
        // in ERROR_SAVING.
        Playlist playlist = Podcast24866_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(Podcast24866_PlaylistManager.EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (Podcast24866_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  } // onHandleIntent

  /**
   * Loads the specified playlist file.
   * @param playlistFilename The filename of the desired playlist xml file in local storage.
   * @param maxRecencyMilliSecs The maximum age of the stored playlist, or 0 or less to not check its age.
   * @return The loaded Playlist, or null if the load operation was unsuccessful.
   */
  private Playlist loadPlaylist (String playlistFilename, long maxRecencyMilliSecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (null != playlistLoader) {
      try {
        // The time is taken before loading, so the duration of the load itself does not count
        // toward the playlist's age.
        long nowMilliSecs = System.currentTimeMillis();

        playlistLoader.load(this, playlistFilename);
        // A cancelled or failed load leaves playlist null and does not change the status here.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // We don't want to operate on playlists which are older than the defined maxRecency.
          long lastUseAgeMilliSecs = nowMilliSecs - playlistLoader.timestamp;
          // If maxRecency is 0 or less, the existing playlist is loaded regardless of its age;
          // otherwise, if its time is in the future, or it is older than maxRecency, it is marked as stale.
          if ((maxRecencyMilliSecs > 0) && ((lastUseAgeMilliSecs < 0) || (lastUseAgeMilliSecs > maxRecencyMilliSecs))) {
            // Example: with maxRecency 86400000 and a file stamped 25 hours ago, the age is
            // 90000000, so the playlist is STALE. A timestamp 1 ms in the future gives an age of
            // -1 and is also STALE.
            setStatus(PlaylistStatus.STALE);
          } else { // otherwise, load the preexisting local copy of the file
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass; reversing the order does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    }
    return(playlist);
  } // loadPlaylist

  /**
   * Sets the status to the specified value.
   * @param status The status to set.
   */
  private void setStatus (PlaylistStatus status) {
    // The field supplies EXTRA_STATUS in broadcasts. The stored copy is what the static is* checks
    // read from other components.
    this.status = status;
    saveStatus(STATUS, status);
  } // setStatus

  /**
   * Handles a request to cancel the current playlist operation.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // onStartCommand runs before the Intent is queued. A cancel therefore takes effect while
    // onHandleIntent is still busy with an earlier request.
    if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
      // Nothing resets this flag, so it stays set for the rest of this instance's life.
      cancelRequested = true;
      if (null != playlistLoader) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != playlistExpander) {
        playlistExpander.cancel();
      }
      // Stopping the service drops any requests still queued. The request in progress runs to its
      // end and then checks the cancel flags.
      stopSelf();
    }
    // The CANCEL Intent is still passed on, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand

  /**
   * Saves a playlist to the specified file.
   * @param playlist The playlist to be saved.
   * @param filename The filename of the file to be used for storage.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    if ((null == playlist) || (null == filename) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set again here because this method is also reached from ACTION_EXPAND, where the
      // status has just become EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds the saving loader. While the status is SAVING, onDestroy leaves
      // it alone so the file is not cut short.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (null != playlistLoader) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        } // saved
      }
    }
  } // savePlaylist

  /**
   * Returns the prefix to all the Actions supported by this service.
   * @return The unique Action prefix.
   */
  public static String getActionPrefix () {
    return ACTION_PREFIX;
  }

  /**
   * This class is meant to be instantiated only through an Intent.
   */
  public Podcast24866_PlaylistManager() {
    // The name given to IntentService names its worker thread.
    super("Podcast24866_PlaylistManager");
  } // Podcast24866_PlaylistManager

  /**
   * Checks if a playlist is currently being loaded/expanded.
   * @param contextWrapper The ContextWrapper for the current Activity.
   * @return Whether a playlist is currently loading or expanding.
   */
  static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    
    // The stored status comes from the last write by any instance, including one that has stopped.
    // A process that dies mid-load leaves LOADING stored.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if a playlist is currently being expanded.
   * @param contextWrapper The ContextWrapper for the current Activity.
   * @return Whether a playlist is currently expanding.
   */
  static boolean isExpanding (ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if a playlist is currently being saved/expanded.
   * @param contextWrapper The ContextWrapper for the current Activity.
   * @return Whether a playlist is currently saving or expanding.
   */
  static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
