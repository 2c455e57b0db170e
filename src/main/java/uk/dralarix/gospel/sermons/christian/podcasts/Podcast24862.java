/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * delete, share, inspect or set an episode as a ringtone, notification or alarm sound. onStart
 * binds AudioService and AudioCacheService and registers local broadcast receivers for player,
 * cache, playlist-manager and ringtone events; onStop saves state and undoes all of it. The shared
 * `playlist` field is built from resource arrays in onCreate, or, for an expandable playlist,
 * arrives from the playlist-manager service after LOAD or EXPAND intents, whose broadcasts swap
 * the field and refresh the list. CacheSyncTask reconciles each track's cache status with files on
 * disk and with the player, and repaints when anything changed. Permission and settings
 * round-trips keep the pending action in permissionRequestCode and permissionItemId until the
 * matching result callback.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click listener for the transport buttons, list rows and row context menus, and
 * as the adapter's callback target; refreshList passes `this` three times to the PlaylistAdapter
 * constructor, so the adapter reaches these interfaces through the activity.
 */
public class Podcast24862
	extends AndromoActivity
	implements View.OnClickListener,
	           EpisodeListeners.ItemClickListener,
	           EpisodeListeners.ContextMenuListener,
	           PlaylistAdapter.AdapterClickListener,
	           PlaylistAdapter.AdapterCacheListener
{
	/*
	===============================================================================================

	CONSTANTS

	===============================================================================================
	*/

	private static boolean downloadEnabled = true;


	/*
	===============================================================================================

	INNER CLASSES

	===============================================================================================
	*/

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's local broadcasts, registered in onStart with the filter of
		 * five actions and unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every event is dropped unless the service holds this screen's playlist, so playback
			// of some other playlist never repaints these rows, moves this seek bar or overwrites
			// this status line.
			if ( !isCurrentPlaylistPlaying() )
			{
				return;
			}
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) )
			{
				final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				// A state change can alter the icon of any row, not only the current one, so the
				// whole adapter is refreshed rather than a single position.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Position updates are ignored while seekBar is null; onStop sets it to null, so a
				// broadcast arriving after that point has nowhere to go.
				if ( seekBar != null )
				{
					final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// The current-time label is looked up lazily and cached in the field the first
					// time a position arrives; a layout without R.id.time_current leaves it null
					// and only the seek bar moves.
					if ( currentTimeView == null )
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if ( currentTimeView != null )
					{
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) )
			{
				// The error text replaces the status line through setStatusTextInternal, which
				// also stores it in statusText so onSaveInstanceState carries it across
				// recreation; a broadcast without the extra changes nothing.
				final String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if ( errorText != null )
				{
					setStatusTextInternal(errorText);
				}
			}
		}
	}

	/**
	 * Background pass over every track of the playlist that brings each cache entry in line with
	 * the file on disk and, when the audio service is bound, with what is playing. doInBackground
	 * returns Boolean true if any entry was changed, and onPostExecute then repaints the list. It
	 * is started from both service connections and from the cache LOADED broadcast, and onStop
	 * cancels the one held in refreshTask.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The outer field is read once into a local; onStop sets that field to null, and the
			// local keeps the whole pass working on one service reference.
			AudioCacheService audioCacheService = Podcast24862.this.audioCacheService;
			boolean changes = false;
			if ( playlist != null
			  && audioCacheService != null )
			{
				// Storage and download permission are sampled once before the loop, so a change in
				// either during a long pass is only seen by the next run.
				final boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				final boolean startDownloads = StorageUtils.isDownloadAllowed();
				if ( audioService != null )
				{
					// When another playlist is in the service, currentTrack is AudioItem.empty(),
					// which no track of this playlist is expected to match, so none is treated as
					// the playing one.
					final boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentTrack = currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					//
					// In case the file is deleted, paused, or playing we need to check and
					// see if it still in the cache.
					//
					final int trackCount = playlist.size();
					// cancel(true) from onStop ends the loop at the next iteration; entries
					// already changed stay changed, and onPostExecute will not repaint.
					for ( int t=0; t<trackCount && !this.isCancelled(); t++ )
					{
						final AudioItem track = playlist.getItem(t);
						if ( track != null )
						{
							boolean currentPlaying = false;
							final String fromUri = track.uri;
							if ( track.isSameAs(currentTrack) )
							{
								currentPlaying = true;
							}
							// Only tracks with a cache entry go through the file checks; the
							// playing-status update further down still runs for the current track
							// even when it has no entry.
							if ( audioCacheService.isCached(fromUri) )
							{
								final CacheItem item = audioCacheService.getItem(fromUri);
								if ( item.available )
								{
									//
									// The cache is marked as having the file, but does the file exist?
									//
									boolean fileExists = false;
									// With storage unmounted, or an entry without a file name,
									// fileExists stays false and the entry is marked unavailable.
									// Example: storage removed while three episodes were
									// downloaded turns all three unavailable and sets changes to
									// true.
									if ( storageMounted )
									{
										if ( audioCacheService != null )
										{
											if ( item.fileName != null && item.fileName.length() > 0 )
											{
												final String filePath = audioCacheService.getFilePath(item.fileName);
												final File itemFile = new File(filePath);
												fileExists = itemFile.exists();
											}
										}
									}
									if ( !fileExists )
									{
										audioCacheService.setAvailable(fromUri, false);
										changes = true;
									}
								}
								else if ( item.status == CacheItem.CacheStatus.DOWNLOADED )
								{
									//
									// The cache thinks there is a file, but you have to check.
									//
									boolean fileExists = false;
									// A DOWNLOADED entry not flagged available is checked again: a
									// file on disk restores availability, a missing file resets
									// its status to NONE, and either way changes is set so the
									// list repaints.
									if ( storageMounted )
									{
										if ( audioCacheService != null )
										{
											if ( item.fileName != null && item.fileName.length() > 0 )
											{
												final String filePath = audioCacheService.getFilePath(item.fileName);
												final File itemFile = new File(filePath);
												fileExists = itemFile.exists();
											}
										}
									}
									if ( fileExists )
									{
										audioCacheService.setAvailable(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changes = true;
								}
								final CacheItem.CacheStatus status = item.status;
								// A QUEUED entry starts downloading here once downloads are
								// allowed, but only for a remote track that is not a live stream;
								// the false argument matches the one the Download context action
								// passes.
								if ( startDownloads && status == CacheItem.CacheStatus.QUEUED )
								{
									if ( track.isRemote() )
									{
										if ( !track.type.isLiveStream() )
										{
											audioCacheService.startDownload(track.uri, false);
										}
									}
								}
								else if ( status == CacheItem.CacheStatus.PLAYING
								       || status == CacheItem.CacheStatus.STREAMING )
								{
									//
									// Only the currently playing track may stay marked as playing.
									//
									if ( !currentPlaylistPlaying || !currentPlaying )
									{
										// Any other track still marked PLAYING or STREAMING, or
										// every such track when this playlist is not the one in
										// the service, is set to STOPPED.
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										changes = true;
									}
								}
							}
							// The current track's status is then taken from the live player:
							// STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
							// player leaves the status as it was and does not set changes.
							if ( currentPlaylistPlaying && currentPlaying )
							{
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									changes = true;
								}
								else if ( audioService.isPaused() )
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// In case the file is deleted we need to check and see if it still
					// in the cache.
					//
					final int trackCount = playlist.size();
					// Without a bound audio service, only the file checks run; queued downloads
					// are not started and no playing status is touched.
					for ( int t=0; t<trackCount && !this.isCancelled(); t++ )
					{
						final AudioItem track = playlist.getItem(t);
						if ( track != null )
						{
							final String fromUri = track.uri;
							if ( audioCacheService.isCached(fromUri) )
							{
								final CacheItem item = audioCacheService.getItem(fromUri);
								if ( item.available )
								{
									//
									// The cache is marked as having the file, but does the file exist?
									//
									boolean fileExists = false;
									if ( storageMounted )
									{
										if ( audioCacheService != null )
										{
											if ( item.fileName != null && item.fileName.length() > 0 )
											{
												final String filePath = audioCacheService.getFilePath(item.fileName);
												final File itemFile = new File(filePath);
												fileExists = itemFile.exists();
											}
										}
									}
									if ( !fileExists )
									{
										audioCacheService.setAvailable(fromUri, false);
										changes = true;
									}
								}
								else
								{
									if ( item.status == CacheItem.CacheStatus.DOWNLOADED )
									{
										//
										// The cache thinks there is a file, but you have to check.
										//
										boolean fileExists = false;
										if ( storageMounted )
										{
											if ( audioCacheService != null )
											{
												if ( item.fileName != null && item.fileName.length() > 0 )
												{
													final String filePath = audioCacheService.getFilePath(item.fileName);
													final File itemFile = new File(filePath);
													fileExists = itemFile.exists();
												}
											}
										}
										if ( fileExists )
										{
											audioCacheService.setAvailable(fromUri, true);
										}
										else
										{
											audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
										}
										changes = true;
									}
								}
							}
						}
					}
				}
			}
			// The boolean is boxed as the task's Object result and unboxed again in onPostExecute.
			return changes;
		}

		@Override
		protected final void onPostExecute(Object confirm)
		{
			// Runs on the UI thread; a run that changed nothing skips the repaint, which keeps the
			// list from flickering after every service connection.
			if ( !isCancelled() && ((Boolean) confirm).booleanValue() )
			{
				if ( recyclerView != null )
				{
					//
					// Repaint the list so the cache status of each item is shown.
					//
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		public CacheSyncTask()
		{
			super();
		}
	}

	/**
	 * Handles broadcasts from the cache service: status changes repaint the list, deletions of
	 * this playlist's files raise a toast, a finished cache load triggers a fresh sync, and error
	 * text is shown as a toast.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Any status change may concern any row, so the whole list is repainted.
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) )
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( playlist != null )
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( playlist != null )
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) )
			{
				final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( playlist != null )
					{
						// indexOfUri yields -1 for a URI outside this playlist, so the deletion
						// toast only appears for this screen's own episodes.
						final int index = playlist.indexOfUri(fromUri);
						if ( index != -1 )
						{
							Toast.makeText(Podcast24862.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) )
			{
				final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Reacts only to the two cache files this screen uses, the shared audio_cache.dat
				// selected and this podcast's own file merged in the cache connection; a new
				// CacheSyncTask then checks the freshly loaded entries and the list is repainted
				// at once.
				if ( fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24862_cache.dat")) )
				{
					refreshTask = new CacheSyncTask();
					if ( refreshTask != null )
					{
						refreshTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) )
			{
				// An empty or missing message shows no toast.
				final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if ( errorMessage != null && errorMessage.length() > 0 )
				{
					Toast.makeText(Podcast24862.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results for the LOAD and EXPAND requests sent by
	 * loadPlaylist and expandPlaylist; the playlist itself is read from the manager's static
	 * current-playlist slot, not from the intent.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// The new playlist is handed to the service only when the service has none or
				// already holds this playlist, so a service busy with another playlist is left
				// alone.
				boolean autoPlay = false;
				if ( audioService != null )
				{
					if ( audioService.getPlaylist() == null )
					{
						autoPlay = true;
					}
					else if ( audioService.getPlaylist().isSamePlaylist(playlist) )
					{
						autoPlay = true;
					}
				}
				// The playlist from the manager gets this screen's repeat mode, always OFF from
				// getRepeatMode, and its shuffle mode before it is used anywhere.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast24862_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field is replaced before syncServicePlaylist runs, because that method
					// compares the service's playlist against the field as well as against its
					// argument.
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is written back at once; the expanded branch below skips
					// this because the EXPAND intent already asks the manager to save after
					// expanding.
					savePlaylist();
					if ( autoPlay )
					{
						// audioService is non-null here, since autoPlay can only become true
						// inside the null check above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No saved playlist could be loaded, so it is expanded from the resource arrays
				// instead, which also starts the refresh progress indicator.
				expandPlaylist();
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean autoPlay = false;
				if ( audioService != null )
				{
					if ( audioService.getPlaylist() == null )
					{
						autoPlay = true;
					}
					else if ( audioService.getPlaylist().isSamePlaylist(playlist) )
					{
						autoPlay = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast24862_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if ( autoPlay )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden after every expansion result, even when the manager produced
				// no playlist.
				hideRefreshProgress();
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				// Do nothing
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				final String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if ( statusText != null )
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define; of the known statuses only ERROR_EXPANDING
					// changes the screen, by stopping the progress indicator.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
		 * unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}


	/*
	===============================================================================================

	MEMBER VARIABLES

	===============================================================================================
	*/

	protected RecyclerView recyclerView;
	/**
	 * Used by saveScrollPosition and restoreScrollPosition, which store the first completely
	 * visible row index in this activity's preferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is meant to be open; it is saved with the instance state,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description in the info dialog, saved on rotation and reapplied in
	 * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3; a value restored in onCreate also makes the
	 * expandable playlist load with a maximum age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI compared by isNewHtml; a live stream whose URI equals it is not downloaded again and
	 * shows empty info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is built at runtime by the playlist manager; it gates the refresh
	 * menu item, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and the audio connection start track 0 if the service is free; both
	 * clear it after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being torn down for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item, null until the options menu has been created and whenever refresh is
	 * removed from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
	 * start the indicator once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Current playlist, replaced by the playlist receiver and by the audio connection, and read
	 * from the CacheSyncTask worker thread as well as the UI thread.
	 */
	private Playlist playlist;
	/**
	 * Reloaded from the podcast preferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * One toast reused for repeat-mode messages, so quick taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private int playbackFlags = -536870913;
	private int playbackFlagsBackup = -536870913;
	/**
	 * Passed to AppUtils.getAppName when a share message falls back to the app's name.
	 */
	int defaultTitleIndex = -1;

	/**
	 * Set from the binder when the audio connection completes and cleared in onDestroy; every
	 * caller checks it for null because the binding completes asynchronously.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * True from bindService until the connection callback, so a second onStart in between does not
	 * bind twice.
	 */
	private boolean audioBinding = false;

	/**
	 * These three gate the ringtone, notification and alarm context actions; while false, choosing
	 * one does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local, in-process broadcasts; created in onCreate so it exists before onStart registers the
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * shareEnabled gates the per-row Share action; shareMenuVisible keeps the share action in the
	 * options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean labelBlinkOn = false;
	/**
	 * Created with the activity on the UI thread; used to defer dialog removal and to move task
	 * results onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The pending ringtone action type (1 to 3) and track index while a permission or settings
	 * round-trip is in progress, or -1 when none is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;

	/**
	 * Set when the cache connection completes and cleared in onStop after unbinding; null means
	 * cache actions go through startService intents instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * The last sync task started; onStop cancels it so no repaint arrives after the screen has
	 * stopped.
	 */
	private CacheSyncTask refreshTask;
	private CacheSnapshot cacheSnapshot;
	private AudioCacheServiceReceiver cacheReceiver;


	/*
	===============================================================================================

	OVERRIDDEN METHODS

	===============================================================================================
	*/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24862_activity_title);

		// The layout set by setContentLayout must contain R.id.recycler; setHasFixedSize tells the
		// view that adapter changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean loadFromFile = false;
		// Restoring after recreation: track-info state, the status line and the refresh flags come
		// back before any playlist work starts.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrack != null )
			{
				loadFromFile = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is written into the title view right away, before any
			// player broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
			{
				setStatusTextInternal(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if ( intent != null )
		{
			// A non-negative AutoPlayTrack extra is the index to play once the service connects or
			// the list is refreshed; -1, the default, means no auto-play.
			final int trackNumber = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackNumber;
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// When the manager is already loading or expanding this playlist, as after a rotation, no
		// second request is sent; the flags are only recomputed and the indicator shown if an
		// expansion is running.
		if ( !Podcast24862_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24862_track_types, R.array.Podcast24862_track_files);
			if ( playlistExpandable )
			{
				//
				// This playlist needs to be expanded at runtime.
				//
				needRefreshAction = true;
				// The normal limit handed to the manager is one day, 86,400,000 ms; when the info
				// dialog is being restored or an info fetch was pending, 0 is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS; // 24 * 60 * 60 * 1000
				if ( showingTrackInfo )
				{
					maxAge = 0L;
				}
				else if ( loadFromFile )
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A fixed playlist is built at once from four parallel resource arrays, using the
				// same path, source, repeat mode and item class as expandPlaylist gives the
				// manager.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24862/podcast_playlist_407387_214224_24862";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast24862_track_files, R.array.Podcast24862_track_titles, R.array.Podcast24862_track_descriptions, R.array.Podcast24862_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862_Episode";
				// The list is shown immediately; refreshList also attempts auto-play if the audio
				// service happens to be bound already.
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24862_track_types, R.array.Podcast24862_track_files);
				needRefreshAction = playlistExpandable;
			}
			if ( Podcast24862_PlaylistManager.isExpanding(this) )
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded here and again in loadAds; both read the same container from the
		// layout.
		final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdContainer);

		// The rotation is only recorded when a default display is available; otherwise the field
		// keeps -1.
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			rotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog; any other
		// id is left to the base class.
		final Dialog dialog;
		switch ( id )
		{
			case 2: // track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// A fresh view for each dialog created, which onPrepareDialog fills from the
				// trackInfo fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag stops onSaveInstanceState from recording the
							// dialog as open, so it is not shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: // show progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch, clears the
						// pending track so a recreation does not restart it, and removes dialog 3
						// so the next showDialog(3) builds a fresh one.
						if ( pendingTask != null )
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing: id 2 copies the trackInfo fields into the view, id 3 starts
		// the fetch whose result opens id 2.
		super.onPrepareDialog(id, dialog);
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView tv;
				View headingView;
				View lineView;

				// The title row is always shown; an empty title falls back to the no-title string.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( tv != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section, artist, album, year, stream status and description, shows
				// its heading, divider and text only when its value is non-empty, and hides all
				// three with GONE otherwise. Example: showTrackInfo sets artist, album and year to
				// "", so those three sections disappear.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( tv != null )
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( tv != null )
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( tv != null )
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( tv != null )
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if ( tv != null )
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, so it runs after layout
						// has measured the new description text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}
					if ( lineView != null )
					{
						lineView.setVisibility(View.GONE);
					}
					if ( tv != null )
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ( id == 3 )
		{
			// A pending track starts one of three fetches, each reporting through a listener that
			// calls showTrackInfo, which closes dialog 3 and opens dialog 2.
			final AudioItem item = pendingTrack;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// A live stream is downloaded unless its URI equals lastBadHtml, in which case
					// empty info is shown straight away.
					if ( isNewHtml(item.uri) )
					{
						this.pendingTrack = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}
						};
						Downloader downloader = new Downloader(listener);
						pendingTask = downloader;
						downloader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingTrack = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}
					};
					// An asset track is read from the app's assets through a file descriptor; any
					// other track that is not a live stream is fetched by URI with RemoteInfoTask.
					if ( item.isAsset() )
					{
						final AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							String fileName = item.uri;
							// The asset path is the playlist folder joined to the item's URI,
							// unless the folder is null or empty. Example: folder "audio" and URI
							// "ep1.mp3" give "audio/ep1.mp3".
							final String audioFolder = playlist != null ? playlist.folder : null;
							String filePath;
							if ( audioFolder != null && !"".equals(audioFolder) )
							{
								filePath = audioFolder + "/" + fileName;
							}
							else
							{
								filePath = fileName;
							}
							task.execute(getAssets().openFd(filePath));
						}
						catch ( IOException e )
						{
							// When the asset cannot be opened, pending state is cleared and dialog
							// 3 is removed through a post, so the removal runs after
							// onPrepareDialog has returned.
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if ( handler != null )
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						final RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending track there is nothing to fetch, so the progress dialog is
				// closed again right after it appears.
				if ( handler != null )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When visible, share is always shown as an action with its icon; otherwise the item is
		// taken out of the inflated menu.
		if ( shareMenuVisible )
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if ( itemShare != null )
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for runtime-built playlists; a progress request made before
		// the menu existed is started now that refreshItem is set.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady )
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// The info fetch is cancelled so its listener cannot touch a destroyed activity; the
		// service binding itself was already released in onStop.
		if ( pendingTask != null )
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				// The jump works only when this playlist is the one in the service and has a
				// current index; otherwise a toast says there is no current track.
				if ( playlist != null && audioService != null )
				{
					boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if ( currentPlaying && currentTrack != -1 )
					{
						final Intent viewIntent = new Intent(Podcast24862.this, Podcast24862_Episode.class);
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						viewIntent.putExtra("TRACK_INDEX", currentTrack);
						// The episode screen reads the playlist from the manager's static slot, so
						// it is set just before the screen starts.
						Podcast24862_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(viewIntent);
						handled = true;
					}
					else
					{
						Toast.makeText(Podcast24862.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
				}
				else
				{
					Toast.makeText(Podcast24862.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are only consumed when a playlist exists; the null message means
				// no toast, unlike the repeat indicator button.
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.shuffle_mode_off:
			{
				break;
			}
			case R.id.shuffle_mode_on:
			{
				break;
			}
			case R.id.preferences:
				handled = true;
				final Intent intent = new Intent(Podcast24862.this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				//
				// When we force a new playlist, we will save where we
				// are scrolled to so it can be restored.
				//
				handled = true;
				// The scroll position is saved before the new expansion replaces the list, so
				// refreshList can restore it afterwards.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24862");
				break;
			case R.id.share:
				String message = "";
				if ( audioService != null && audioService.isActive() )
				{
					String title = audioService.getNowPlayingText();
					// An empty now-playing text or the no-track placeholder counts as no title,
					// leaving just the current item's URI in the message.
					if ( title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)) )
					{
						title = "";
					}
					else
					{
						title = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null )
					{
						if ( title.length() > 0 )
						{
							title += " ";
						}
						title += audioItem.uri;
					}
					message = title;
				}
				else if ( playlist != null )
				{
					// Without an active service, the share text comes from the playlist's current
					// item, when it has one, through buildNowPlayingLabel.
					final int currentIndex = playlist.getCurrentIndex();
					if ( currentIndex != -1 )
					{
						AudioItem audioItem = playlist.getCurrentItem();
						message = buildNowPlayingLabel(audioItem);
					}
				}
				// If nothing above produced text, the message names the app instead, so the share
				// sheet never opens with an empty message.
				if ( message.length() == 0 )
				{
					String appTitle = AppUtils.getAppName(this, defaultTitleIndex);
					message = getString(R.string.listening_to, appTitle);
				}
				handled = true;
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				handled = true;
				if ( audioService != null )
				{
					// Stop is delivered as the service's own stop action through startService
					// rather than as a direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				break;
		}
		// Items not handled here, including the two shuffle choices, fall through to the base
		// class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Jump-to-current is visible under the same rule that onOptionsItemSelected uses: this
		// playlist is in the service and has a current index.
		MenuItem itemCurrent = menu.findItem(R.id.goto_current_track);
		if ( itemCurrent != null )
		{
			boolean visible = false;
			if ( playlist != null && audioService != null )
			{
				boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if ( currentPlaying && currentTrack != -1 )
				{
					visible = true;
				}
			}
			itemCurrent.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu puts the track index into each item's id and the action into its
		// group id, so both are decoded here.
		final int trackIndex = item.getItemId();
		if ( trackIndex != -1 )
		{
			switch ( item.getGroupId() )
			{
				case 4: // Share
					// Sharing builds the same "listening to" label as the options-menu share,
					// falling back to the app name when the label is empty.
					if ( this.shareEnabled )
					{
						Intent sendIntent = null;
						String message;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ( audioItem != null )
							{
								message = buildNowPlayingLabel(audioItem);
								if ( message.length() == 0 )
								{
									String appTitle = AppUtils.getAppName(this, defaultTitleIndex);
									message = getString(R.string.listening_to, appTitle);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if ( sendIntent != null )
						{
							startActivity(sendIntent);
						}
					}
					break;
				case 1: // Set ringtone
					// The ringtone actions first need write-settings access, granted on Android
					// 6.0 and later through a settings screen, then storage permission, then
					// saveAsRingtone; the action number 1 to 3 doubles as the permission request
					// code.
					if ( this.ringtoneAllowed )
					{
						if ( this.canWriteSettings() )
						{
							this.handleStoragePermission(1, trackIndex);
						}
						else
						{
							this.handleWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // Set notification
					if ( this.notificationAllowed )
					{
						if ( this.canWriteSettings() )
						{
							this.handleStoragePermission(2, trackIndex);
						}
						else
						{
							this.handleWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // Set alarm
					if ( this.alarmAllowed )
					{
						if ( this.canWriteSettings() )
						{
							this.handleStoragePermission(3, trackIndex);
						}
						else
						{
							this.handleWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 6: // Track info
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
						{
							// The track is stored before showDialog(3), because onPrepareDialog
							// reads pendingTrack to decide what to fetch.
							this.pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // Download & play
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
						{
							// Download-and-play applies only to remote tracks that are not live
							// streams; other tracks ignore the choice.
							if ( audioItem.isRemote() )
							{
								if ( !audioItem.type.isLiveStream() )
								{
									// A fresh request code keeps this PendingIntent from matching
									// an earlier one, since requestCode and the intent's action
									// and component, not its extras, decide which PendingIntent is
									// reused.
									final int requestCode = RequestCodes.next();
									final PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
									if ( intent != null )
									{
										// When the cache service is bound it is called directly;
										// otherwise the same download request, with the autoplay
										// flag and the play PendingIntent as extras, is delivered
										// through startService.
										if ( audioCacheService != null )
										{
											final String fromUri = audioItem.uri;
											final boolean usePrefixFolder = false;
											audioCacheService.startDownloadWithAutoplay(fromUri, usePrefixFolder, true, intent);
										}
										else
										{
											final Intent waitIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
											waitIntent.setClass(this.getApplicationContext(), AudioCacheService.class);
											final String fromUri = audioItem.uri;
											waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
											waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
											waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
											startService(waitIntent);
										}
										Analytics.logEvent("Podcast", "Play", "Podcast24862");
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs a bound cache service; without one the choice does nothing.
					if ( playlist != null
					  && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
						{
							final String fromUri = audioItem.uri;
							audioCacheService.cancelDownload(fromUri);
						}
					}
					break;
				case 12: // Download
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
						{
							if ( audioItem.isRemote() )
							{
								if ( !audioItem.type.isLiveStream() )
								{
									// Without a bound cache service the download is requested
									// through startService with autoplay off; with one,
									// startDownload is called directly.
									if ( audioCacheService == null )
									{
										final Intent waitIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
										waitIntent.setClass(this.getApplicationContext(), AudioCacheService.class);
										final String fromUri = audioItem.uri;
										waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
										waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
										startService(waitIntent);
									}
									else
									{
										final String fromUri = audioItem.uri;
										audioCacheService.startDownload(fromUri, false);
									}
								}
							}
						}
					}
					break;
				case 14: // Stream
				case 15: // Play
					// Stream and Play share one path; playTrack decides nothing between them, and
					// the service resumes from any saved progress.
					this.playTrack(trackIndex);
					Analytics.logEvent("Podcast", "Play", "Podcast24862");
					break;
				case 16: // Pause
					// Pause and Stop only act on the track the service is currently on in this
					// playlist; a choice on any other row does nothing.
					if ( audioService != null && playlist != null )
					{
						boolean currentPlaying = false;
						if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
						{
							if ( playlist.isCurrentIndex(trackIndex) )
							{
								currentPlaying = true;
							}
						}
						if ( currentPlaying )
						{
							// Marking the service active with this screen's player type before
							// sending the action keeps its broadcasts tied to this screen.
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				case 17: // Stop
					if ( audioService != null && playlist != null )
					{
						boolean currentPlaying = false;
						if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
						{
							if ( playlist.isCurrentIndex(trackIndex) )
							{
								currentPlaying = true;
							}
						}
						if ( currentPlaying )
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
					break;
				case 18: // Rewind
					if ( audioService != null && playlist != null )
					{
						boolean currentPlaying = false;
						boolean reset = false;
						if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
						{
							if ( playlist.isCurrentIndex(trackIndex) )
							{
								currentPlaying = true;
							}
						}
						// Rewinding the current track seeks the player to 0 and clears its saved
						// progress; for another track only the saved progress is reset.
						if ( currentPlaying )
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if ( audioCacheService != null )
							{
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							reset = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							reset = true;
						}
						// Rows show saved progress, so the list is repainted only when something
						// was actually reset.
						if ( reset )
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null )
						{
							// Deletion goes straight to the bound cache service, or otherwise
							// through a DELETE intent via startService; the DELETED broadcast
							// later confirms it.
							if ( audioCacheService != null )
							{
								final String fromUri = audioItem.uri;
								audioCacheService.deleteItem(fromUri);
							}
							else
							{
								final Intent waitIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
								waitIntent.setClass(this.getApplicationContext(), AudioCacheService.class);
								final String fromUri = audioItem.uri;
								waitIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", fromUri);
								startService(waitIntent);
							}
						}
					}
					break;
				default:
					// An unknown group goes to the base class; every known group returns true even
					// when its checks let nothing happen.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved each time the screen leaves the foreground, so a later
		// refreshList can restore it.
		saveScrollPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending track is saved so that, after recreation, onCreate loads the playlist with a
		// maximum age of 0.
		if ( this.pendingTrack != null )
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is written and the restore uses 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is going through a configuration change; onPause clears the mark
		// again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		//
		// See if we should expand a dynamic playlist.
		//
		if ( playlistExpandable )
		{
			// Coming back from the background with a runtime-built playlist: an EXPANDED status
			// expands again, a SAVED status reloads the file with a one-day limit, and any other
			// status changes nothing.
			AdLoader.reset();
			PlaylistStatus status = Podcast24862_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				this.expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 * 60 * 60 * 1000
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The play mode preference is re-read on every start, so a change made on the preferences
		// screen applies on return.
		streamMode = PodcastPreferences.getPlayMode(this);

		// audioBinding is set before bindService, so a repeated onStart before the connection
		// callback does not bind a second time.
		if ( !this.audioBound
		  && !this.audioBinding )
		{
			this.audioBinding = true;
			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START");
			intent.setClass(this, AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if ( !this.cacheBound
		  && !this.cacheBinding )
		{
			cacheBinding = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START");
			intent.setClass(this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ( this.cacheBound )
		{
			// If the cache service is still bound, the same cache files are selected and merged as
			// on a first connection.
			if ( audioCacheService != null )
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24862_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so the next onStart registers it again.
		if ( cacheReceiver == null )
		{
			IntentFilter receiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if ( cacheReceiver != null )
			{
				broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
			}
		}

		if ( audioReceiver == null )
		{
			IntentFilter cfilter;
			cfilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			cfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			cfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			cfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			cfilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			cfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver(audioReceiver, cfilter);
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if ( playlistExpandable )
		{
			if ( !Podcast24862_PlaylistManager.isSavingOrExpanding(this) )
			{
				savePlaylist();
			}
		}

		// Cancelling the sync task here keeps its onPostExecute from repainting a stopped screen.
		if ( this.refreshTask != null )
		{
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		// Only the binding is released; the audio service keeps playing, and the next onStart
		// binds again.
		if ( this.audioBound )
		{
			this.unbindService(audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
		}

		// The adapter drops its cache reference before the service is unbound below, so no row
		// reads from an unbound service.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ( adapter != null )
		{
			adapter.setCache((CacheSnapshot) null);
		}
		// The cache is saved before unbinding, while the service reference is still valid.
		AudioCacheService.requestSaveCache(this, this.audioCacheService);
		if ( this.cacheBound )
		{
			this.unbindService(cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.audioCacheService = null;
		}

		if ( this.cacheReceiver != null )
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			this.cacheReceiver = null;
		}

		if ( this.audioReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}

		if ( this.ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if ( this.playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		// Both views are looked up again lazily the next time they are needed.
		this.titleView = null;
		this.seekBar = null;

		// The indicator is collapsed and any pending progress request dropped, so a return does
		// not show stale progress.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Class names are read from a resource array shared with other screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast24862_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// One static gate shared by every instance of this screen decides whether ads are shown.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// audio_main must provide the views this class looks up: recycler, contentAdLayout,
		// track_title and time_current.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		// The content banner is loaded in addition to whatever the base class loads.
		super.loadAds();
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdContainer);
	}


	/*
	===============================================================================================

	PUBLIC METHODS

	===============================================================================================
	*/

	@Override
	public void onClick(View view)
	{
		final int itemId;
		Intent intent;

		// A null view is ignored; otherwise the view id selects the transport action.
		if ( view == null )
		{
			return;
		}
		itemId = view.getId();
		if ( itemId == R.id.play )
		{
			// Play hands this playlist to the service with its current index, or 0 when there is
			// no playlist.
			if ( this.audioService != null )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int index;
				if ( this.playlist != null )
				{
					index = this.playlist.getCurrentIndex();
				}
				else
				{
					index = 0;
				}
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24862");
			}
		}
		else if ( itemId == R.id.pause )
		{
			if ( audioService != null )
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( itemId == R.id.stop )
		{
			if ( audioService != null )
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ( itemId == R.id.prev )
		{
			// When this playlist is in the service, the service moves to the previous track;
			// otherwise only the playlist's selection moves and the rows are repainted, with no
			// audio.
			if ( isCurrentPlaylistPlaying() )
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ( itemId == R.id.next )
		{
			if ( isCurrentPlaylistPlaying() )
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if ( playlist != null )
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ( itemId == R.id.indicator_shuffle )
		{
		}
		else if ( itemId == R.id.indicator_repeat )
		{
			// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for
			// each new mode; without a playlist it starts from getRepeatMode, which is OFF.
			switch ( playlist != null ? playlist.repeatMode : getRepeatMode() )
			{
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

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Builds the row's context menu; each item's group id is the action decoded in
		// onContextItemSelected and its item id is the track index.
		if ( playlist != null )
		{
			if ( playlist.isValidIndex(trackIndex) )
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null )
				{
					menu.setHeaderTitle(audioItem.title);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Without a bound cache service, only the header and the Share item are offered.
				if ( audioCacheService != null )
				{
					boolean currentPlaying = false;
					// Remote tracks without a local copy get download and stream items; local or
					// already cached tracks get play, transport and delete items.
					if ( audioItem != null
					  && audioItem.isRemote()
					  && !audioItem.isLocalFile()
					  && !audioCacheService.hasLocalFile(audioItem.uri) )
					{
						if ( downloadEnabled )
						{
							final String fromUri = audioItem.uri;
							boolean okToDownload = false;
							if ( audioCacheService != null )
							{
								CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
								// Download is offered unless the track is queued, downloading,
								// downloaded or playing, and Download & play is additionally
								// hidden while streaming. Example: STOPPED adds both items;
								// STREAMING adds only Download.
								if ( status != CacheItem.CacheStatus.QUEUED
								  && status != CacheItem.CacheStatus.DOWNLOADING
								  && status != CacheItem.CacheStatus.DOWNLOADED
								  && status != CacheItem.CacheStatus.PLAYING )
								{
									okToDownload = true;
								}
							}
							if ( okToDownload )
							{
								if ( audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING )
								{
									menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
							}
						}
						final String fromUri = audioItem.uri;
						// Cancel download appears only while the cache reports DOWNLOADING for
						// this URI.
						boolean iAmDownloadingIt = false;
						if ( audioCacheService != null )
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
							if ( status == CacheItem.CacheStatus.DOWNLOADING )
							{
								iAmDownloadingIt = true;
							}
						}
						if ( iAmDownloadingIt )
						{
							menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
						}
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						boolean okToStream = false;
						if ( audioCacheService != null )
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
							if ( status != CacheItem.CacheStatus.STREAMING
							  && status != CacheItem.CacheStatus.DOWNLOADING
							  && status != CacheItem.CacheStatus.DOWNLOADED
							  && status != CacheItem.CacheStatus.PLAYING )
							{
								okToStream = true;
							}
						}
						if ( okToStream )
						{
							menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
						}
						// A row counts as current only when the service holds this playlist and
						// its current index is this row.
						if ( audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) )
						{
							if ( playlist.isCurrentIndex(trackIndex) )
							{
								currentPlaying = true;
							}
						}
						// For the current remote track: Pause while playing, Stop while playing or
						// paused, and Rewind once the player position is past 0.
						if ( currentPlaying && audioService.isPlaying() )
						{
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if ( currentPlaying && (audioService.isPlaying() || audioService.isPaused()) )
						{
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							if ( audioService != null && audioService.getPosition() > 0 )
							{
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if ( audioCacheService.getProgress(audioItem.uri) > 0 )
						{
							// A track that is not current can still be rewound when the cache
							// holds saved progress for it.
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if ( audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) )
						{
							if ( playlist.isCurrentIndex(trackIndex) )
							{
								currentPlaying = true;
							}
						}
						// The state comes from the playlist, which syncServicePlaylist fills from
						// the service, not from asking the service.
						final AudioService.PlaybackState trackState = playlist.playbackState;
						// Play is offered unless this row is current and playing; a paused current
						// track can therefore be played again.
						if ( !currentPlaying
						  || trackState != AudioService.PlaybackState.Playing )
						{
							menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
						}
						// For the current local track: Pause while playing or preparing, Stop
						// unless already stopped, and Rewind once the position is past 0.
						if ( currentPlaying )
						{
							if ( trackState == AudioService.PlaybackState.Playing
							  || trackState == AudioService.PlaybackState.Preparing )
							{
								menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
							}
							if ( trackState != AudioService.PlaybackState.Stopped )
							{
								menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							}
							if ( audioService != null && audioService.getPosition() > 0 )
							{
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if ( audioCacheService.getProgress(audioItem.uri) > 0 )
						{
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
						// Delete is offered only when the cache has a local file for the track.
						if ( audioItem != null && audioCacheService.hasLocalFile(audioItem.uri) )
						{
							menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				// Share is added last, after every action that needs the cache service.
				if ( shareEnabled )
				{
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	/*
	===============================================================================================

	PRIVATE METHODS

	===============================================================================================
	*/

	private static Playlist.RepeatMode getRepeatMode()
	{
		// The repeat mode applied to every playlist handed over by the manager is always OFF.
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Gives SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver all copy into
		// the playlists they build or receive.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, to the playlist and to preferences, so a later session
		// starts from it; commit writes synchronously.
		if ( this.audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		// Stored under REPEAT_MODE in a named private preferences file.
		SharedPreferences prefs = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			if ( message != null && message.length() > 0 )
			{
				// The toast is created once with empty text and then only has its text replaced.
				if ( toast == null )
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if ( toast != null )
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void startRefreshProgress()
	{
		// Expanding the refresh item's action view shows the progress indicator; before the menu
		// exists, the request is remembered in progressWhenReady.
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Clearing progressWhenReady even without a menu item cancels a remembered request.
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private boolean hasCellularRadio()
	{
		// Assumes a radio when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasRadioCapabilities = true;
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if ( telephonyManager != null )
		{
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				hasRadioCapabilities = false;
			}
		}
		return hasRadioCapabilities;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		final String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	private void handleStoragePermission(int type, int trackIndex)
	{
		boolean handled = false;
		// The action and track are remembered first, because the permission result arrives later
		// in onRequestPermissionsResult, which reads them.
		this.permissionRequestCode = type;
		this.permissionItemId = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage permission already granted, the action runs at once and the pending state
		// is cleared.
		if ( permissionCheck == PackageManager.PERMISSION_GRANTED )
		{
			handled = true;
			//
			// We already have permission, so handle the action
			//
			switch ( type )
			{
				case 1:
					this.saveAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.saveAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.saveAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionItemId = -1;
		}
		if ( !handled )
		{
			// When Android asks for a rationale, the confirm dialog is shown first; OK requests
			// the permission with the remembered request code, while Cancel or dismiss clear the
			// pending state.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener()
				                  {
					                  @Override
					                  public void onClick(DialogInterface dialog, int id)
					                  {
						                  switch ( id )
						                  {
							                  case DialogInterface.BUTTON_POSITIVE:
								                  ActivityCompat.requestPermissions(Podcast24862.this,
								                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    permissionRequestCode);
								                  // result handled in onRequestPermissionsResult
								                  break;
							                  case DialogInterface.BUTTON_NEGATIVE:
								                  permissionRequestCode = -1;
								                  permissionItemId = -1;
								                  // User cancelled the dialog
								                  break;
							                  default:
								                  // User cancelled the dialog
								                  permissionRequestCode = -1;
								                  permissionItemId = -1;
								                  break;
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener()
				                  {
					                  @Override
					                  public void onCancel(DialogInterface dialog)
					                  {
						                  // User cancelled the dialog
						                  permissionRequestCode = -1;
						                  permissionItemId = -1;
					                  }
				                  });
			}
			else
			{
				// The action number is used as the request code, so onRequestPermissionsResult's
				// cases 1, 2 and 3 map it back to a ringtone type.
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
				// result handled in onRequestPermissionsResult
			}
		}
	}

	private void handleWriteSettingsPermission(int type, int trackIndex)
	{
		// The pending action is stored before the dialog, because the settings screen returns
		// through onActivityResult.
		this.permissionRequestCode = type;
		this.permissionItemId = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener()
		                  {
			                  @Override
			                  public void onClick(DialogInterface dialog, int id)
			                  {
				                  switch ( id )
				                  {
					                  case DialogInterface.BUTTON_POSITIVE:
						                  // Opens the system page for this package's
						                  // write-settings access; the result comes back with
						                  // request code 50.
						                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  settingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						                  startActivityForResult(settingsIntent, 50);
						                  // result handled in onActivityResult at 50
						                  break;
					                  case DialogInterface.BUTTON_NEGATIVE:
						                  permissionRequestCode = -1;
						                  permissionItemId = -1;
						                  // User cancelled the dialog
						                  break;
					                  default:
						                  // User cancelled the dialog
						                  permissionRequestCode = -1;
						                  permissionItemId = -1;
						                  break;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener()
		                  {
			                  @Override
			                  public void onCancel(DialogInterface dialog)
			                  {
				                  // User cancelled the dialog
				                  permissionRequestCode = -1;
				                  permissionItemId = -1;
			                  }
		                  });
	}

	private boolean canWriteSettings()
	{
		boolean allowed = true;
		// Before Android 6.0 there is no separate grant, so writing settings is always reported as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch ( requestCode )
		{
			case 50:
				// Back from the settings screen: if access was granted and an action is still
				// pending, the storage-permission step continues; otherwise the pending state is
				// dropped.
				if ( canWriteSettings() )
				{
					if ( this.permissionRequestCode != -1 && this.permissionItemId != -1 )
					{
						this.handleStoragePermission(this.permissionRequestCode, this.permissionItemId);
					}
				}
				else
				{
					this.permissionRequestCode = -1;
					this.permissionItemId = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1:
				// Each of the three codes runs the matching ringtone type on the remembered track
				// only when the first result is a grant; a denial does nothing.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					saveAsRingtone(this.permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					saveAsRingtone(this.permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					saveAsRingtone(this.permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after any result, granted or not.
		this.permissionRequestCode = -1;
		this.permissionItemId = -1;
	}

	private void saveAsRingtone(int trackIndex, int type)
	{
		// Checks in order that storage is mounted, a playlist exists, the index is valid, the
		// track is not a live stream and, for a ringtone only, that the device has a radio; each
		// failure shows its own toast.
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isValidIndex(trackIndex) )
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if ( audioItem != null )
				{
					if ( audioItem.type.isLiveStream() )
					{
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
						               Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasCellularRadio = hasCellularRadio();
						// Only TYPE_RINGTONE needs a radio; notification and alarm sounds can
						// still be set on a device without one.
						if ( hasCellularRadio == false && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText(this,
							               R.string.unable_to_set_ringtone_on_wifi,
							               Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work itself is done by SetRingtoneService, which receives the
							// item, the playlist folder for asset paths and the RingtoneManager
							// type.
							Intent intent = new Intent(Podcast24862.this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
							Podcast24862.this.startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int index)
	{
		if ( playlist != null )
		{
			// The playlist's current index is set first, so the rows and the service agree on
			// which track is playing.
			playlist.setCurrentIndex(index);
		}
		// The track is read through the adapter; with no adapter yet nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedTrack = null;
		if ( adapter != null )
		{
			selectedTrack = (AudioItem) adapter.getItem(index);
		}
		if ( selectedTrack != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
				if ( audioCacheService != null )
				{
					// Saved progress from the cache becomes the SEEK_TO extra, so playback resumes
					// where it stopped; a negative value starts from the beginning.
					final int time = audioCacheService.getProgress(selectedTrack.uri);
					if ( time >= 0 )
					{
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", time);
					}
				}
				startService(intent);
				// The title view is dropped so the next status update looks it up again.
				titleView = null;
				// If the binding was lost, the play intent is reused to bind again, so the
				// connection callback updates audioService.
				if ( !audioBound )
				{
					audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; a row tap opens the episode screen for that index after
		// any interstitial ad.
		if ( index < 0 )
		{
			return;
		}
		final Intent intent = new Intent(this, Podcast24862_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast24862_PlaylistManager.setCurrentPlaylist(playlist);
		// IntentLauncher starts the episode screen once the interstitial step is done; the
		// playlist was placed in the manager's static slot just before.
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void applyThemeColors(int headerColor, int accentColor)
	{
		// -1 means no header colour, so lastHeaderColor keeps the last one.
		if ( headerColor != -1 )
		{
			this.lastHeaderColor = headerColor;
		}
	}

	private String ringtoneTypeLabel(int type)
	{
		int resId;
		// Maps a RingtoneManager type to its label for toasts.
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the ringtone, notification and alarm types are valid; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void restoreScrollPosition()
	{
		// The saved row index defaults to 0, the top of the list, when nothing has been saved.
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if ( settings != null )
		{
			final int listIndex = settings.getInt("listIndex", 0);
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if ( layoutManager != null )
		{
			// NO_POSITION, -1, is returned when no row is completely visible, and is stored as 0
			// instead.
			int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstViewIndex == RecyclerView.NO_POSITION )
			{
				firstViewIndex = 0;
			}
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", firstViewIndex);
					// The player state name and current track index are stored alongside the
					// scroll position when a playlist exists.
					if ( playlist != null )
					{
						AudioService.PlaybackState playerState = playlist.playbackState;
						String stateText = playerState.name();
						editor.putString("playerState", stateText);
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private String buildNowPlayingLabel(AudioItem audioItem)
	{
		// Builds the text for the listening_to string: the title, then any album, artist and date
		// in parentheses separated by commas, then the URI. Example: title "Grace", album
		// "Romans", no artist, a date → "Grace (Romans, <short date>) <uri>". Without a title only
		// the URI is used.
		String message = "";
		if ( audioItem != null )
		{
			String sermon = audioItem.title;
			if ( sermon != null && sermon.length() > 0 )
			{
				String albumInfo = audioItem.album;
				String artistInfo = audioItem.artist;
				String dateInfo = audioItem.date;
				boolean hasAlbumInfo = false;
				boolean hasArtistInfo = false;
				boolean hasDateInfo = false;
				if ( albumInfo != null && albumInfo.length() > 0 )
				{
					hasAlbumInfo = true;
				}
				if ( artistInfo != null && artistInfo.length() > 0 )
				{
					hasArtistInfo = true;
				}
				if ( dateInfo != null && dateInfo.length() > 0 )
				{
					hasDateInfo = true;
				}
				if ( hasAlbumInfo || hasArtistInfo || hasDateInfo )
				{
					String composite;
					boolean addComma = false;
					composite = sermon + " (";
					if ( hasAlbumInfo )
					{
						composite += albumInfo;
						addComma = true;
					}
					if ( hasArtistInfo )
					{
						if ( addComma )
						{
							composite += ", ";
						}
						composite += artistInfo;
						addComma = true;
					}
					if ( hasDateInfo )
					{
						// The date string is parsed and shown in the locale's short form, with the
						// month and weekday names abbreviated.
						Date date = DateParser.parse(dateInfo);
						String partLabel = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						if ( addComma )
						{
							composite += ", ";
						}
						composite += partLabel;
					}
					composite += ")";
					sermon = composite;
				}
				if ( sermon.length() > 0 )
				{
					message = sermon + " ";
				}
				message += audioItem.uri;
			}
			else
			{
				sermon = audioItem.uri;
				if ( sermon != null && sermon.length() > 0 )
				{
					message = audioItem.uri;
				}
			}
		}
		// The result always goes through listening_to, so even an item without title or URI yields
		// that string with an empty argument.
		return getString(R.string.listening_to, message);
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Flags 0 mean a matching existing PendingIntent is reused with its old extras, so callers
		// pass a fresh request code from RequestCodes.next().
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		// An explicit PLAY intent for AudioService carrying the track index and this screen's
		// player type.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if ( playlist != null )
		{
			// The playlist id is sent only when a playlist exists; the manager prefix is always
			// sent.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24862_PlaylistManager.getActionPrefix());
		if ( title != null && !title.isEmpty() )
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		// The service also gets a PendingIntent for the manager's load of this podcast's saved
		// playlist file, with its own fresh request code.
		Intent loadIntent = Podcast24862_PlaylistManager.createLoadIntent(context, "Podcast24862_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
		                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager to load the saved playlist file; the result comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.action.LOAD");
		intent.setClass(this, Podcast24862_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24862_playlist.json");
		// The maximum age is sent in milliseconds, one day from onCreate and onRestart or 0 when
		// restoring the info dialog.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.action.SAVE");
		intent.setClass(this, Podcast24862_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24862_playlist.json");

		// The SAVE intent carries only the file name, so the playlist to save is placed in the
		// manager's static slot before the service starts.
		Podcast24862_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862.PlaylistManager.action.EXPAND");
		intent.setClass(this.getApplicationContext(), Podcast24862_PlaylistManager.class);
		// An expander with the same path, source, modes and item class as onCreate uses is built
		// and placed in the manager's static slot before the EXPAND intent goes out.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24862/podcast_playlist_407387_214224_24862";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862_Episode";
		Podcast24862_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager rebuilds the playlist from these four parallel resource arrays.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24862_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24862_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24862_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24862_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24862_playlist.json");
		// The manager saves the file itself once expansion ends, which is why the expanded branch
		// of the receiver does not call savePlaylist.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress is started after the request; if the menu is not ready yet the request waits in
		// progressWhenReady.
		startRefreshProgress();
	}

	private void refreshList()
	{
		// Without a RecyclerView there is nothing to refresh.
		if ( recyclerView == null )
		{
			return;
		}
		// The adapter is created once; later calls only swap its playlist and, when bound, its
		// cache.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24862));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist(playlist);
				if ( audioCacheService != null )
				{
					adapter.setCache(audioCacheService);
				}
			}
		}
		// After new data the saved scroll position is reapplied.
		restoreScrollPosition();
		if ( playlist != null && audioService != null )
		{
			// An auto-play index from the launching intent is used once, then reset to -1.
			if ( autoPlayTrack >= 0 )
			{
				boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist. Example: paused on this playlist → nothing starts;
				// paused on another one → the track plays.
				if ( audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto-play the method ends here and leaves autoPlayPending as
				// it is.
				if ( !autoPlayPending )
				{
					return;
				}
				boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !currentPlaylistPlaying )
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ( audioService != null && newPlaylist != null )
		{
			// A service without a playlist skips the index matching and simply receives the new
			// one.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// If the service's playlist matches the screen's field, the current index is left
				// alone; a different playlist altogether is not handed over.
				if ( !servicePlaylist.matches(playlist) )
				{
					if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
					{
						return;
					}
					// The service's index is kept when the new playlist has the same item there;
					// otherwise the current item is looked up, first as an item and then by URI.
					// Example: one episode inserted at the top moves index 3 to 4.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if ( currentTrack != null )
						{
							index = newPlaylist.indexOf(currentTrack);
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found, -1, leaves the new playlist's current index unchanged.
					if ( newPlaylist.isValidIndex(index) )
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service, so the context menu can read it
				// from the playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// The new playlist goes to the service with this screen's player type, also when the
			// service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void showConfirmDialog(String message,
	                               final DialogInterface.OnClickListener clickListener,
	                               final DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which switches on the button that was pressed;
		// dismissing the dialog calls the cancel listener instead.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
		;
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Pending state is cleared at once; the dialog work is posted to the handler, so it runs
		// on the UI thread in order after the fetch result.
		this.pendingTask = null;
		this.pendingTrack = null;
		if ( this.handler != null )
		{
			final Podcast24862 that = this;
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String title = "";
					String shoutcast = "";
					// With real info, the song title is added under the episode title after a
					// blank line, and a block of status lines is built: online or offline, current
					// and unique listeners, peak, maximum and bitrate.
					if ( info != null && info != TrackInfo2.empty() )
					{
						final String NEWLINE = System.getProperty("line.separator");
						if ( info.getSongTitle().length() > 0 )
						{
							title = item.title + NEWLINE + NEWLINE + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						shoutcast = that.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ NEWLINE
							+ that.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ NEWLINE
							+ that.getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ NEWLINE
							+ that.getString(R.string.metadata_max_listeners, info.maxListeners)
							+ NEWLINE
							+ that.getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
					}
					that.trackInfoTitle = title;
					that.trackInfoShoutcast = shoutcast;
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					that.trackInfoArtist = "";
					that.trackInfoAlbum = "";
					that.trackInfoYear = "";
					that.trackInfoDescription = item.description;
					that.trackInfoScrollY = 0;
					// The flag is set before showDialog, because onPrepareDialog only fills the
					// view while it is true.
					that.showingTrackInfo = true;
					that.showDialog(2);
					that.isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String fromUri)
	{
		// True for any non-null URI that differs from lastBadHtml; null is never new.
		return fromUri != null && !fromUri.equals(this.lastBadHtml);
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds this playlist, whatever the play state; paused or
		// stopped playback still counts.
		boolean itPlaysOn = false;
		if ( audioService != null
		  && playlist != null )
		{
			if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
			{
				itPlaysOn = true;
			}
		}
		return itPlaysOn;
	}

	private void setStatusTextInternal(String statusText)
	{
		this.statusText = statusText;
		// The status text is stored even when no title view is found, so it survives in the saved
		// state.
		if ( this.titleView == null )
		{
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if ( this.titleView != null )
		{
			this.titleView.setText(statusText);
		}
	}


	/*
	===============================================================================================

	MEMBER VARIABLES

	===============================================================================================
	*/

	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Shown in the title view and saved and restored with the instance state.
	 */
	private String statusText;

	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	private int lastHeaderColor;
	/**
	 * Track index from the launching intent, or -1; consumed by the audio connection or by
	 * refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Both connections are created in the instance initializer, so they exist before onStart binds
	 * with them.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Toggles the current-time label's visibility on each tick.
	 */
	private BlinkTimer blinker;
	/**
	 * Moves the seek bar each second while the service plays.
	 */
	private Runnable progressUpdater;
	{ // non-static initializer

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				// The service is reached through the binder's serviceRef.
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
				audioBound = true;
				if ( playlist != null && audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service holds this same playlist with items, its instance replaces
					// the screen's, so both share one current index and state; with a null or
					// empty service playlist the screen's playlist is handed over. A different
					// non-empty playlist is left untouched.
					if ( servicePlaylist != null && servicePlaylist.size() != 0 )
					{
						if ( playlist.isSamePlaylist(servicePlaylist) )
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter) Podcast24862.this.recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						//
						// Get the playlist and audiocache service setup first. Once
						// they are done, the playback click will initiate playback.
						//
						audioService.setPlaylist(playlist);
						// Hands this playlist over with this screen's player type and marks the
						// service active.
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// A cache sync runs after every audio connection, because the playing status
					// of rows depends on the service.
					refreshTask = new CacheSyncTask();
					if ( refreshTask != null )
					{
						refreshTask.execute();
					}
					// A launch index is played now and consumed; otherwise a pending auto-play
					// starts track 0.
					if ( autoPlayTrack >= 0 )
					{
						int playTrack = autoPlayTrack;
						playTrack(playTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// The menu is rebuilt so the jump-to-current item reflects the connected service.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Only the bound flag is cleared; audioService keeps its last reference until
				// onDestroy.
				audioBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				// The shared cache file is selected and this podcast's file merged into it; the
				// LOADED broadcast for those names triggers another sync.
				audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
				cacheBound = true;
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast24862_cache.dat");
				// When the service already plays this playlist, it is marked active so the rows
				// show the current track as playing.
				if ( audioService != null
				  && playlist != null
				  && playlist.isSamePlaylist(audioService.getPlaylist()) )
				{
					//
					// Show the current song as currently playing.
					//
					audioService.setActive(true);
				}
				// The adapter receives the cache so each row can show download status.
				PlaylistAdapter adapter = (PlaylistAdapter) Podcast24862.this.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.setCache(audioCacheService);
				}
				refreshTask = new CacheSyncTask();
				if ( refreshTask != null )
				{
					refreshTask.execute();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// The adapter drops the cache, so rows stop reading from a service that is gone.
				cacheBound = false;
				cacheSnapshot = null;
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.setCache((CacheSnapshot) null);
				}
			}
		};

		this.blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if ( currentTimeView != null )
				{
					// Alternates VISIBLE and INVISIBLE on each run; INVISIBLE keeps the label's
					// space, so the layout does not shift.
					if ( labelBlinkOn )
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					labelBlinkOn = !labelBlinkOn;
				}
			}
		});

		this.progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				// Without a service there is nothing to read and the runnable does not reschedule
				// itself.
				if ( audioService == null )
				{
					return;
				}
				if ( seekBar != null )
				{
					int time = audioService.getPosition();
					// A valid position moves the bar and updates the label; -1 leaves the bar at
					// its minimum, as ProgressBar clamps the value, and shows "0:00".
					if ( time != -1 )
					{
						seekBar.setProgress(time);
						if ( currentTimeView == null )
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if ( currentTimeView != null )
						{
							currentTimeView.setText(TimeFormatter.format(time));
						}
					}
					else
					{
						seekBar.setProgress(time);
						if ( currentTimeView == null )
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if ( currentTimeView != null )
						{
							currentTimeView.setText("0:00");
						}
					}
					// The runnable re-posts itself every 1000 ms only while playing; a pause or
					// stop ends the updates until something posts it again.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}
}
