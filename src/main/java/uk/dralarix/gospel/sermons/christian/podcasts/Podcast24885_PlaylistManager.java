/*
 * Runs playlist work for the podcast app on the IntentService worker thread: loading a playlist
 * file with an optional age limit, expanding the current playlist from string-array resources, and
 * saving a playlist to a file. Load, expand and save each record a PlaylistStatus in a field and
 * in private SharedPreferences, so the static query methods can report progress to any component.
 * Each outcome is announced with a local broadcast. The loaded or expanded playlist is kept in a
 * static field so receivers can fetch it instead of rereading the file. CANCEL intents are acted
 * on at once in onStartCommand, on the main thread, by flagging the current loader or expander.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24885_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; savePlaylist also replaces it with a loader wrapping the playlist
	 * being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The last expander built by an EXPAND intent; it stays set after that intent finishes, so the
	 * LOAD cancellation check also consults it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
	 * it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the last loaded or expanded playlist, which EXPAND uses as its template and SAVE
	 * writes out.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast24885_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Podcast24885_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from a local file, whatever its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra falls back to one day instead.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.LOAD",
				null, context, Podcast24885_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPrefix() {
		// Matches the start of the action strings; the extra keys use a shorter prefix without the
		// Podcast24885 segment, so they do not begin with it.
		return "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.";
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Loads the playlist from a local file.
     * 
     * @param filename
     *            the local filename.
     * @param maxage
     *            the maximum age in milliseconds, or 0 for no limit.
     * @return the playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The status stays LOADING here, so a failed load without an exception is reported
                // by the NOT_LOADED broadcast with LOADING as its status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed

                    // note: caller determines status so it needn't be set
                    // here
                } else {
                    // got playlist, check how fresh it is
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale. Example: with the default limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is stale, while one stamped 3,600,000 ms ago is accepted.
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        // too old
                        status = PlaylistStatus.STALE;
                    } else {
                        // FRESH is written before AudioService is notified, and the playlist is
                        // returned to onHandleIntent for broadcasting.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Only the STALE and exception paths set a status here; success sets FRESH directly,
            // and cancellation or failure leave it to the caller.
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

	private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting each change lets the static queries see it from components that never bind to
        // this service.
        writeStatusPref("STATUS", status);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker
				// thread moves on.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preference file name and key as writeStatusPref. With no stored value
		// the result is UNKNOWN; a stored name matching no PlaylistStatus constant makes valueOf
		// throw IllegalArgumentException.
		SharedPreferences prefs = wrapper.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", status.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
    /**
     * @param wrapper
     *            eg. hosting service or activity
     * @return true if expander busy
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	// Reads the stored status, so it reflects the last value written even after the service
    	// has stopped.
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param wrapper
     *            eg. hosting service or activity
     * @return true if loader or expander busy
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
 
    
    /**
     * @param wrapper
     *            eg. hosting service or activity
     * @return true if saving or expander busy
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling the expander below happens regardless of status.
		if (status != PlaylistStatus.SAVING) {
			// (while saving, avoid interrupting the loader since it may be in the
			// midst of writing the playlist)
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Only a running or pending loader is marked cancelled; a finished one keeps
					// its state.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    // IntentService interface

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so status queries see the
				// request as in progress at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
				final long maxage = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename is rejected with ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation wins over any result: even a fully loaded playlist is dropped
					// if a CANCEL arrived meanwhile.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify client of loaded playlist
		                    Intent resultBroadcast = new Intent();
		                    resultBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // put playlist in static so broadcast receivers don't have to load it again from file
		                    setCurrentPlaylist(playlist);
		                    resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
		                    resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    broadcastManager.sendBroadcast(resultBroadcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
						// failed without an exception; the status extra tells which.
						final Intent msg = new Intent();
						msg.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
						msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already held in the static field, normally from an
				// earlier LOAD.
				final Playlist template = getCurrentPlaylist();
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
				    final String templateId = template == null ? null : template.id;
	                final Resources res = getResources();
	                // Each of these extras is a string-array resource id; the four arrays are
	                // passed together, in this order, to expand.
	                final int files = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titles = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptions = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int tracktypes = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");
	                // A null filename passes this test, since "".equals(null) is false;
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean save = !"".equals(filename)
	                    && intent.getBooleanExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
	                Playlist playlist = null;
	                // A CANCEL that arrived before this point skips expansion entirely.
	                if (cancelRequested) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, templateId);
				   } else if (template != null && res != null) {
	                    // The new playlist takes its id and title from the template, and the
	                    // metadata fields below are copied across before expanding.
	                    expander = new Playlist.PlaylistExpander(template.id, template.title);
	                    if (expander != null) {
	                    	String[] filenames = res.getStringArray(files);
	                    	String[] titleStrings = res.getStringArray(titles);
	                    	String[] descriptionStrings = res.getStringArray(descriptions);
	                    	String[] tracktypeStrings = res.getStringArray(tracktypes);
	                    	expander.description = template.description;
	                    	expander.category = template.category;
	                    	expander.author = template.author;
	                    	expander.imageUrl = template.imageUrl;
	                        playlist = expander.expand(filenames, titleStrings,
	                                descriptionStrings, tracktypeStrings)
	                                .build();
	                    }
	                }
	
	                // Checked before the result, so a cancelled expansion is reported as cancelled
	                // even if expand returned a playlist.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, templateId);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// The callback gets the expanded playlist, not the template.
	                	AudioService.onPlaylistExpanded(playlist);
	                	
	                	if (playlist != null) {
	                		// Notify client
	                        Intent resultBroadcast = new Intent();
	                        resultBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // put playlist in static so broadcast receivers don't have to load it again from file
	                        setCurrentPlaylist(playlist);
	                        resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcastManager.sendBroadcast(resultBroadcast);
	                	}
	                	
	                	// Saving runs after the EXPANDED broadcast on the same worker thread and
	                	// writes the expanded playlist; its status then replaces EXPANDED.
	                	if (save) {
	                		savePlaylist(playlist, filename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, templateId);
	                }
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist the static field holds, which may be null if
				// nothing has been loaded yet.
				final Playlist template = getCurrentPlaylist();
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME");

				savePlaylist(template, filename);
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(final Playlist template, final String filename) {
		// note: template may be null (if activity attempts save before load)
		if (template != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in the field lets onDestroy see it; onDestroy leaves it
			// alone while the status is SAVING, but a CANCEL intent still marks it cancelled.
			loader = new Playlist.PlaylistLoader(template);
			if (loader != null) {
				try {
					loader.save(this, filename);

			        setStatus(PlaylistStatus.SAVED);
			        broadcastSaved(filename);
					// Returning here skips the shared error path below, which handles both
					// rejected input and a failed write.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
        // Notify client of saved playlist
        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcast.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultBroadcast);
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the error status first;
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String templateId) {
        // Notify client of error
        Intent msg = new Intent();
        msg.setAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        }
        if (templateId != null) {
        	msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.PLAYLIST_ID", templateId);
        }
        broadcastManager.sendBroadcast(msg);
	}

	// end of IntentService interface

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.CANCEL".equals(action)) {
				// immediate effect on thread-safe (volatile) variables
				cancelRequested = true;

				// Marking the current loader and expander lets a worker thread already inside load
				// or expand see the cancellation without waiting for this intent's turn in the
				// queue.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();			
				}

				// stopSelf lets the service be destroyed, and onDestroy repeats the cancellation
				// of anything still running or pending.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued to onHandleIntent, which ignores it; all other intents
		// are handled there one at a time in arrival order.
		return super.onStartCommand(intent, flags, startId);
	}
}
