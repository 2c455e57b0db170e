/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array resources through
 * Playlist.PlaylistExpander, starting from the static loadedPlaylist, and SAVE writes
 * loadedPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through readStatus and the isX
 * helpers without binding to the service. Results go out as local broadcasts whose actions share
 * INTENT_ACTION_PREFIX, and a successful load or expand replaces loadedPlaylist. Cancel intents
 * are acted on in onStartCommand on the main thread, so they reach a loader or expander that is
 * already running instead of waiting in the work queue.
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

public class Podcast24699_PlaylistManager extends IntentService
{
  /**
   * Request actions are this prefix plus "action.X" and broadcast actions are this prefix plus
   * "broadcast.X"; getActionPrefix exposes it so receivers can build matching filters.
   */
  private static final String INTENT_ACTION_PREFIX =
    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699.PlaylistManager.";

  /**
   * Name of the preferences file that keeps the last status under STATUS_KEY; readStatus opens it
   * by name from any ContextWrapper.
   */
  private static final String STATUS_PREFERENCE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts." +
    "Podcast24699.PlaylistManager";

  /**
   * Extra keys use this prefix, which differs from INTENT_ACTION_PREFIX; the broadcast methods
   * write the same keys as literal strings.
   */
  private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String STATUS_KEY = "STATUS";

  /**
   * Process-wide current playlist, shared by the static accessors and by every service instance;
   * it is the source for EXPAND and SAVE and is replaced only by the loaded and expanded
   * broadcasts.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a cancel intent and never reset in this instance, so any later LOAD or EXPAND handled
   * by the same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its name
   * as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast24699_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Podcast24699_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return INTENT_ACTION_PREFIX;
  }

  /**
   * The max-age extra is 0, which loadPlaylist treats as no limit, so a load requested this way is
   * never rejected as stale; without the extra, onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent loadIntent = new Intent(
      INTENT_ACTION_PREFIX + "action.LOAD", null, context, Podcast24699_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Returns the playlist only if the loader neither failed nor was cancelled and the file is young
   * enough, setting FRESH and handing it to AudioService. Otherwise it returns null with status
   * STALE, NOT_FOUND or ERROR_LOADING, or unchanged (LOADING) after a cancelled or failed load.
   * Example: maxAge 86,400,000 and a file stamped 25 hours ago gives age 90,000,000 > max, so
   * STALE. A timestamp in the future gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String pathname, long maxAgeMillisecs)
  {
    // Create a new loader...
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // Get the current time that will be used to calculate the age of the file:
        long currentTimeMillisecs = System.currentTimeMillis();
        // Open the playlist file...
        playlistLoader.load(this, pathname);
        // ...unless loading was cancelled or failed...
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
        {
          // ...do nothing...
        }
        else
        {
          // Calculate the age of the file in milliseconds:
          long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
          // If the maximum age of the file is set (if zero, there is no maximum)...
          if (0 < maxAgeMillisecs)
          {
            // ...if the age of the file is either unknown or greater than the maximum age...
            if ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))
            {
              // ...update the status and stop loading the playlist sooner than we normally would:
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          // Now we know that the file is valid and has either unlimited lifetime, or is not too
          // old, so read it:
          Playlist playlist = playlistLoader.getPlaylist(this);
          // loadedPlaylist is not set here; only broadcastPlaylistLoaded sets it, after
          // onHandleIntent confirms nothing was cancelled.
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
      }
      catch (FileNotFoundException e)
      {
        // Must come before the IOException catch, because FileNotFoundException is a subclass and
        // would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        // Unable to load or read the playlist file.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Succeeds only with a non-null playlist, a non-empty filename and no IOException, ending in
   * SAVED and a PLAYLIST_SAVED broadcast. Any other case ends in ERROR_SAVING and an error
   * broadcast that carries the filename if it is not null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    if ((playlist != null) && (filename != null) && ! "".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistLoader, so a later cancel in onStartCommand targets this saving loader,
      // while onDestroy leaves it alone as long as status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          // SAVED is stored before the broadcast, so receivers that poll readStatus see it.
          setStatus(PlaylistStatus.SAVED);
          success = true;
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    if (! success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the calling thread, so the stored status is already readable
   * when the broadcast that follows is sent.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
   * back into a PlaylistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY))
    {
      status = PlaylistStatus.valueOf(
        sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * These helpers use the persisted status, so they reflect the last setStatus from any instance,
   * even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, and onCreate runs before any intent is delivered.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a running or pending loader unless a save is in progress, so a save can still finish,
   * and cancels a running or pending expander.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
      (playlistLoader.isRunning() || playlistLoader.isPending()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) &&
      (playlistExpander.isRunning() || playlistExpander.isPending()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time. A null intent or an unknown action
   * does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      Playlist playlist = null;
      if ((INTENT_ACTION_PREFIX + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the max-age extra is absent; createLoadIntent
        // always sets it to 0.
        final long defaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
        final long maxAgeMillisecs =
          intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
          defaultMaxAgeMillisecs);
        // A null or empty filename never reaches the loader and ends in ERROR_LOADING.
        boolean error = (filename == null) || ("".equals(filename));
        if (error)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,
            null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after loading returns. A cancel flag or a cancelled loader or expander reports
          // CANCELLED_LOADING even if a playlist was read and already passed to AudioService, and
          // loadedPlaylist is then left unchanged.
          if (! cancelled &&
            ((playlistLoader == null) || ! playlistLoader.isCancelled()) &&
            ((playlistExpander == null) || ! playlistExpander.isCancelled ()))
          {
            if (playlist != null)
            {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else
            {
              // The not-loaded broadcast carries the status loadPlaylist left behind, so receivers
              // can tell a stale file from a missing or unreadable one.
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else
          {
            // Interrupted while loading:
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ((INTENT_ACTION_PREFIX + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no loaded playlist, EXPAND ends in ERROR_EXPANDING and an error broadcast with
        // neither filename nor id.
        Playlist sourcePlaylist = loadedPlaylist;
        boolean error = sourcePlaylist == null;
        if (! error)
        {
          final int hashResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
          final int trackTypeStringResIds = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than ""; a null
          // filename passes this check but is then rejected inside savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = ! "".equals(filename) &&
            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,
              sourcePlaylist.id);
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The new playlist keeps the source's id, title, author, description, category and
              // image URL; its tracks come from the four string-array resources named in the
              // extras.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                sourcePlaylist.title);
              if (playlistExpander != null)
              {
                final String [] hashCodes = resources.getStringArray(hashResId);
                final String [] titles = resources.getStringArray(titlesResId);
                final String [] descriptions = resources.getStringArray(descriptionsResId);
                final String [] trackTypesStrings =
                  resources.getStringArray(trackTypeStringResIds);
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.category = sourcePlaylist.category;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;

                playlist =
                  playlistExpander.expand(hashCodes, titles, descriptions, trackTypesStrings).build();// Error if returned playlist is null.
              }
            }
          }
          // Cancellation is checked before success, so an expansion cancelled mid-way is reported
          // as cancelled even if build returned a playlist.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            // Interrupted while expanding:
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,
              sourcePlaylist.id);
          }
          else if (playlist != null)
          {
            // Order: status, then AudioService, then the broadcast that replaces loadedPlaylist,
            // then the optional save. A failed save leaves the expanded playlist current, with
            // status ending at ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,
              sourcePlaylist.id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((INTENT_ACTION_PREFIX + "action.SAVE").equals(action))
      {
        // Saves whatever loadedPlaylist holds when the intent is handled; savePlaylist sets SAVING
        // again once its inputs pass.
        setStatus(PlaylistStatus.SAVING);
        Playlist sourcePlaylist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(sourcePlaylist, filename);
      }
      else if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        // Cancelling the loading or expanding process; the stopping service will be handled by
        // onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
   * can reach work already running on the worker. The cancel intent is still passed to super and
   * queued, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * loadedPlaylist is replaced before sending, so receivers that call getCurrentPlaylist get the
   * new playlist.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
      broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Like the loaded broadcast, it replaces loadedPlaylist first, but it carries only the playlist
   * id and no filename.
   */
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Always carries the status; filename and playlist id are added only when not null, so receivers
   * must handle either being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
