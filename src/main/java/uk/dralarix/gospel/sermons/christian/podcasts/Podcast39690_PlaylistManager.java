/*
 * Runs playlist work off the main thread: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it back to a file, reporting each outcome as a
 * local broadcast. Requests go through onHandleIntent one at a time on the worker thread. A CANCEL
 * intent is caught earlier, in onStartCommand on the main thread, so it can flag the running
 * loader or expander. Status is kept in a field and mirrored into private SharedPreferences, so
 * the static is* helpers can read it from other components. The loaded or expanded playlist lives
 * in a static field; expanding needs one already set, and saving writes whatever is set.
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

public class Podcast39690_PlaylistManager extends IntentService {
		
	/**
	 * Private preferences file and key under which setStatus persists the status enum's name.
	 */
	private static final String PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; load and expand handling check it to report a cancelled result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each short-lived service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been stored; otherwise it parses the enum name
	 * written by storeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	public Podcast39690_PlaylistManager() {
		super("Podcast39690_PlaylistManager");
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(i);		
	}
	
	/**
	 * Carries the current status name so receivers can tell which operation failed; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String file, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
        	i.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The time is captured before loading, and age is now minus the loader's timestamp. If the
	 * loader is cancelled or has failed, no status is set here, so it stays LOADING and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, file);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMilliseconds = currentTimeMilliseconds - playlistLoader.timestamp;
					// A max age of 0 turns the age check off, and a negative age (a timestamp in
					// the future) counts as stale. For example, with a max of 86,400,000 ms and a
					// file saved 25 hours ago, 90,000,000 > 86,400,000 gives STALE and a null
					// result.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a successful save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * A max age of 0 disables the staleness check, so the file loads at any age; without this
	 * extra onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String loadFile) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast39690_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step, so the static helpers and
	 * broadcastError agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS_KEY, status);
	}

	
	/**
	 * While SAVING, the loader is left alone so a save in progress is not cut short; a running or
	 * pending expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel must act here, because onHandleIntent would only see it after the current job
	 * finishes. The intent still goes to super, so it is queued and reaches onHandleIntent as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {	
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms when the intent has no
				// max-age extra.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);	
				if (file != null && !"".equals(file)) {
					playlist = loadPlaylist(file, maxAgeMilliseconds);
					// Cancellation may come from the CANCEL flag or from the loader or expander
					// having been cancelled directly, for example in onDestroy.
					final boolean interrupted = cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled());
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
	                        final Intent i = new Intent();
	                        i.setAction(BROADCAST_PLAYLIST_LOADED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        i.putExtra(EXTRA_FILENAME, file);
	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
	                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    i.putExtra(EXTRA_STATUS, status.name());
	                    i.putExtra(EXTRA_FILENAME, file);
	                    broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once, so the template and its id stay fixed even if currentPlaylist is
				// replaced during the expansion.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					final String templatePlaylistId = templatePlaylist.id;
					// Resource ids default to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveFile passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean save = (!"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					} else {
						if (templatePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
								if (playlistExpander != null) {
									// The four arrays are handed to the expander together with the
									// template's metadata to build the expanded playlist.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = templatePlaylist.description;
									playlistExpander.category = templatePlaylist.category;
									playlistExpander.author = templatePlaylist.author;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expansion, since a cancel from onStartCommand or onDestroy can
					// land while expand() is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);							
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent i = new Intent();
		                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                        i.addCategory(Intent.CATEGORY_DEFAULT);
		                        // The expanded playlist replaces the template, so a later SAVE
		                        // request writes the expanded version.
		                        currentPlaylist = playlist;
		                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                        broadcastManager.sendBroadcast(i);
							}
							if (save) {
								savePlaylist(playlist, saveFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templatePlaylistId);													
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}	

}
