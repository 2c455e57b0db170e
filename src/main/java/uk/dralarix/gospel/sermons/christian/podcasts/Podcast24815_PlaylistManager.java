/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast under ACTION_PREFIX. Every state
 * change goes through setStatus, which keeps the status in a volatile field and also commits it to
 * private preferences, so static helpers such as isExpanding can query the state from any
 * ContextWrapper. A successful load stores its result in the static currentPlaylist, which expand
 * and save then read as their input, so those must follow a load or a call to setCurrentPlaylist.
 * A cancel intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander instead of waiting behind the queued work.
 */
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
 <p>
 PlaylistManager loads, expands and saves the playlist in the background and broadcasts the results.
 </p>
 */
public class Podcast24815_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and read by the static accessors; only a successful load or expand,
   * or setCurrentPlaylist, replaces it, so a failed load keeps the previous playlist.
   */
  private static Playlist currentPlaylist;

  private static final String PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815";
  /**
   * Returned by getActionPrefix so receivers can match these broadcast actions.
   */
  private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
  // Broadcast actions
  private static final String ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";
  // Actions
  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
  // Intent extras
  private static final String EXTRA_PLAYLIST_ID =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS";
  // For reading/writing status preferences
  private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager";
  /**
   * Holds the name() of a PlaylistStatus constant, which readStatus turns back into the enum with
   * valueOf.
   */
  private static final String KEY_STATUS = "STATUS";
  /**
   * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
   * read them on the main thread to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Changed only through setStatus; onDestroy reads it so that a save is not cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set on the main thread by a cancel intent and checked by the worker after a load and before an
   * expansion; nothing in this class clears it for the rest of this instance.
   */
  private volatile boolean cancelled;

  public Podcast24815_PlaylistManager() {
    super("Podcast24815_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with the age limit set to 0, so the file's timestamp is not checked; an
   * intent without this extra gets the 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent;
    intent = new Intent(ACTION_LOAD, null, context, Podcast24815_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // Load the playlist from the file
  // Return null if errors occur
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    // Returns a playlist only when the loader finishes without cancel or failure and the file
    // passes the age check; then status becomes FRESH and AudioService receives it. On a cancelled
    // or failed load no status is set here, so it stays LOADING from onHandleIntent.
    Playlist playlist;
    PlaylistStatus errorStatus;
    final long currentTimeMilliSecs;

    playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    // The FileNotFoundException catch must stay ahead of the IOException one, since it is a
    // subclass and would otherwise be reported as ERROR_LOADING.
    try {
      // The clock is read before loading, so the age is measured from when loading began.
      currentTimeMilliSecs = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        final long interval;
        // Time since file loaded.
        // Used to check too old files or incorrectly timed clocks
        interval = currentTimeMilliSecs - loader.timestamp;
        // A limit of 0 or less skips the age check entirely.
        if (maxAgeMilliSecs > 0L && (interval < 0L || interval > maxAgeMilliSecs)) {
          // Indicate file too old or clock off.
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Hand the playlist to AudioService.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (final FileNotFoundException e) {
      // A missing file gets its own NOT_FOUND status, so receivers can tell it apart from a read
      // error through the status extra.
      errorStatus = PlaylistStatus.NOT_FOUND;
      setStatus(errorStatus);
    } catch (final IOException e) {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
      setStatus(errorStatus);
    }
    return playlist;
  }

  // Given a ContextWrapper read the status from its preferences
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    final SharedPreferences settings;
    PlaylistStatus status;

    // UNKNOWN is returned when no status has been stored yet; otherwise the stored string is
    // mapped back with valueOf, matching the name() form that writeStatus stores.
    status = PlaylistStatus.UNKNOWN;
    settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent;

    intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent;

    intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name travels with every error, so receivers learn the kind, such as
    // NOT_FOUND, ERROR_SAVING or CANCELLED_LOADING; filename and id are added only when known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void writeStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences settings;
    SharedPreferences.Editor editor;

    settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes before returning, so the stored status is in place before the worker
        // continues.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // No current playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
    // error broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving while status stays SAVING, which is what makes
      // onDestroy leave this loader running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        // SAVED is set only when save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(final PlaylistStatus status) {
    // Updates the in-memory value used by broadcasts and onDestroy, then stores the same value for
    // readStatus.
    this.status = status;
    writeStatus(KEY_STATUS, status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the stored status rather than the field, so callers need no reference to the service
   * instance.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status;

    status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status;

    status = readStatus(contextWrapper);
    // Covers expand-then-save, where status goes from EXPANDING through EXPANDED to SAVING in one
    // worker call.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every broadcast in this class goes through it.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Do not cancel the loader while saving.
    if (status != PlaylistStatus.SAVING) {
      // A loader is marked CANCELLED by setting its state directly, and only while it is running
      // or pending.
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, including during a save.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action;

      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        final String filename;
        final long maxAgeMillisSecs;

        // LOADING is set before validation, so an invalid request passes through LOADING before
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit defaults to 24 hours, 24*60*60*1000 = 86,400,000 ms;
        // createLoadIntent always sends 0 instead.
        maxAgeMillisSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist loadedPlaylist;

          // Cancellation is checked after the load and wins over its result, so a playlist read
          // before the cancel arrived is not made current, though loadPlaylist has already passed
          // it to AudioService.
          loadedPlaylist = loadPlaylist(filename, maxAgeMillisSecs);
          // Is the load cancelled?
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent replyIntent;

              replyIntent = new Intent();
              replyIntent.setAction(ACTION_PLAYLIST_LOADED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the base for later expand and save intents.
              currentPlaylist = loadedPlaylist;
              replyIntent.putExtra(EXTRA_FILENAME, filename);
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(replyIntent);
            }
          } else {
            final Intent replyIntent;

            replyIntent = new Intent();
            replyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader reported failure without throwing.
            replyIntent.putExtra(EXTRA_STATUS, status.name());
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(replyIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        final Playlist basePlaylist;
        Playlist expandedPlaylist;

        setStatus(PlaylistStatus.EXPANDING);
        // The base is whatever the last load, expand or setCurrentPlaylist left in the static
        // field.
        basePlaylist = currentPlaylist;
        // Got playlist to expand?
        if (basePlaylist != null) {
          final String basePlaylistId;
          final int filesId;
          final int titlesId;
          final int descriptionsId;
          final int trackTypesId;
          final String filename;
          final boolean saveAfterExpand;

          basePlaylistId = basePlaylist.id;
          expandedPlaylist = null;
          // Each resource id defaults to 0 when its extra is absent; the four arrays are read
          // together and given to expand.
          filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns the save off whatever the flag says.
          if ("".equals(filename)) {
            // Shouldn't be saving if no filename.
            saveAfterExpand = false;
          } else {
            saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else if (basePlaylist != null) {
            final Resources resources;

            resources = getResources();
            if (resources != null) {
              final String[] files;
              final String[] titles;
              final String[] descriptions;
              final String[] trackTypes;

              // A new expander is built per request and kept in the field so a cancel from
              // onStartCommand can reach it while expand runs.
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (expander != null) {
                files = resources.getStringArray(filesId);
                titles = resources.getStringArray(titlesId);
                descriptions = resources.getStringArray(descriptionsId);
                trackTypes = resources.getStringArray(trackTypesId);
                // Copy items from the base playlist.
                expander.imageUrl = basePlaylist.imageUrl;
                expander.category = basePlaylist.category;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Is the expansion cancelled?
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else {
            // On success the order is: status EXPANDED, AudioService notified, currentPlaylist
            // replaced with the EXPANDED broadcast, then the optional save, so listeners see the
            // expansion before any save result.
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Notify AudioService of the expansion.
              AudioService.onPlaylistExpanded(expandedPlaylist);

            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, basePlaylistId);
            }
            if (expandedPlaylist != null) {
              final Intent replyIntent;

              replyIntent = new Intent();
              replyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the base means a later SAVE intent writes the expanded playlist.
              currentPlaylist = expandedPlaylist;
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(replyIntent);
            }
            if (expandedPlaylist != null && saveAfterExpand) {
              // The save runs in the same worker call, moving status to SAVING and then SAVED or
              // ERROR_SAVING with its own broadcast.
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else {
          // Invalid playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no base playlist there is neither filename nor id to report, so the error carries
          // only the status.
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        final String filename;
        final Playlist playlist;

        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        playlist = currentPlaylist;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as the intent arrives, before it joins the worker queue, so a cancel
    // reaches the loader or expander that is busy now; the cancel intent still goes to super and
    // later reaches onHandleIntent, where it does nothing.
    if (intent != null) {
      final String action;

      // Handle cancel action
      action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Unlike onDestroy, this cancels the loader even during a save.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
