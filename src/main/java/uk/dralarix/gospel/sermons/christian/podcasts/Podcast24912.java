/*
 * Lists the episodes of one podcast playlist in a RecyclerView and drives playback, downloads and
 * per-track actions through two bound services, an audio player and an audio cache. On create it
 * either asks the playlist manager service to load a saved playlist file, expanding it from
 * resource arrays when loading fails, or builds a fixed playlist straight from those arrays. The
 * manager reports back through local broadcasts, which replace the shared playlist field, hand it
 * to the audio service and refresh the list. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters, so each start
 * is paired with a stop. A background task reconciles cache entries with files on disk and with
 * the current playback state, and context menu choices route to play, pause, stop, rewind,
 * download, delete, share, a track info dialog, or a permission chain that sets a track as
 * ringtone, notification or alarm sound.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the list, context menu and adapter callback interfaces so the PlaylistAdapter can
 * route row taps and long presses back here. Most state lives in instance fields shared by
 * lifecycle methods, receivers, service connections and posted runnables.
 * CacheSyncTask.doInBackground reads the playlist and the cache service off the main thread.
 */
public class Podcast24912 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Static, so one instance is shared by every instance of this activity; only shouldShowAds
	 * consults it.
	 */
	private static AdGate permissionHelper = new AdGate();

	/**
	 * On PLAYLIST_LOADED or PLAYLIST_EXPANDED it adopts the manager's current playlist, forces the
	 * default repeat mode and the current shuffle mode onto it, syncs it into the audio service
	 * and rebuilds the list. PLAYLIST_NOT_LOADED falls through to expansion from resources, so a
	 * missing or too-old file still ends in a playlist. PLAYLIST_SAVED is registered in onStart
	 * but matches no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because after the swap
				// isSamePlaylist would compare against the new object. It is also true when the
				// service holds no playlist yet, so an idle service adopts the loaded list.
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Podcast24912.this.currentShuffleMode();
				Playlist loadedPlaylist = Podcast24912_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Carries the service's current index and playback state over to the new
					// object when the service is on the same list; it returns without touching the
					// service when the service is playing some other playlist.
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Only the loaded branch writes the file back; the expanded branch relies on
					// the SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
					savePlaylistToFile();
					if (playlistPlaying) {
						audioService.setPlaylist(Podcast24912.this.playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
					// goto_current_track is visible for the new playlist object.
					Podcast24912.this.supportInvalidateOptionsMenu();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale playlist file leads to a resource expansion, whose outcome
				// comes back here as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Podcast24912.this.currentShuffleMode();
				Playlist expandedPlaylist = Podcast24912_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (playlistPlaying) {
						audioService.setPlaylist(Podcast24912.this.playlist);
						audioService.playerType = 2;
					}
					Podcast24912.this.supportInvalidateOptionsMenu();
				}
				// Runs even when the manager returned no playlist, so the refresh spinner always
				// stops once an expansion reports back.
				stopRefreshAnimation();
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statName != null) {
					// Enum.valueOf throws IllegalArgumentException if the extra names no
					// PlaylistStatus constant.
					PlaylistStatus stat = PlaylistStatus.valueOf(statName);
					switch (stat) {
						// Only ERROR_EXPANDING ends the refresh spinner; every other error status
						// leaves the screen unchanged.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
						break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Status changes and cache loads redraw the list, deletion of a file belonging to this
	 * playlist shows a toast, and error messages from the cache service are shown as they are.
	 * CANCELLED is registered in onStart but matches no branch here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String found = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (found != null && found.length() > 0 && playlist != null) {
					playlist.indexOfUri(found);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String found = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (found != null && found.length() > 0 && playlist != null) {
					// indexOfUri returns -1 when the deleted file belongs to a track of some other
					// playlist, so no toast is shown for it.
					if (playlist.indexOfUri(found) != -1) {
						Toast.makeText(Podcast24912.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// The cache service can hold other cache files; only a load of one of this
				// screen's two files triggers a resync and redraw.
				if (fileName != null && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(AUDIO_CACHE2_FILENAME))) {
					// Freshly loaded entries may disagree with files on disk or with current
					// playback, so a new CacheSyncTask reconciles them.
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24912.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * onStart and the cache connection select the first file as the active cache and merge the
	 * second into it, so entries stored under either name show up in the list.
	 */
	private static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static String AUDIO_CACHE2_FILENAME = "Podcast24912_cache.dat";
	/**
	 * Every broadcast is dropped unless the bound service is playing this playlist, so events for
	 * another playlist never redraw these rows or move this seek bar. TRACK_CHANGED and
	 * NOW_PLAYING_TEXT_CHANGED are registered in onStart but produce no change here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Skipped while progressBar is null, and onStop sets it to null; the same position
				// value drives both the bar and the formatted elapsed-time label, defaulting to 0
				// when the extra is absent.
				if (progressBar != null) {
					int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// The message replaces the track title text and is stored in trackStatusText,
				// which onSaveInstanceState persists and onCreate shows again after recreation.
				if (text != null) {
					setStatusText(text);
				}
			}
		}

	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts and
	 * unregistered in onStop; onReceive takes no action, so neither outcome is reported on this
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Walks every playlist item on a worker thread, aligning its cache entry with the file system
	 * and the audio service, and returns whether anything changed so onPostExecute redraws the
	 * list at most once. onStop cancels it, and each loop checks isCancelled per item so a long
	 * playlist stops early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		public CacheSyncTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			AudioCacheService audioCacheService = Podcast24912.this.audioCacheService;
			boolean updateNeeded = false;
			if (playlist != null && audioCacheService != null) {
				// wifi holds whether external storage is available and connected holds whether
				// StorageUtils allows downloads; a cached file counts as present only when wifi is
				// true and the file exists.
				boolean wifi = StorageUtils.isExternalStorageAvailable();
				boolean connected = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not the one the service plays, items are compared
					// against AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int toIndex = playlist.size();
					for (int i = 0; i < toIndex && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audioCacheService.isCached(url)) {
								CacheItem item = audioCacheService.getItem(url);
								// An available entry whose file is gone, or whose storage is
								// unavailable, is marked unavailable. A DOWNLOADED but unavailable
								// entry becomes available again if its file exists, and is reset
								// to NONE otherwise. Each of these changes sets updateNeeded.
								if (item.available) {
									if (!(wifi && cacheFileExists(item.fileName))) {
										audioCacheService.setAvailable(url, false);
										updateNeeded = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (wifi && cacheFileExists(item.fileName)) {
										audioCacheService.setAvailable(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									updateNeeded = true;
								}
								// Read from the CacheItem fetched before the setStatus calls
								// above, so a reset to NONE made in this same pass is not
								// reflected in this check.
								CacheItem.CacheStatus status = item.status;
								// Queued downloads resume only when downloads are allowed and the
								// item is remote and not a live stream. Leftover PLAYING or
								// STREAMING marks on items that are not the current track of this
								// playlist become STOPPED.
								if (connected && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.startDownload(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									updateNeeded = true;
								}
							}
							// Runs for the current track whether or not it is cached: STREAMING or
							// PLAYING while the service plays, PAUSED while paused, and otherwise
							// the status set above stays.
							if (isPlaylistPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									updateNeeded = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service only the file-presence checks run, and
					// playback-related statuses are left as they are.
					int toIndex = playlist.size();
					for (int i = 0; i < toIndex && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audioCacheService.isCached(url)) {
								CacheItem item = audioCacheService.getItem(url);
								if (item.available) {
									if (!(wifi && cacheFileExists(item.fileName))) {
										audioCacheService.setAvailable(url, false);
										updateNeeded = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (wifi && cacheFileExists(item.fileName)) {
										audioCacheService.setAvailable(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									updateNeeded = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute unboxes it.
			return updateNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boolean, so the cast and unboxing see a non-null
			// value.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Static and true, so the download entries in onCreateItemContextMenu depend only on cache
	 * status.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * When true, track 0 is played once both the playlist and the audio service are ready;
	 * onCreate sets it false and each use clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Clearing refreshProgressActive as well keeps onCreateOptionsMenu from restarting the spinner
	 * when the menu is rebuilt.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}
	/**
	 * The playlist reaches the manager through its static current-playlist slot, not as an extra;
	 * only the file name travels in the SAVE intent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.action.SAVE", null, this, Podcast24912_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);
		Podcast24912_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Distinct request codes keep PendingIntents apart, because intents that differ only in extras
	 * would otherwise resolve to the same PendingIntent; callers pass codes from
	 * RequestCodes.next.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	/**
	 * Builds the AudioService PLAY intent with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix and an optional title. It also embeds
	 * a PendingIntent for the manager's load intent on this screen's playlist file, so whoever
	 * holds the play intent can trigger a reload of that file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24912_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24912_PlaylistManager.createLoadIntent(context, FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}
	/**
	 * Builds share text as title, then a parenthesised list of artist, album and date, then the
	 * uri, skipping empty parts, all wrapped in the listening_to string. Example: title "Grace",
	 * no artist, album "Sermons" and a date give "Grace (Sermons, <date>) <uri>". With no title
	 * only the uri is used, and a null item or empty uri leaves the inner text empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && 0 < title.length()) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && 0 < artist.length();
				boolean hasAlbum = album != null && 0 < album.length();
				boolean hasDate = date != null && 0 < date.length();
				if (hasArtist || hasAlbum || hasDate) {
					title = title + " (";
					Date parsedDate;
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasDate) {
							// The parsed date is shown as an abbreviated date with no time of day;
							// the same formatting is used in every branch.
							parsedDate = DateParser.parse(date);
							title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						parsedDate = DateParser.parse(date);
						title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = title + ")";
				}
				// This branch requires a non-empty title, so the space is always added before the
				// uri.
				if (0 < title.length()) {
					title = title + " ";
				}
				text = title + audioItem.uri;
			} else {
				String url = audioItem.uri;
				if (url != null && 0 < url.length()) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * maxAgeMillisecs is passed to the manager as the allowed age of the saved file: onCreate
	 * passes 0 while a track info dialog is being restored and one day otherwise, and onRestart
	 * passes one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.action.LOAD", null, this, Podcast24912_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissal by back or touch outside goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Holds the most recently started sync task so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each call builds a new task because an AsyncTask instance can be executed only once.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	/**
	 * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
	 * view up again when needed because playTrackAt and onStop clear the cached reference.
	 */
	private void setStatusText(String status) {
		this.trackStatusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	/**
	 * Same lazy lookup as setStatusText, for the elapsed-time label.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Track info dialog contents, kept in fields so onPrepareDialog can copy them into the view
	 * and onSaveInstanceState can persist them; trackInfoScrollY remembers the scroll offset of
	 * the dialog's scroll view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Created on the thread that builds the activity, the main thread, and used to move dialog
	 * changes out of onPrepareDialog and info task callbacks onto a later turn.
	 */
	private final Handler handler = new Handler();
	/**
	 * Item whose info is being fetched; it must be set before
	 * showDialog(GETTING_TRACK_INFO_DIALOG) because onPrepareDialog reads it, and it is saved as a
	 * parcelable so a fetch restarts after recreation.
	 */
	private AudioItem pendingTrackInfoItem;
	private TrackInfoTask trackInfoTask;
	/**
	 * Clears the fetch state at once, then posts the switch: the progress dialog is removed, the
	 * fields are filled, the scroll offset resets to the top and the info dialog is shown.
	 */
	private void prepareTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	/**
	 * With stream info present, the title gets the current song appended after a blank line and
	 * the server status lists online state, listener counts, peak, maximum and bitrate, one per
	 * line. Without info, or with TrackInfo2.empty(), only the item title is used and the status
	 * text is empty, which hides that section. Artist, album and year are always cleared, so their
	 * sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String serverStatus;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			final String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String onlineStatus;
			if (trackInfo.online != 0) {
				onlineStatus = getString(R.string.metadata_status_online);
			} else {
				onlineStatus = getString(R.string.metadata_status_offline);
			}
			serverStatus = onlineStatus + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			serverStatus = "";
		}
		trackInfoShoutcast = serverStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * True unless the url is null or equals lastBadHtml, the last live-stream url whose info fetch
	 * returned nothing; onPrepareDialog uses it to skip a fetch for a stream that just failed.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it; the field is read into a local once because CacheSyncTask
	 * calls this from its worker thread.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Hands newPlaylist to the audio service while keeping the service's position. If the
	 * service's list neither matches the playlist field nor is the same list as newPlaylist, it
	 * returns untouched. Otherwise the old index is kept when the same item sits there, else the
	 * item is searched by identity and then by uri. Example: the service is at index 5 and a new
	 * episode was added at the top; the item at 5 differs, indexOf finds it at 6, and 6 becomes
	 * current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches((Object) playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							oldIndex = newPlaylist.indexOf(audioItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					// isValidIndex rejects -1 and out-of-range results, leaving newPlaylist's own
					// current index in place.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, so an idle service adopts the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	/**
	 * For TRACK_INFO_DIALOG it copies the five info fields into the inflated view, showing each
	 * section's heading, divider and text only when its field is non-empty and setting all three
	 * GONE otherwise. For GETTING_TRACK_INFO_DIALOG it starts the fetch for pendingTrackInfoItem:
	 * StreamInfoTask for live streams, AssetInfoTask for bundled assets and RemoteInfoTask for
	 * everything else, each ending in prepareTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// trackInfoView exists only after onCreateDialog inflated it, and showingTrackInfo is
		// cleared when the dialog is closed with OK or cancelled.
		if (TRACK_INFO_DIALOG == id) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					textView.setText(trackInfoTitle != null && 0 < trackInfoTitle.length() ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && 0 < trackInfoArtist.length()) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null) {
						detailTextView.setText(trackInfoArtist);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && 0 < trackInfoAlbum.length()) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null) {
						detailTextView.setText(trackInfoAlbum);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && 0 < trackInfoYear.length()) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null) {
						detailTextView.setText(trackInfoYear);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && 0 < trackInfoShoutcast.length()) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null) {
						detailTextView.setText(trackInfoShoutcast);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && 0 < trackInfoDescription.length()) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null) {
						detailTextView.setText(trackInfoDescription);
						detailTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view lays out the new
							// description, restoring the offset captured in onSaveInstanceState or
							// reset to 0 by prepareTrackInfo.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (GETTING_TRACK_INFO_DIALOG == id) {
			// Set by a context menu choice or restored from saved state in onCreate, so a fetch
			// interrupted by recreation starts again here.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				final AudioItem forDownload = item;
				if (item.type.isLiveStream()) {
					// A live stream whose url failed last time goes straight to an info dialog
					// with no stream details, without a new request.
					if (isNewErrorHtml(forDownload.uri)) {
						pendingTrackInfoItem = forDownload;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								if (trackInfo != null) {
									prepareTrackInfo(forDownload, trackInfo);
									return;
								}
								// A null result records this url as failed, so reopening info on
								// the same stream skips the fetch until a different stream fails.
								lastBadHtml = forDownload.uri;
								prepareTrackInfo(forDownload, TrackInfo2.empty());
							}

						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(forDownload.uri);
					} else {
						prepareTrackInfo(forDownload, TrackInfo2.empty());
						return;
					}
				} else {
					pendingTrackInfoItem = forDownload;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							if (trackInfo != null) {
								prepareTrackInfo(forDownload, trackInfo);
								return;
							}
							prepareTrackInfo(forDownload, TrackInfo2.empty());
						}

					};
					if (forDownload.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = forDownload.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when it has one;
							// folder "episodes" and uri "a.mp3" open "episodes/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetInfoTask.execute(fd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										prepareTrackInfo(item, TrackInfo2.empty());
									}

								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(forDownload.uri);
					}
				}
			} else if (handler != null) {
				// With no pending item there is nothing to fetch, and the progress dialog is
				// removed on a posted turn rather than inside its own prepare call.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}
	/**
	 * Restores dialog and refresh state, then picks the playlist source. If the manager is idle
	 * and the track arrays describe an expandable playlist, the saved file is loaded and the list
	 * fills when the broadcast arrives; otherwise a manual playlist is built from the resource
	 * arrays right away. If the manager is already busy, only the refresh flags and spinner are
	 * set, and the result arrives by broadcast once onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24912_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling "LastBad7Html" must stay identical to the one used in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = pendingTrackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackStatusText = savedInstanceState.getString("StatusText");
			if (trackStatusText != null) {
				setStatusText(trackStatusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; the index is used by refreshTrackList or by the
			// audio service connection, whichever first sees both a playlist and a bound service.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Podcast24912_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24912_track_types, R.array.Podcast24912_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = showingTrackInfo || restoreTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24912/podcast_playlist_407387_214224_24912";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24912_track_files, R.array.Podcast24912_track_titles, R.array.Podcast24912_track_descriptions, R.array.Podcast24912_track_types);
				// MANUAL source, repeat OFF and the current shuffle mode are the same settings
				// expandPlaylist uses, so both paths produce alike playlists.
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.path = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912_Episode";
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start while the manager is working, expandability is worked out again;
			// after recreation the values restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24912_track_types, R.array.Podcast24912_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24912_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	/**
	 * Managed dialogs are created once per id and reused on later shows, passing through
	 * onPrepareDialog each time until removeDialog discards them. Cancelling the progress dialog
	 * aborts the running fetch; closing the info dialog with OK or cancel clears showingTrackInfo
	 * so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleans up only while a task is running; once prepareTrackInfo has
						// cleared trackInfoTask, its posted switch to the info dialog goes ahead.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}
	private View trackInfoView;
	private boolean showingTrackInfo;
	/**
	 * Cancels any info fetch so its callback does not post dialogs to a destroyed activity, and
	 * drops the audio service reference; unbinding itself happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * One toast is reused for repeat-mode messages, so quick taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item appears. needRefreshAction decides whether the refresh item is kept
	 * at all, and playlistExpandable whether the playlist comes through the manager.
	 */
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Removes the share and refresh items when they are disabled and keeps the refresh item in
	 * refreshMenuItem for the spinner methods.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed is shown now.
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	/**
	 * goto_current_track is visible only while the service plays this playlist and it has a
	 * current index; supportInvalidateOptionsMenu calls in the receiver and service connection
	 * re-run this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist currentPlaylist = this.playlist;
			boolean visible = false;
			if (currentPlaylist != null && audioService != null) {
				boolean playlistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				if (playlistPlaying && index != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Handled items return true; the shuffle entries take no action and leave retval false, so
	 * they go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				retval = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes through the service's own stop action intent, built from the bound
					// instance's action and class.
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				retval = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			case R.id.shuffle_mode_off: {
			}
			break;
			case R.id.shuffle_mode_on: {
			}
			break;
			case R.id.share:
				String shareSubject = "";
				// While the service is active, the text is its now-playing title (unless it equals
				// the no_track string) followed by the playing item's uri; otherwise describeTrack
				// of the playlist's current item is used, and with neither the app name fills the
				// listening_to string.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && 0 < title.length()) {
						if (!title.equals(getString(R.string.no_track))) {
							shareSubject = getString(R.string.listening_to, title);
						}
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (0 < shareSubject.length()) {
							shareSubject += " ";
						}
						shareSubject += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistCurrentItem = playlist.getCurrentItem();
					shareSubject = describeTrack(playlistCurrentItem);
				}
				String title;
				if (shareSubject.length() == 0) {
					title = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
				} else {
					title = shareSubject;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				retval = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playlistPlaying && index != -1) {
						Intent episodeIntent = new Intent(this, Podcast24912_Episode.class);
						// CLEAR_TOP brings back an existing episode screen in the task instead of
						// stacking another; the playlist passes through the manager's static slot
						// and only the index travels as an extra.
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", index);
						Podcast24912_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
						retval = true;
						break;
					}
				}
				// Reached when nothing of this playlist is playing or it has no current index.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets restoreListPosition in refreshTrackList
				// return to it once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24912");
				retval = true;
				break;
			default:
				break;
		}
		return retval || super.onOptionsItemSelected(item);
	}
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE
	 * with a synchronous commit; a non-empty status is shown through the shared toast, while null
	 * or empty shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && 0 < status.length()) {
			if (status != null && 0 < status.length()) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(status);
					statusToast.show();
				}
			}
		}
	}
	/**
	 * Shuffle mode applied to newly built and loaded playlists; it yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Maps the sound type codes used by setTrackAsSound (1 ringtone, 2 notification, 4 alarm) to
	 * their labels; any other value throws IllegalArgumentException.
	 */
	private String soundTypeLabel(int type) {
		int strId;
		switch (type) {
			case 4:
				strId = R.string.alarm_sound;
				break;
			case 2:
				strId = R.string.notification_sound;
				break;
			case 1:
				strId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(strId);
	}
	/**
	 * Remembers the group and track, asks the user, and on OK opens the system write-settings
	 * screen for this package, whose return reaches onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS. Declining or dismissing resets the pending pair to -1, which
	 * ends the chain.
	 */
	private void requestWriteSettingsPermission(int group, int index) {
		pendingRequestGroup = group;
		pendingRequestTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestGroup = -1;
						pendingRequestTrack = -1;
					}
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestGroup = -1;
				pendingRequestTrack = -1;
			}

		});
	}
	/**
	 * MEDIA_MOUNTED means external storage is present with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * Before Android 6.0 there is no runtime check for this permission, so true is returned.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	/**
	 * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as no
	 * radio, which setTrackAsSound uses to refuse ringtones.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * True whenever the bound service's playlist is the same list as this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Set when a permission step starts, read when the settings screen or permission dialog
	 * returns, and reset to -1 when the chain finishes or is declined.
	 */
	private int pendingRequestGroup = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Initialised false; onContextItemSelected acts on the set-as groups only when the matching
	 * flag is true.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	/**
	 * resultCode is not consulted; the write-settings permission is checked directly, and when
	 * granted the chain moves on to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestGroup != -1 && pendingRequestTrack != -1) {
					requestStoragePermission(pendingRequestGroup, pendingRequestTrack);
				}
			} else {
				pendingRequestGroup = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * The item id carries the track index and the group id the action, as set up in
	 * onCreateItemContextMenu. Track info is handled before the switch; groups the switch does not
	 * know go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 carries no track index, so the item goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == GROUP_ID_TRACK_INFO) {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(itemId);
				if (infoItem != null) {
					pendingTrackInfoItem = infoItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			case GROUP_ID_SET_AS_RINGTONE:
				// Each set-as action runs write-settings permission, then storage permission, then
				// setTrackAsSound, skipping steps already granted.
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(GROUP_ID_SET_AS_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_ID_SET_AS_RINGTONE, itemId);
					}
				}
				break;
			case GROUP_ID_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(GROUP_ID_SET_AS_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_ID_SET_AS_NOTIFICATION, itemId);
					}
				}
				break;
			case GROUP_ID_SET_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestStoragePermission(GROUP_ID_SET_AS_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_ID_SET_AS_ALARM, itemId);
					}
				}
				break;
			case GROUP_ID_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							String shareSubject = describeTrack(shareItem);
							if (shareSubject.length() == 0) {
								String title = AppUtils.getAppName(this, currentIndex);
								shareSubject = getString(R.string.listening_to, title);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case GROUP_ID_STREAM:
			case GROUP_ID_PLAY:
				playTrackAt(itemId);
				Analytics.logEvent("Podcast", "Play", "Podcast24912");
				break;
			case GROUP_ID_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the current track of this playlist in the
					// service; for any other row they do nothing. Both also turn auto-play on.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_ID_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the playing track the service seeks to 0 and the stored progress is reset; for
			// other tracks only the stored progress is reset, so playTrackAt later sends SEEK_TO
			// 0.
			case GROUP_ID_RESUME_PLAY:
				if (audioService != null && playlist != null) {
					boolean processed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						processed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						processed = true;
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Builds a PendingIntent that plays this index with a fresh request code and hands it
			// to the cache service as the auto-play intent, through the bound instance or, when
			// unbound, by starting the service with extras. Local items and live streams are
			// skipped.
			case GROUP_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						if (downloadItem.isRemote()) {
							if (!downloadItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, itemId, downloadItem.title, requestCode);
								if (autoPlayIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownloadWithAutoplay(downloadItem.uri, false, true, autoPlayIntent);
									} else {
										Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}
									Analytics.logEvent("Podcast", "Play", "Podcast24912");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Same routing as download-and-play but with auto-play off and no PendingIntent.
			case GROUP_ID_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						if (downloadItem.isRemote()) {
							if (!downloadItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.startDownload(downloadItem.uri, false);
								}
							}
						}
					}
				}
				break;
			case GROUP_ID_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(itemId);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
				}
				break;
			// Deletes through the bound cache service or, when unbound, by starting it with a
			// DELETE intent; a DELETED broadcast for a uri in this playlist produces the toast in
			// AudioCacheServiceReceiver.
			case GROUP_ID_DELETE:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(itemId);
					if (deleteItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(deleteItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * The list shown on screen; on service connect it may be replaced by the service's own object
	 * for the same list, so changes made here and in the service then affect one object.
	 */
	private Playlist playlist;
	/**
	 * Passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int currentIndex = -1;
	/**
	 * Updated by applyThemeColors whenever its index argument is not -1.
	 */
	private int selectedIndex;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean currentTimeHidden = false;
	/**
	 * Creates the adapter on the first call or gives the existing one the new playlist and cache,
	 * then restores the saved scroll position. With a bound service it then plays autoPlayIndex,
	 * or track 0 when autoPlayFirst is set, but only when the service is stopped, or paused on
	 * another playlist, so current playback is never interrupted.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24912));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (audioCacheService != null) {
					adapter.setCache(this.audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrackAt(autoPlayIndex);
				}
				// Cleared even when nothing was played, so later refreshes do not start the
				// requested track again.
				autoPlayIndex = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	/**
	 * Sets the playlist index, looks the item up through the adapter so a missing adapter or item
	 * does nothing, hands the playlist to the service and sends PLAY with the index and the stored
	 * resume position. Binding happens here only when the service is not yet bound, so its
	 * reference arrives through audioServiceConnection.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(audioItem.uri);
				// Negative progress values are not sent, so SEEK_TO reaches the service only for 0
				// or more.
				if (progress >= 0) {
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				// serviceStarting keeps onStart from binding a second time before the connection
				// callback arrives.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Reads the per-activity listIndex preference written by saveListPosition, scrolling to the
	 * top when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's playback state name and current index, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Each context menu action has its own group id. The set-as ids 1, 2 and 3 are also passed as
	 * permission request codes, so onRequestPermissionsResult switches on them.
	 */
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_DELETE = 19;
	private static final int GROUP_ID_RESUME_PLAY = 18;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_DOWNLOAD = 11;
	private static final int GROUP_ID_SET_AS_ALARM = 3;
	private static final int GROUP_ID_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_ID_SET_AS_RINGTONE = 1;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
	/**
	 * Gates the share entry in the context menu and the context share action.
	 */
	private boolean shareEnabled = true;
	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Like serviceStarting and serviceBound, these keep onStart from binding the cache service
	 * twice while a bind is pending.
	 */
	private boolean audioCacheStarting;
	private boolean audioCacheBound;
	/**
	 * Expands the refresh item's action view at once when the item exists; otherwise it records
	 * the request in refreshProgressActive. Example: onCreate runs before the menu is built, so an
	 * expansion already running sets the flag and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshProgressActive = pending;
	}
	/**
	 * If WRITE_EXTERNAL_STORAGE is already granted, the track is set at once (group 1 to type 1, 2
	 * to 2, 3 to 4) and the pending pair cleared. Otherwise the permission is requested, after a
	 * rationale dialog when the platform asks for one, with the group id as request code so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStoragePermission(int group, int index) {
		pendingRequestGroup = group;
		pendingRequestTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast24912.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestGroup);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestGroup = -1;
								pendingRequestTrack = -1;
							}
							break;
							default: {
								pendingRequestGroup = -1;
								pendingRequestTrack = -1;
							}
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestGroup = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast24912.this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, pendingRequestGroup);
			}
		} else {
			switch (group) {
				case GROUP_ID_SET_AS_RINGTONE: {
					setTrackAsSound(index, 1);
				}
				break;
				case GROUP_ID_SET_AS_NOTIFICATION: {
					setTrackAsSound(index, 2);
				}
				break;
				case GROUP_ID_SET_AS_ALARM: {
					setTrackAsSound(index, 4);
				}
				break;
				default:
					break;
			}
			pendingRequestGroup = -1;
			pendingRequestTrack = -1;
		}
	}
	/**
	 * Needs mounted external storage, a playlist and a valid index; live streams are refused for
	 * every type and ringtones on devices without a phone radio. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type code.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Dispatches on the group id used as request code and checks only the first grant result; the
	 * pending pair is reset in every case, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GROUP_ID_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, 1);
				}
				break;
			case GROUP_ID_SET_AS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, 2);
				}
				break;
			case GROUP_ID_SET_AS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestGroup = -1;
		pendingRequestTrack = -1;
	}
	private String trackStatusText;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Puts a playlist built from a fresh expander with onCreate's settings into the manager's
	 * slot, then sends EXPAND with the four resource array ids, the file name and a request to
	 * save after expanding. The spinner starts here and stops when PLAYLIST_EXPANDED or ERROR with
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24912_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24912/podcast_playlist_407387_214224_24912";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.path = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912_Episode";
		Podcast24912_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24912_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24912_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24912_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24912_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Value passed to setAutoPlay when the audio service connects.
	 */
	private static boolean isAutoPlayEnabled() {
		return true;
	}
	/**
	 * Forced onto every loaded or expanded playlist by PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	private int lastRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	private boolean shareMenuVisible = true;
	int autoPlayIndex = -1;
	/**
	 * When the screen returns from stopped and the playlist comes through the manager, its saved
	 * status decides: EXPANDED expands again, SAVED reloads the file if under a day old, and any
	 * other status keeps the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24912_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Saves the scroll position each time the screen leaves the foreground, for refreshTrackList
	 * to restore.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	/**
	 * Called only when the activity is recreated for a configuration change, after onPause has
	 * cleared the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Keys written here are the ones onCreate reads back. The dialog's scroll offset is captured
	 * only while the info dialog is showing; otherwise the last stored offset is saved with the
	 * rest.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackStatusText);
	}
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reads the play mode, binds the audio service unless it is bound or binding, and starts and
	 * binds the cache service, or reselects its cache files when already bound. Then it registers
	 * four local receivers, each guarded by a null check so a repeated onStart without onStop does
	 * not register twice; onStop unregisters and clears them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!audioCacheBound && !audioCacheStarting) {
			audioCacheStarting = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// since a started service stays up until it is stopped.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(AUDIO_CACHE2_FILENAME);
		}
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24912.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Takes the service instance from the binder's serviceRef. If the service holds a non-empty
	 * playlist that is this list, this screen adopts the service's object so both share one
	 * instance; if it holds none or an empty one, it receives this playlist. A service on another
	 * non-empty playlist is left alone. Then cache sync and any pending auto-play run, and the
	 * menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(isAutoPlayEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				startCacheSync();
				if (0 <= autoPlayIndex) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it selects the cache files, turns auto-play on when the service plays this
	 * playlist, gives the cache to the adapter and starts a sync. On disconnect it clears the
	 * bound flag and the snapshot and detaches the cache from the adapter.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(AUDIO_CACHE2_FILENAME);
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			listAdapterItems = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	// Toggles the elapsed-time label on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// currentTimeHidden records the last state so each run flips visibility; INVISIBLE
				// keeps the label's space so the layout does not shift.
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});
	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00 in the label.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself only while the service is playing; after a pause or stop
					// the chain ends and must be posted again to resume updates.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast24912.this.progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot listAdapterItems;
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync,
	 * unbinds the audio service, detaches the cache from the adapter, requests a cache save, then
	 * unbinds the cache service, unregisters all receivers, drops view references and stops the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast24912_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Called while audioCacheService still holds the bound instance; the reference is cleared
		// only after unbinding below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Ids for the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * volatile so a write made from a callback on another thread is seen by later reads on the
	 * main thread; persisted through onSaveInstanceState.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar progressBar;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Negative positions are ignored. The playlist goes through the manager's static slot and the
	 * episode screen opens through AdLoader.showInterstitial with an IntentLauncher wrapping the
	 * intent.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast24912_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24912_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}
	/**
	 * Only records the selected index; the position argument is not used.
	 */
	@Override
	protected final void applyThemeColors(int index, int position) {
		if (index != -1) {
			this.selectedIndex = index;
		}
	}
	/**
	 * A playable-here item (null, not remote, a local file, or already downloaded) gets Play,
	 * Pause, Stop, Rewind and Delete entries according to playback state. A remote item not on the
	 * device gets download, cancel, stream, pause, stop and rewind entries according to its cache
	 * status. Without a bound cache service only Share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null) {
					if (audioItem == null || !audioItem.isRemote() || audioItem.isLocalFile() || audioCacheService.hasLocalFile(audioItem.uri)) {
						boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						AudioService.PlaybackState playbackState = playlist.playbackState;
						// Example: the current track Playing gets Pause and Stop plus Rewind when
						// the position is above 0, with no Play; Paused gets Play, Stop and
						// perhaps Rewind. Any other row gets Play, plus Rewind when stored
						// progress is above 0.
						if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
							menu.add(GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack) {
							if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
								menu.add(GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
							}
							if (playbackState != AudioService.PlaybackState.Stopped) {
								menu.add(GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && 0 < audioService.getPosition()) {
								menu.add(GROUP_ID_RESUME_PLAY, index, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							if (0 < audioCacheService.getProgress(audioItem.uri)) {
								menu.add(GROUP_ID_RESUME_PLAY, index, 0, R.string.audio_context_menu_rewind);
							}
						}
						if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
							menu.add(GROUP_ID_DELETE, index, 0, R.string.audio_context_menu_delete);
						}
					} else {
						if (downloadEnabled) {
							boolean isCached = false;
							if (audioCacheService != null) {
								CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
								// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hide both download
								// entries; STREAMING hides only download-and-play.
								if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
									isCached = true;
								}
							}
							boolean downloadOnly = isCached;
							if (!downloadOnly) {
								if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(GROUP_ID_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
							}
						}
						boolean isDownloading = false;
						if (audioCacheService != null) {
							if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
								isDownloading = true;
							}
						}
						if (isDownloading) {
							menu.add(GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
						}
						boolean canStream = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
							// Stream is offered unless the item is streaming, downloading,
							// downloaded or playing.
							if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
								canStream = true;
							}
						}
						if (canStream) {
							menu.add(GROUP_ID_STREAM, index, 0, R.string.audio_context_menu_stream);
						}
						// For remote items pause and stop follow the service's live state rather
						// than the playlist's stored playbackState.
						boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack && audioService.isPlaying()) {
							menu.add(GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && 0 < audioService.getPosition()) {
								menu.add(GROUP_ID_RESUME_PLAY, index, 0, R.string.audio_context_menu_rewind);
							}
						} else if (0 < audioCacheService.getProgress(audioItem.uri)) {
							menu.add(GROUP_ID_RESUME_PLAY, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				if (shareEnabled) {
					menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	@Override
	protected final boolean isHomeActivity() {
		return false;
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "Podcast";
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast24912_activity_title);
	}
	/**
	 * Delegates to the shared static gate with the argument "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return permissionHelper.isAllowed(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
	 * Previous and next go to the service when it plays this playlist; otherwise only this
	 * playlist's index moves and the list redraws. The repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS with a toast each time; the shuffle button does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				Analytics.logEvent("Podcast", "Play", "Podcast24912");
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (v.getId() == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
		} else if (v.getId() == R.id.indicator_repeat) {
			// With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One file name for save, load, expand and the load intent embedded in play intents, so every
	 * path reads and writes the same playlist file.
	 */
	private static String FILENAME = "Podcast24912_playlist.json";

}
