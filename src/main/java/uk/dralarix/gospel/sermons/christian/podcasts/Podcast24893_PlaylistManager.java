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
 * An {@link IntentService} subclass for loading and saving playlists
 * asynchronously.
 * <p>
 * Loading happens on the background thread that this service creates, so that
 * the user interface thread can spend its time on updating the display.
 */
public class Podcast24893_PlaylistManager extends IntentService
{
  // Actions this IntentService can perform
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

  /**
   * Every action and broadcast name starts with the shared prefix, so senders and receivers must
   * build it from getActionPrefix().
   */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  // Broadcast action, when playlist is loaded and available
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /**
   * Sent when a load ends without a playlist. It carries the status left behind, such as STALE,
   * NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped early.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Sent after a successful expand, with the id of the new current playlist.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Sent only after the write finished, with the filename that was written.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  // Broadcast action, when an error loading, expanding, or saving a playlist occurs
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Extra keys use a different prefix from the actions, so senders must use these exact constants.
   */
  private static final String EXTRA_FILENAME = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_FILES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";

  /**
   * Maximum playlist age in milliseconds. A value of 0 turns the age check off. If the extra is
   * absent, onHandleIntent uses 24 hours.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Ignored when the filename is the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Name of the preferences file that holds the last known status
  private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager";

  /**
   * Set in onCreate, which runs before any intent is handled, so every broadcast can rely on it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Used for both loads and saves, so cancel requests from the main thread reach whichever one is
   * running.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Never cleared here. Once set, every later load or expand in this service instance reports
   * cancellation.
   */
  private volatile boolean cancelled;

  public Podcast24893_PlaylistManager()
  {
    // The name given to the worker thread.
    super("Podcast24893_PlaylistManager");
  }

  // Helper method for creating a new intent to load a playlist file into this service
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD,
                    null,
                    context,
                    Podcast24893_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Passes 0 so the load accepts a playlist of any age, overriding the 24-hour default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  public static String getActionPrefix()
  {
    return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24893.PlaylistManager.";
  }

  // Save the given playlist
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null filename leaves the filename out of the error broadcast. An empty filename is still
    // included.
    if ((playlist == null) || (filename == null) || "".equals(filename))
    {
      // Can't save it without a playlist object or filename
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // Set before writing so isSavingOrExpanding is true during the write and onDestroy does not
    // cancel it.
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
    {
      return;
    }

    try
    {
      // SAVED and the saved broadcast follow only if the write returns without throwing.
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      // Error saving playlist
      e.printStackTrace();
      // A failed write is reported without a playlist id.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // The currently loaded playlist (null if there is none).
  private static Playlist currentPlaylist = null;

  // Load the given playlist, but only if it is no older than the
  // given maximum age. Setting the age to zero means we don't care
  // when it was saved, and it can be any age.
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    // Load the given playlist file
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null)
    {
      return null;
    }

    try
    {
      // Time is taken before opening, so time spent opening does not count towards the age.
      long now = System.currentTimeMillis();

      // Open the playlist file
      playlistLoader.load(this, filename);
      // Returns null without changing status, so status stays LOADING and the caller checks for
      // cancellation.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
      {
        return null;
      }
      else
      {

        // How old is this playlist?
        long age = now - playlistLoader.timestamp;

        // See if it's too old to be loaded
        if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
        {
          // Playlist is older than the maximum specified age
          setStatus(PlaylistStatus.STALE);
          // Only a positive maximum age gets here. A save time in the future (negative age) also
          // counts as stale. For example, a maximum of 86,400,000 with a save 25 hours ago gives
          // an age of 90,000,000, which is too old.
          return null;
        }
        else
        {
          // Ready to go -- load and return the loaded playlist
          Playlist playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService hears of the playlist before onHandleIntent makes it current and
          // broadcasts it.
          AudioService.onPlaylistLoaded(playlist);

          return playlist;
        }
      }
    }
    catch (FileNotFoundException e)
    {
      // Couldn't find playlist file
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      // Error loading playlist
      e.printStackTrace();
      // Reached only for IOExceptions other than FileNotFoundException, which the earlier catch
      // takes.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // Every failure returns null. Callers tell them apart by the status set above.
    return null;
  }

  // Set internal status value and store it in prefs,
  // so it can be retrieved again.
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // Persisted so static readers such as isLoadingOrExpanding can see the status without reaching
    // this instance.
    saveStatusPreference("STATUS", newStatus);
  }

  private void saveStatusPreference(String prefKey, PlaylistStatus newStatus)
  {
    // Save status setting in preferences
    SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                    MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(prefKey, newStatus.name());
        // commit() writes synchronously on the worker thread, so the status is stored before the
        // next step runs.
        editor.commit();
      }
    }
  }

  // Return last known playlist status value
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // Stays UNKNOWN when no status has ever been stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                    MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS")))
    {
      // valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  // Broadcast that a playlist has been saved.
  private void broadcastPlaylistSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add relevant data for this broadcast
    savedIntent.putExtra(EXTRA_FILENAME, filename);

    // Send an Intent to broadcast to the application
    broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Sends the current status, so callers must call setStatus first. Null arguments are left out of
   * the intent.
   */
  private void broadcastError(String filename, String existingId)
  {
    // Broadcast a notification that an error occurred
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add relevant data for this broadcast
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (existingId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, existingId);
    }

    // Send an Intent to broadcast to the application
    broadcastManager.sendBroadcast(errorIntent);
  }

  // Return the currently loaded playlist, or null if no playlist is loaded
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // Set the currently loaded playlist
  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    // Static, so the playlist outlives this service instance and is shared across the process.
    currentPlaylist = newPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // Reads the persisted status, so the answer can come from an earlier run of the service.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Initialize the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel unfinished loading or expanding. Don't cancel saves though...
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
    {
      // Loads are cancelled by setting the loader state directly. Expanders are cancelled through
      // cancel().
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
    {
      playlistExpander.cancel();
    }

    // Cancellation flags are set before super.onDestroy() stops the worker.
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Persisted before loading starts so other components see LOADING for its whole duration.
        setStatus(PlaylistStatus.LOADING);

        // Load playlist file, with a maximum age specifed in the intent.
        // The default is 24 hours (24 x 60 x 60 x 1000 milliseconds), although
        // the value of 0 is also useful. It means this method doesn't test the age,
        // so the playlist can be any age.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before the cast to long.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));

        // Only load if an input filename has been given.
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Load the given playlist, but only if it is not too old
        Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

        // If cancelled before the playlist finished loading, report the cancellation instead.
        if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()))
        {
          // Checked after the load returns, so a playlist read just before cancelling is dropped
          // and never made current.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Ready to broadcast the outcome before returning...
        if (playlist != null)
        {
          // Loaded a playlist, so inform the listeners
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Save playlist as currently loaded one
            currentPlaylist = playlist;

            // Add relevant data for this broadcast
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            // The id lets receivers match the broadcast to a playlist.
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Send an Intent to broadcast to the application
            broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // Any null result that was not cancelled ends here, including STALE and NOT_FOUND.
          Intent notloadedIntent = new Intent();
          notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Add relevant data for this broadcast
          notloadedIntent.putExtra(EXTRA_STATUS, status.name());
          notloadedIntent.putExtra(EXTRA_FILENAME, filename);

          // Send an Intent to broadcast to the application
          broadcastManager.sendBroadcast(notloadedIntent);
        }
      }

      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding works on currentPlaylist, so a playlist must be loaded or set first.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          // Get the Playlist ID of the existing playlist, in case you need
          // to notify the listener of it...
          String existingId = playlist.id;

          // Get the required resource fields from settings passed into the intent.
          // Use 0 as a default if the intent doesn't include them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off. A null filename still saves, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          Resources resources = null;
          String filesArray[] = null;
          String titlesArray[] = null;
          String descriptionsArray[] = null;
          String trackTypesArray[] = null;

          // If cancelled, don't attempt to expand
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // The id tells listeners which playlist's expansion was skipped.
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          }
          // Only expand a playlist that exists....
          else if (playlist != null)
          {
            // Get the resources that are needed for expanding the data in the
            // given playlist.
            resources = getResources();
            if (resources == null)
            {
              expandedPlaylist = null;
            }
            else
            {
              // Create a new playlist expander object (so that it can be interrupted and cancelled, if needed...)
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander == null)
              {
                expandedPlaylist = null;
              }
              else
              {
                // A resource extra that was not sent defaults to 0, which getStringArray rejects
                // with Resources.NotFoundException.
                filesArray = resources.getStringArray(filesResId);
                titlesArray = resources.getStringArray(titlesResId);
                descriptionsArray = resources.getStringArray(descriptionsResId);
                trackTypesArray = resources.getStringArray(trackTypesResId);
                // The expander starts with only the id and name, so the rest of the metadata is
                // copied across.
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;
                playlistExpander.author = playlist.author;
                playlistExpander.imageUrl = playlist.imageUrl;

                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }

          // If cancelled in the middle of expanding, report the cancellation
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            // Cancellation takes precedence: any expanded result is dropped and currentPlaylist is
            // left unchanged.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              // Expanded a playlist, so inform the listeners
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Save expanded playlist as the current one
              currentPlaylist = expandedPlaylist;

              // Add relevant data for this broadcast
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              // Send an Intent to broadcast to the application
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Do we now need to save this expanded playlist?
            if (saveAfterExpanding)
            {
              // Runs after the expanded broadcast. The status moves on to SAVING, then to SAVED or
              // ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, existingId);
          }
        }
        else
        {
          // No current playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = currentPlaylist;
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlist, filename);
      }

      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handle a request to cancel any ongoing loading or expanding tasks...
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      // Runs on the main thread at once, instead of waiting behind the intent the worker is
      // handling.
      cancelled = true;
      if (playlistLoader != null)
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }
      // stopSelf() with no start id stops the service whatever other start requests it has
      // received.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
