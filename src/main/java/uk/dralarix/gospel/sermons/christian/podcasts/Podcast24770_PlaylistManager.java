package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService can perform operations in a background thread given an Intent.  Typically an
 * Activity will use static methods to ask it to perform the operation.  Each operation requested
 * by the Activity will be queued by this Service and will broadcast intents when finished.
 */
public class Podcast24770_PlaylistManager extends IntentService
{
  /**
   * Also used as the SharedPreferences file name, so readStatus and writeStatus must keep using
   * this same constant to see each other's values.
   */
  static final String BROADCAST_MANAGER_PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24770.PlaylistManager";
  private static final String ACTION_PREFIX = BROADCAST_MANAGER_PACKAGE + ".";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Local broadcasts sent when an operation finishes
  static final String BROADCAST_PREFIX = BROADCAST_MANAGER_PACKAGE + ".broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * This prefix differs from BROADCAST_MANAGER_PACKAGE, so senders and receivers should use these
   * constants rather than building extra names themselves.
   */
  static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Key inside the BROADCAST_MANAGER_PACKAGE preferences file holding the last status, stored as a
   * PlaylistStatus name.
   */
  private static final String STATUS_PREFERENCE_KEY = "STATUS";

  /**
   * Static so the loaded or expanded playlist outlives each service instance; later EXPAND and
   * SAVE intents read it from here.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  public Podcast24770_PlaylistManager()
  {
    // Name of the worker thread on which onHandleIntent runs queued intents one at a time.
    super("Podcast24770_PlaylistManager");
  }

  /**
   * Helper to get an Intent for load tasks for the manager.
   *
   * @param filename filename to load the playlist from
   * @return an Intent for load tasks for the manager.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24770_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // No maximum age: the file is accepted however old it is
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Get the common action prefix.
   *
   * @return action prefix.
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Loads a playlist from a local file.
   *
   * @param filename     filename to load the playlist from
   * @param maxAgeMillis maximum permitted age in millis for the playlist in the file to be
   *                     considered up to date; zero or less for no limit.
   * @return a playlist or null if there was an error reading it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist playlist = null;
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null)
    {
      try
      {
        // Despite its name, this is the current time, taken before loading; the file's own
        // creation time comes from loadTask.createdMillis.
        final long fileCreated = System.currentTimeMillis();
        loadTask.load(this, filename);
        // A cancelled or failed load leaves playlist null and sets no new status here.
        if (!loadTask.isCancelled() && !loadTask.hasFailed())
        {
          // For example, now 10,000 and created 4,000 gives an age of 6,000 ms.
          final long fileAgeMillis = fileCreated - loadTask.timestamp;
          // With a limit, a negative age (created after now) counts as stale, as does anything
          // older than maxAgeMillis.
          if ((maxAgeMillis <= 0L) || ((fileAgeMillis >= 0L) && (fileAgeMillis <= maxAgeMillis)))
          {
            playlist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioex)
      {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Retrieves the status associated with a context.
   *
   * @param context context to retrieve status for
   * @return the status for the context or {@link PlaylistStatus#UNKNOWN} if none recorded.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Status is kept in preferences so that components holding only a context can query it without
    // binding to the service.
    final SharedPreferences sharedPreferences = context.getSharedPreferences(BROADCAST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_PREFERENCE_KEY))
    {
      // The stored value is only ever written by writeStatus as status.name(), so valueOf gets a
      // real constant name.
      result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE_KEY, result.name()));
    }
    return result;
  }

  /**
   * Writes the status associated with a context.
   *
   * @param statusKey key under which to store the status
   * @param status    status to write
   */
  private void writeStatus(final String statusKey, final PlaylistStatus status)
  {
    final SharedPreferences sharedPreferences = getSharedPreferences(BROADCAST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor;
    if ((sharedPreferences != null) && ((editor = sharedPreferences.edit()) != null))
    {
      editor.putString(statusKey, status.name());
      // commit writes synchronously, so the status is stored before the broadcast that follows it
      // is sent.
      editor.commit();
    }
  }

  /**
   * Sets the currently loaded {@link Playlist}.
   *
   * @param playlist current playlist
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves a playlist to a local file.
   *
   * @param playlist playlist to save to a local file
   * @param filename filename to save the playlist to
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Empty or null input is reported as ERROR_SAVING with an error broadcast rather than
    // attempting a write.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Held in loadTask so that a cancel request and onDestroy can reach the save as well as a
    // load.
    loadTask = new Playlist.PlaylistLoader(playlist);
    if (loadTask == null)
    {
      return;
    }

    try
    {
      loadTask.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException ioex)
    {
      ioex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Get the currently loaded playlist.
   *
   * @return the currently loaded playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Check whether or not the playlist is expanding.
   *
   * @return true if the playlist is expanding; false otherwise.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Check whether or not the playlist is loading or expanding.
   *
   * @return true if the playlist is loading or expanding; false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Check whether or not the playlist is saving or expanding.
   *
   * @return true if the playlist is saving or expanding; false otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled on destroy; a load still running or pending is
    // marked CANCELLED.
    if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
    {
      loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // 24L * 60L * 60L * 1000L is 86,400,000 ms, one day, used only when the intent carries no
        // max-age extra.
        final long maxFileAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if (playlistFilename == null || "".equals(playlistFilename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(playlistFilename, maxFileAgeMilliseconds);

        // Checked after loading, so a cancel that arrives during the load reports
        // CANCELLED_LOADING even if a playlist was read.
        if (cancelled
          || (loadTask != null && loadTask.isCancelled())
          || (expander != null && expander.isCancelled())
          )
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status set by loadPlaylist (for example STALE or NOT_FOUND) tells receivers why no
          // playlist was loaded.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Copied to a local variable so reassigning currentPlaylist later in this branch does not
        // change the template used.
        final Playlist template = currentPlaylist;
        if (template == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String templatePlaylistId = template.id;
        // Zero is the default when an extra is absent; getStringArray throws
        // Resources.NotFoundException for an id with no array, so callers must supply all four
        // ids.
        final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
        final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, template.id);
        }
        else if (template != null)
        {
          final Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(template.id, template.title);
            if (expander != null)
            {
              final String[] files = resources.getStringArray(filesId);
              final String[] titles = resources.getStringArray(titlesId);
              final String[] descriptions = resources.getStringArray(descriptionsId);
              final String[] trackTypes = resources.getStringArray(trackTypesId);

              expander.author = template.author;
              expander.description = template.description;
              expander.category = template.category;
              expander.imageUrl = template.imageUrl;
              expanded = expander.expand(files, titles, descriptions, trackTypes)
                .build();
            }
          }
        }

        if ((expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, templatePlaylistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);

          if (expanded != null)
          {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the current playlist means a later SAVE intent writes the expanded
            // playlist, not the template.
            currentPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if (save)
          {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, templatePlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {

    // Cancel is handled here, on the main thread, because onHandleIntent would only see it after
    // the running operation finished.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // The flag is never cleared, so later load or expand intents handled by this instance are
      // reported as cancelled.
      cancelled = true;

      if (loadTask != null)
      {
        loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      stopSelf();
    }

    // The cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Indicate that a {@link Playlist} was successfully saved.
   *
   * @param playlistFilename filename of playlist that was saved.
   */
  private void broadcastPlaylistSaved(final String playlistFilename)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Indicate that a {@link Playlist} failed to load/expand/be saved.
   *
   * @param playlistFilename filename of playlist that failed to load/be saved or null.
   * @param playlistId       id of playlist that failed to expand or null.
   */
  private void broadcastError(final String playlistFilename, final String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so callers must call setStatus before broadcastError.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (playlistFilename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    }

    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Set the {@link PlaylistStatus} for this context.
   *
   * @param status status to set
   */
  private void setStatus(final PlaylistStatus status)
  {
    // The field serves broadcasts from this instance; the stored copy serves readStatus.
    this.status = status;
    writeStatus(STATUS_PREFERENCE_KEY, status);
  }
}
