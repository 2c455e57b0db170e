/*
 * Runs the episode list screen for one podcast. It binds to an audio playback service and an audio
 * cache service, shows the playlist in a RecyclerView, and turns list taps, context-menu picks and
 * options-menu picks into intents for those services. onStart binds both services and registers
 * four local broadcast receivers; onStop saves the list, cancels the cache sync task, unbinds and
 * unregisters, so service-dependent work only happens between the two. A separate playlist manager
 * service loads or expands the list and reports back through broadcasts that replace the playlist
 * field and pass it to the player, while a background CacheSyncTask reconciles each episode's
 * cache status with the files on disk and with the player.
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
 * Implements the list's item-click and context-menu callbacks and the adapter's click and cache
 * callbacks itself, so refreshAdapter can pass this activity to the PlaylistAdapter constructor
 * for every listener role.
 */
public class Podcast24783 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Last error text put into the title view by showStatusText; kept so onSaveInstanceState can
	 * store it and onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder when the audio connection is made, and cleared only in onDestroy, so it
	 * can still hold a reference after onStop has unbound; nearly every caller tests it for null
	 * before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheStarted stops onStart from starting and binding the cache service a second time while a
	 * bind is still pending; onStop resets both flags after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Set when the cache connection is made and nulled in onStop after unbinding; CacheSyncTask
	 * copies it to a local at the start of its run because this field can be cleared while the
	 * task is working.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Holds the most recently started sync task; the connections, the cache LOADED broadcast and
	 * others each replace it with a new task, and onStop cancels only the one stored here.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of track info dialog 2, filled by onPrepareDialog and read by
	 * onSaveInstanceState to capture the description's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for dialog 2 so it can be rebuilt after a configuration
	 * change; each is written to and read from the instance state bundle under a matching key.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for progress dialog 3; when onCreate finds one in the
	 * saved state it forces a zero-age playlist load.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty; written from the fetch
	 * callback, hence volatile, and compared by isDifferentFromLastBad so that stream is not
	 * fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the playlist manager has to expand; it
	 * decides between loading and building in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist are ready; the audio
	 * connection and refreshAdapter each clear it after acting on it.
	 */
	private boolean playFirstPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshInProgress remembers a refresh that began before the menu existed, so
	 * onCreateOptionsMenu can expand the refresh item later; refreshNeeded decides whether the
	 * refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is open; both of its dismiss paths clear it, and onCreate uses a
	 * restored true value to request a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the episode list. It is replaced by playlist manager broadcasts, and
	 * by the service's own instance when the service already holds the same list, so index and
	 * playback state are then shared.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int lastTrackIndex;
	int sourceId = -1;
	/**
	 * Sound group (1 ringtone, 2 notification, 3 alarm) and list index waiting on a permission
	 * grant; -1 means nothing is pending, and every end of the permission flow sets both back to
	 * -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int defaultFlags = -536870913;
	private int savedFlags = -536870913;
	/**
	 * audioBindRequested stops onStart from binding again while a bind is pending; playTrack also
	 * sets it when it binds, and onStop clears both flags after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Checked by onContextItemSelected before it acts on groups 1, 2 and 3; shareAllowed gates
	 * group 4 both when the menu is built and when it is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private static boolean downloadAllowed = true;
	/**
	 * Shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
	/**
	 * Visibility the blink runnable applies on its next run; the runnable flips it after every
	 * run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during activity construction, so runnables posted to it run on the main thread;
	 * showTrackInfo and the asset error path use it to touch dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever runs first
	 * with both the service and the playlist ready, the audio connection or refreshAdapter, plays
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Create the service connections for this audio activity.
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// The service instance is read through the binder's serviceRef; the null test below
			// covers the case where that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			// With no playlist yet, for example while the manager is still loading, the service is
			// left as it is; the playlist receiver hands over the list when it arrives.
			if (audioService != null && playlist != null)
			{
				Playlist tempPlaylist = audioService.getPlaylist();
				// An empty service receives this list. A service already holding the same list
				// keeps its own instance, which the activity and adapter then adopt so that
				// current index and playback state agree. A service playing a different list is
				// not touched.
				if (tempPlaylist == null || tempPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					boolean sameList = playlist.isSamePlaylist(tempPlaylist);
					if (sameList)
					{
						playlist = tempPlaylist;
						audioService.playerType = 2;
						audioService
								.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}

				if (audioService != null && playlist != null)
				{
					// A status sync runs on every connect so that rows show the playing, paused or
					// streaming state the service now reports.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					// A track requested by the launch intent takes priority over playFirstPending;
					// both are cleared so that a later refreshAdapter does not start playback
					// again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstPending = false;
					}
					else if (playFirstPending)
					{
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// Rebuilds the menu so that goto_current_track can appear now that the service's list
			// can be compared.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			audioBound = false;
		}
	};

	// Create the service connections for this audio activity.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// The shared cache file is selected first and this podcast's file is then merged into
			// it; onStart repeats the same two calls when the service is already bound.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24783_cache.dat");
			// If the service is already playing this list, it is marked active again.
			if (audioService != null)
			{
				if (playlist != null)
				{
					boolean samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist)
					{
						audioService.setActive(true);
					}
				}
			}
			// Gives the adapter the service so rows can show download status, then syncs statuses
			// with the files on disk.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// The adapter's cache is cleared so rows stop reading from a service that is gone.
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until progressUpdater or a position broadcast has looked up the time
			// view.
			final TextView timeView = currentTimeView;
			if (timeView != null)
			{
				// Applies the stored visibility and then flips it: a run with blinkVisible false
				// hides the time, and the next run shows it again.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Copies the service position into the seek bar and time label, then reposts itself
			// after 1000 ms, but only while the service reports playing; once playback stops the
			// loop ends until something posts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 means none is known; the bar is still given -1 and the
					// label resets to 0:00.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null)
						{
							// Looked up on first need and kept for later updates.
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							String text = TimeFormatter.format(progress);
							currentTimeView.setText(text);
						}
					}
					else
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Collapses the refresh item's action view, ending the progress started by
	 * startRefreshProgress, and clears the pending flag so onCreateOptionsMenu does not restart
	 * it.
	 */
	private void stopRefreshProgress(){
		if (refreshItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Passes the current list through the manager's static slot and starts its SAVE action with
	 * this podcast's file name; the slot has to be set before startService because the intent
	 * carries only the file name.
	 */
	private void savePlaylist(){
		Intent intent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.action.SAVE", null,
				this, Podcast24783_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24783_playlist.json");
		Podcast24783_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps the play intent as a service PendingIntent with no flags; callers pass a fresh code
	 * from RequestCodes.next() so that separate pending intents are not treated as one.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
		Playlist playlist, int index, String initialTitle, int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, index, initialTitle), 0);
	}

	/**
	 * Builds a PLAY intent that lets the audio service rebuild its list on its own: besides the
	 * track index and playlist id, it carries the manager's action prefix and a pending LOAD
	 * intent for the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context,
		Playlist playlist, int index, String initialTitle)
	{
		Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
							AudioService.class);
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast24783_PlaylistManager.getActionPrefix());
		// The title is optional and is added only when it is non-empty.
		if (initialTitle != null && !initialTitle.isEmpty())
		{
			result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", initialTitle);
		}

		Intent loadIntent = Podcast24783_PlaylistManager.createLoadIntent(context,
			 "Podcast24783_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return result;
	}

	// Hands the loaded playlist to the audio service, keeping the track that is playing.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Does nothing when either the service or the new list is missing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			// A service with no list just takes the new one, with no index or state carried over.
			if (serviceList != null)
			{
				Playlist.prepare();
				// When the service's list matches the activity's current playlist, the index
				// search is skipped; otherwise only a list describing the same playlist gets its
				// playing index moved over.
				if (!serviceList.matches((Object) playlist))
				{
					// A service playing some other list is left alone: the method returns before
					// setPlaylist.
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// First try the service index.
					int trackIndex = serviceList.getCurrentIndex();
					// Example: the service is at index 4 and item 4 of the new list is the same
					// episode, so 4 is kept. If a new episode now sits at the top, item 4 differs,
					// the item lookup finds it at 5, and a lookup by uri is the last try.
					if (trackIndex == -1 || !AudioItem.areSame(
							newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Else try finding the track that is playing.
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Playback state is copied whenever the service had a list, so the rows show the
				// state the service is in.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both when the service had no list and after the index was carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the playlist manager's replies to LOAD, EXPAND and SAVE; the new list is read from
	 * the manager's static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Decided before the field is replaced: true when the service has no list or holds
				// the same list as the old one, so that after the swap the service is pointed at
				// the new object.
				boolean playingThisList = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null
							|| serviceList.isSamePlaylist(playlist))
					{
						playingThisList = true;
					}
				}
				Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast24783.this.getShuffleMode();
				Playlist newPlaylist = Podcast24783_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Order: adopt the list, reset repeat to OFF, apply the shuffle mode, carry
					// the playing index to the service, rebuild the adapter, save the list to
					// file, then hand it to the service directly if it was playing this list.
					playlist = newPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					savePlaylist();
					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// A saved file that could not be loaded falls back to expanding from resources,
				// which also starts the refresh progress.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Handled like a load minus savePlaylist, because the expand request already asked
				// the manager to save after expanding; this branch also ends the refresh progress.
				boolean playingThisList = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null
							|| serviceList.isSamePlaylist(playlist))
					{
						playingThisList = true;
					}
				}
				Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast24783.this.getShuffleMode();
				Playlist newPlaylist = Podcast24783_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String playlistStatus =
					intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// Enum valueOf throws IllegalArgumentException for a name with no matching
					// constant; only ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
								stopRefreshProgress();
								break;
						default:
								break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing the list or telling the user; each branch
	 * matches one action registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any status change redraws every row rather than finding the one affected.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String mainKey = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (mainKey != null && mainKey.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(mainKey);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				// A toast appears only when the deleted file belongs to an episode of this list.
				String mainKey = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (mainKey != null && mainKey.length() > 0 &&
					playlist != null && playlist.indexOfUri(mainKey) != -1)
				{
					Toast.makeText(Podcast24783.this,
							R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String mainKey = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the two cache files this screen uses trigger a resync and redraw.
				if (mainKey != null && (mainKey.equals("audio_cache.dat")
						|| mainKey.equals("Podcast24783_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String mainKey =
					intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Non-empty error text from the cache service is shown as a long toast.
				if (mainKey != null && mainKey.length() > 0)
				{
					Toast.makeText(Podcast24783.this, mainKey,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds the same list as this screen, so
	 * playback of another list does not move this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// Redraws all rows so the play and pause indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Falls back to 0 when the position extra is missing.
					int progress = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						String text = TimeFormatter.format(progress);
						currentTimeView.setText(text);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				// The error replaces the track title text and is kept in statusText so it survives
				// recreation.
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (error != null)
				{
					showStatusText(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart and removed in onStop for the two result actions of the ringtone
	 * service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Walks the episodes off the main thread and repairs cache statuses. It marks cached entries
	 * unavailable when their file is gone, makes DOWNLOADED entries available or resets them to
	 * NONE, starts queued downloads, and matches PLAYING, PAUSED and STREAMING to the player. It
	 * returns true when any status was written, and onPostExecute then redraws the list once.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object,Object,Object>
	{
		@Override
		protected final void onCancelled(){}

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean result = false;
			// Local copy because onStop may null the field while this runs.
			final AudioCacheService cacheService = Podcast24783.this.cacheService;
			if (playlist != null && cacheService != null)
			{
				// When external storage is not available, no file is looked for, so every
				// available entry is marked unavailable and every DOWNLOADED entry drops to NONE.
				boolean doProgress = StorageUtils.isExternalStorageAvailable();
				// Queued downloads start only when this returns true.
				boolean autoStart = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					// Player state counts only when the service holds this same list; otherwise
					// currentItem is AudioItem.empty(), which each row is compared against.
					boolean isPlaylistLoaded =
							playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlaylistLoaded
							? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					// The loop stops early once onStop has cancelled the task.
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String mainKey = item.uri;
						boolean isCurrentItem =
								item.isSameAs(currentItem);
						if (cacheService.isCached(mainKey))
						{
							CacheItem cacheItem =
								cacheService.getItem(mainKey);
							// Example: an entry marked available whose file was deleted from
							// storage is set unavailable, and result turns true so the list
							// redraws.
							if (cacheItem.available)
							{
								boolean found = false;
								if (doProgress)
								{
									if (cacheService != null)
									{
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											File cacheFile = new File(
												cacheService.getFilePath(
													cacheItem.fileName));
											if (cacheFile.exists())
											{
												found = true;
											}
										}
									}
								}
								if (!found)
								{
									// Remove from cache.
									cacheService.setAvailable(
										mainKey, false);
									result = true;
								}
							}
							else
							{
								// A DOWNLOADED entry that is not available becomes available if
								// its file exists and otherwise drops to NONE; either way it
								// counts as a change.
								if (cacheItem.status
									== CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean found = false;
									if (doProgress)
									{
										if (cacheService != null)
										{
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												File cacheFile = new File(
													cacheService.getFilePath(
														cacheItem.fileName));
												if (cacheFile.exists())
												{
													found = true;
												}
											}
										}
									}
									if (found)
									{
										cacheService.setAvailable(
											mainKey, true);
									}
									else
									{
										cacheService.setStatus(
											mainKey, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
							}
							CacheItem.CacheStatus progressState =
									cacheItem.status;
							// QUEUED entries start downloading only when downloads are allowed,
							// and only for remote items that are not live streams.
							if (autoStart && progressState ==
									CacheItem.CacheStatus.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									cacheService.startDownload(
										item.uri, false);
								}
							}
							else if (progressState ==
										CacheItem.CacheStatus.PLAYING ||
									progressState ==
										CacheItem.CacheStatus.STREAMING)
							{
								// Correct any cases where an
								// item was interrupted.
								// Do not show as stopped if
								// it is playing.
								if (!isPlaylistLoaded ||
									!isCurrentItem)
								{
									cacheService.setStatus(
										mainKey, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
						}

						// Check service state for the current item.
						if (isPlaylistLoaded && isCurrentItem)
						{
							// The current episode's status follows the player: streaming gives
							// STREAMING, paused gives PAUSED, playing from file gives PLAYING, and
							// any other player state leaves the status as it is.
							boolean paused = false;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(
										mainKey, CacheItem.CacheStatus.STREAMING);
									result = true;
									continue;
								}
								paused = false;
							}
							else if (audioService.isPaused())
							{
								paused = true;
							}
							else
							{
								continue;
							}
							if (paused)
							{
								cacheService.setStatus(
									mainKey, CacheItem.CacheStatus.PAUSED);
								result = true;
								continue;
							}
							cacheService.setStatus(
								mainKey, CacheItem.CacheStatus.PLAYING);
							result = true;
						}
					}
				}
				else
				{
					// Without the audio service, only available entries and DOWNLOADED entries are
					// checked; play statuses and queued downloads are not touched.
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String mainKey = item.uri;
						if (cacheService.isCached(mainKey))
						{
							CacheItem cacheItem =
								cacheService.getItem(mainKey);
							if (cacheItem.available)
							{
								boolean found = false;
								if (doProgress)
								{
									if (cacheService != null)
									{
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											File cacheFile = new File(
												cacheService.getFilePath(
													cacheItem.fileName));
											if (cacheFile.exists())
											{
												found = true;
											}
										}
									}
								}
								// A file that is still present skips the result flag, so only real
								// changes cause a redraw.
								if (found)
								{
									continue;
								}
								// Remove from cache.
								cacheService.setAvailable(
									mainKey, false);
							}
							else
							{
								if (cacheItem.status
									== CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean found = false;
									if (doProgress)
									{
										if (cacheService != null)
										{
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												File cacheFile = new File(
													cacheService.getFilePath(
														cacheItem.fileName));
												if (cacheFile.exists())
												{
													found = true;
												}
											}
										}
									}
									if (found)
									{
										cacheService.setAvailable(
											mainKey, true);
									}
									else
									{
										cacheService.setStatus(
											mainKey, CacheItem.CacheStatus.NONE);
									}
								}
								else
								{
									continue;
								}
							}
							result = true;
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground is unboxed here; a cancelled task skips the redraw.
			Boolean rowsChanged = (Boolean)result;
			if (isCancelled())
			{
			}
			else
			{
				if (rowsChanged)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to LOAD this podcast's saved file, passing maxAgeMillisec as the
	 * allowed age; a PLAYLIST_NOT_LOADED reply makes the receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillisec){
		Intent intent =
			new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.action.LOAD", null,
					this, Podcast24783_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24783_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisec);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; a dismissal
	 * with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Called by the fetch callbacks. It clears the pending fetch state, then posts to the handler
	 * to close progress dialog 3 and open dialog 2 with the text it has gathered.
	 */
	private void showTrackInfo(final AudioItem item,
		final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String details;
					// With no info, the dialog shows only the item title, and the empty details
					// string hides the metadata section.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						details = "";
					}
					else
					{
						String text;
						// The line.separator system property gives the platform newline.
						text = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// The current song is appended after a blank line, for example the episode
						// title, two newlines, then the song title.
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += text;
							trackInfoTitle += text;
							trackInfoTitle += info.getSongTitle();
						}
						// The details are five lines: online state, current and unique listeners,
						// peak listeners, maximum listeners, and bitrate.
						details = getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						details += text;
						details += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						details += text;
						details += getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						details += text;
						details += getString(R.string.metadata_max_listeners,
								info.maxListeners);
						details += text;
						details += getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					trackInfoShoutcast = details;

					// These are blanked so that their sections are hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Opened only after every field is set, because onPrepareDialog reads them.
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
				});
		}
	}

	/**
	 * Builds a Playlist from the expander settings, places it in the manager's static slot, and
	 * starts the EXPAND action with the resource arrays of files, titles, descriptions and types,
	 * asking for a save afterwards. The manager replies with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
				Podcast24783_PlaylistManager.class);
			Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
			expander.path = "Podcast24783/podcast_playlist_407387_214224_24783";
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783_Episode";
			Playlist myPlaylist = expander.build();
			// The static slot has to be filled before startService, because the intent does not
			// carry the list.
			Podcast24783_PlaylistManager.setCurrentPlaylist(myPlaylist);
			intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast24783_track_files);
			intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast24783_track_titles);
			intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24783_track_descriptions);
			intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24783_track_types);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast24783_playlist.json");
			intent.putExtra(
				"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(intent);
		// Progress starts now, or later from onCreateOptionsMenu if the refresh item does not
		// exist yet.
		startRefreshProgress();
	}

	/**
	 * Without the menu item it only remembers the request; with the item it expands the action
	 * view and clears the flag.
	 */
	private void startRefreshProgress(){
		if (refreshItem == null)
		{
			refreshInProgress = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Creates the adapter on first use, or otherwise gives the existing one the current list and
	 * cache. It then restores the saved scroll position and, if the service is bound, plays a
	 * pending autoplay track or the first track.
	 */
	private void refreshAdapter(){
		if(recyclerView == null){
			return;
		}
		if(recyclerView.getAdapter() == null){
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast24783);
			recyclerView.setAdapter(adapter);
		}
		else{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
				if(cacheService != null){
					adapter.setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null)
		{
			if (audioService != null)
			{
				if(autoPlayTrack >= 0){
					boolean playingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
					// Start the service. Restart if the selected track is
					// different.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playingThisPlaylist)
					{
						playTrack(autoPlayTrack);
					}
					// Cleared even when nothing started, so the intent's track is acted on at most
					// once.
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else{
					if(playFirstPending){
						playFirstPending = false;
						boolean playingThisPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
						// Start the service. Restart if the first track is
						// different.
						if (audioService.isStopped() || audioService.isPaused()
								&& !playingThisPlaylist)
						{
							playTrack(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Supplies the shuffle mode that expandPlaylist, onCreate and the playlist receiver set on
	 * each new list; the result starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * playback state name and current index, in this activity's private preferences; commit writes
	 * them synchronously.
	 */
	private void saveScrollPosition(){
		if (layoutManager != null)
		{
			int currentPositionId = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(currentPositionId == RecyclerView.NO_POSITION){
				currentPositionId = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentPositionId);

					if (playlist != null){
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads listIndex back, defaulting to 0, and scrolls the layout manager to it.
	 */
	private void restoreScrollPosition(){
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int currentPositionId = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentPositionId);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last live stream whose fetch failed; a null
	 * uri gives false.
	 */
	private boolean isDifferentFromLastBad(String url){
		boolean result = false;
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * True only when both the service and the list exist and the service holds this same list.
	 */
	private boolean isPlayingThisPlaylist(){
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Applies the mode to the service and to the list, and stores its name under REPEAT_MODE in a
	 * shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
		String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// One toast is created and then reused, so rapid taps replace its text instead of queueing
		// new toasts; a null or empty text, as from the options menu, shows nothing.
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				if (toast == null)
				{
					String text = "";
					toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Keeps the text for recreation and shows it in the track title view, looking the view up
	 * again if onStop or playTrack dropped it.
	 */
	private void showStatusText(String message){
		statusText = message;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(message);
		}
	}

	/**
	 * Before API 23 this returns true; from that level on the user has to grant the write-settings
	 * permission in system settings.
	 */
	private boolean canWriteSettings(){
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Records the pending request, then either asks for storage permission, showing a rationale
	 * dialog first when the system says one should be shown, or, if the permission is already
	 * granted, sets the sound at once. The sound group doubles as the permission request code, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void requestStorageForSetting(int soundGroup, int contextItem){
		pendingPermissionGroup = soundGroup;
		pendingPermissionItem = contextItem;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text,
					new DialogInterface.OnClickListener()
					{
						@Override
							public final void onClick(DialogInterface dlgint,
									int which)
							{
								switch (which)
								{
								// The grant request reuses the pending group as its request code.
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat
											.requestPermissions(
													Podcast24783.this,
													new String[]
													{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingPermissionGroup);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// A refusal or any other outcome drops the pending request.
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								}
								default:
								{
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								}
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface dlgint)
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundGroup);
			}
		}
		else
		{
			// Groups other than 1, 2 and 3 set nothing, but still clear the pending fields.
			int soundType = -1;
			switch (soundGroup)
			{
			case 1:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setItemAsSound(contextItem,soundType);
					break;
			case 2:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setItemAsSound(contextItem,soundType);
					break;
			case 3:
					soundType = RingtoneManager.TYPE_ALARM;
					setItemAsSound(contextItem,soundType);
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult checks canWriteSettings again and goes on to the storage step with
	 * the pending group and item.
	 */
	private void requestWriteSettings(final int soundGroup,
		final int contextItem){
		pendingPermissionGroup = soundGroup;
		pendingPermissionItem = contextItem;
		String permissionRequest =
				getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionRequest,
			new DialogInterface.OnClickListener()
			{
			@Override
			public final void onClick(DialogInterface dlgint,
					int which)
			{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
			{
				Intent intent = new Intent(
					Settings.ACTION_MANAGE_WRITE_SETTINGS);
				Uri appUri = Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts");
				intent.setData(appUri);
				// Request code 50 is the one onActivityResult matches.
				startActivityForResult(intent, 50);
				break;
			}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
						default:
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dlgint)
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType){
		String result = null;
		switch (soundType){
		case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
		case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
		case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
		default:
				throw new IllegalArgumentException("Invalid type: " +
					soundType);
		}
		return result;
	}

	/**
	 * Checks in turn that storage is mounted, that a list exists, that the index is valid, that
	 * the item is not a live stream, and, for ringtones, that the device has a phone radio. When
	 * every check passes it starts SetRingtoneService with the item, the folder and the type; each
	 * failed check shows a long toast instead.
	 */
	private void setItemAsSound(int contextItem, int soundType){
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(contextItem))
				{
					item = playlist
							.getItem(contextItem);
				}
				if (item != null)
				{
					// Live streams are refused first, since there is no fixed file to set.
					if (item.type.isLiveStream())
					{
						String text = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
						Toast.makeText(this, text, Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasPhoneRadio() &&
						RingtoneManager.TYPE_RINGTONE ==
							soundType)
					{
						Toast
								.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the list's current index, looks the item up through the adapter and, if the service is
	 * bound, gives it the list and starts PLAY with that index. The current index is set even when
	 * no item or service is found.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)
					adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
				if (cacheService != null)
				{
					// Saved progress of 0 or more is sent as SEEK_TO, so an episode stopped part
					// way resumes there; after a rewind the progress is 0 and play starts at the
					// beginning.
					int progress = cacheService.getProgress(item.uri);
					if (progress >= 0)
					{
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
					}
				}
				startService(intent);
				// Dropped so that the next status text looks the view up again.
				titleView = null;
				// Binding uses the same play intent; the flag stops onStart from binding a second
				// time.
				if (!audioBound)
				{
					audioBindRequested = true;
					bindService(intent, audioConnection,Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Defaults to true when no telephony service is available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneRadio(){
		boolean result = true;
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	/**
	 * Restores the track info and refresh state, reads the autoplay index, then either asks the
	 * manager to load a saved expandable list or builds a fixed list from resources at once. If
	 * the manager is already loading or expanding, it only restores the flags and progress and
	 * waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast24783_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean fetchPending = false;
		if (savedInstanceState != null)
		{
			String key = null;
			key = "ShowingTrackInfo";
			showingTrackInfo =
				savedInstanceState.getBoolean(key);
			// Keys here have to match those written in onSaveInstanceState.
			key = "LastBad7Html";
			lastBadHtml = savedInstanceState.getString(key);
			key = "GettingTrackInfo";
			pendingItem =
				(AudioItem) savedInstanceState.getParcelable(key);
			// A fetch that was running before recreation makes the load below ask for age 0.
			if (pendingItem != null)
			{
				fetchPending = true;
			}
			key = "TrackInfoTitle";
			trackInfoTitle =
					savedInstanceState.getString(key);
			key = "TrackInfoAlbum";
			trackInfoAlbum =
					savedInstanceState.getString(key);
			key = "TrackInfoArtist";
			trackInfoArtist =
					savedInstanceState.getString(key);
			key = "TrackInfoYear";
			trackInfoYear =
					savedInstanceState.getString(key);
			key = "TrackInfoShoutcast";
			trackInfoShoutcast =
					savedInstanceState.getString(key);
			key = "TrackInfoDescription";
			trackInfoDescription =
					savedInstanceState.getString(key);
			key = "TrackInfoScrollY";
			trackInfoScrollY =
					savedInstanceState.getInt(key, 0);

			key = "StatusText";
			statusText = savedInstanceState.getString(key);
			if (statusText != null)
			{
				showStatusText(statusText);
			}

			key = "StartProgressWhenActionReady";
			refreshInProgress =
				savedInstanceState.getBoolean(key);
			key = "NeedRefreshAction";
			refreshNeeded =
				savedInstanceState.getBoolean(key);
			key = "PlaylistIsExpandable";
			playlistExpandable =
				savedInstanceState.getBoolean(key);
		}

		Intent intent = getIntent();
		if(intent != null){
			// -1 when the extra is missing, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// A load or expand already in progress is not started a second time.
		if (!Podcast24783_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Podcast24783_track_types,
					R.array.Podcast24783_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// 24 * 3600 * 1000 = 86,400,000 ms, one day, passed as the allowed age of the
				// saved list; 0 is passed when track info was showing or being fetched.
				long maxAgeMillisec = 24 * 3600 * 1000;
				if(showingTrackInfo ||
					fetchPending)
				{
					maxAgeMillisec = 0;
				}
				loadPlaylist(maxAgeMillisec);
			}
			else
			{
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path =
					"Podcast24783/podcast_playlist_407387_214224_24783";
				// A list that does not need expanding is built directly from the four resource
				// arrays and shown without a manager round trip.
				expander = expander.fromResources(this,
					R.array.Podcast24783_track_files,
					R.array.Podcast24783_track_titles,
					R.array.Podcast24783_track_descriptions,
					R.array.Podcast24783_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else{
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Podcast24783_track_types,
					R.array.Podcast24783_track_files);
				// Only a fresh start recomputes this; after recreation the flags restored from the
				// bundle stand.
				refreshNeeded = playlistExpandable;
			}
			if (Podcast24783_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// The volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display banner and content ads.
		AdLoader.loadBanner(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));

		// Stores the display rotation at creation.
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Play, pause and stop go to the service as intents. Prev and next go to the service only when
	 * it plays this list; otherwise they move the list's own current index and redraw. Repeat
	 * cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
							2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast24783");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When another list is playing, these buttons move this list's selection only and
				// leave playback alone.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
			}
			else if (id == R.id.indicator_repeat)
			{
				// Example: from ONE_TRACK one tap sets ALL_TRACKS and shows the toast for
				// repeating all songs.
				Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (loopMode)
				{
				case OFF:
						loopMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(loopMode, getString(R.string.repeating_current_song));
						break;
				case ONE_TRACK:
						loopMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(loopMode, getString(R.string.repeating_all_songs));
						break;
				case ALL_TRACKS:
						loopMode = Playlist.RepeatMode.OFF;
						setRepeatMode(loopMode, getString(R.string.repeat_is_off));
						break;
				default:
						break;
				}
			}
		}
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		// Display the banner and content ads.
		AdLoader.loadBanner(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ads show only if the shared policy allows them for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds(){
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle(){
		return getString(R.string.Podcast24783_activity_title);
	}

	@Override
	protected final String getActivityType(){
		return "Podcast";
	}

	@Override
	public final String[] getActivityClasses(){
		return getResources().
				getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isHomeActivity(){
		return false;
	}

	/**
	 * -1 is ignored; any other value is remembered in lastTrackIndex.
	 */
	@Override
	protected final void onPositionChanged(int option, int error)
	{
		if (option != -1)
		{
			lastTrackIndex = option;
		}
	}

	/**
	 * Opens the episode screen for the tapped index through the interstitial ad helper; negative
	 * indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index){
		if (index < 0)
		{
			return;
		}
		Intent detailIntent = new Intent(this,
			Podcast24783_Episode.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", index);
		// The list travels through the manager's static slot, because the intent carries only
		// TRACK_INDEX.
		Podcast24783_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, detailIntent));
	}

	/**
	 * Builds the per-row menu. Group ids encode the action and item ids carry the row index, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int item)
	{
		if (playlist == null || !playlist.isValidIndex(item))
		{
			return;
		}
		AudioItem selected = playlist.getItem(item);
		if (selected != null)
		{
			menu.setHeaderTitle(selected.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without the cache service, only the share entry can be added.
		if(cacheService != null){
			// For remote, non-live items with no local file: download-and-play (11) and download
			// (12) unless already queued, downloading, downloaded or playing, download-and-play
			// also not while streaming; cancel (13) while downloading; stream (14) unless busy.
			if (selected != null && selected.isRemote()
					&& !selected.isLiveStream()
					&& !cacheService.hasLocalFile(selected.uri))
			{
				if(downloadAllowed){
					CacheItem.CacheStatus downloadStatus =
						cacheService.getStatus(selected.uri);
					if (downloadStatus != CacheItem.CacheStatus.QUEUED
						&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
						&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
						&& downloadStatus != CacheItem.CacheStatus.PLAYING)
					{
						if (cacheService.getStatus(selected.uri)
							!= CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, item, 0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, item, 0,
							R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getStatus(selected.uri)
					== CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, item, 0,
						R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status = cacheService.getStatus(
					selected.uri);
				if (status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING)
				{
					menu.add(14, item, 0,
						R.string.audio_context_menu_stream);
				}
				boolean samePlaylist = false;
				if (audioService != null)
				{
					samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				}
				// Pause (16) only while the service plays this row; stop (17) while playing or
				// paused; rewind (18) when the position is past 0 or, for any other row, when its
				// saved progress is past 0.
				boolean isCurrentItem = (samePlaylist &&
					playlist.isCurrentIndex(item));
				if (isCurrentItem && audioService.isPlaying())
				{
					menu.add(16, item, 0,
						R.string.audio_context_menu_pause);
				}
				if (isCurrentItem && (audioService.isPlaying()
					|| audioService.isPaused()))
				{
					menu.add(17, item, 0,
						R.string.audio_context_menu_stop);
					if (audioService != null && audioService
						.getPosition() > 0)
					{
						menu.add(18, item, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService
					.getProgress(selected.uri) > 0)
				{
					menu.add(18, item, 0,
						R.string.audio_context_menu_rewind);
				}
			}
			else{
				// Local or cached items use the list's recorded playback state: play (15) unless
				// this row is playing, pause while playing or preparing, stop unless stopped,
				// rewind as above, and delete (19) when a local file exists.
				boolean samePlaylist = false;
				if (audioService != null)
				{
					samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				}
				boolean isCurrentItem = (samePlaylist &&
					playlist.isCurrentIndex(item));
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if(!isCurrentItem ||
					playbackState != AudioService.PlaybackState.Playing){
					menu.add(15, item, 0, R.string.audio_context_menu_play);
				}
				if(isCurrentItem){
					if(playbackState == AudioService.PlaybackState.Playing ||
						playbackState == AudioService.PlaybackState.Preparing){
						menu.add(16, item, 0,
							R.string.audio_context_menu_pause);
					}
					if(playbackState != AudioService.PlaybackState.Stopped){
						menu.add(17, item, 0,
							R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService
						.getPosition() > 0)
					{
						menu.add(18, item, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if(cacheService.getProgress(selected.uri) > 0){
					menu.add(18, item, 0,
						R.string.audio_context_menu_rewind);
				}
				if (selected != null && cacheService.hasLocalFile(
					selected.uri))
				{
					menu.add(19, item, 0,
						R.string.audio_context_menu_delete);
				}
			}
		}
		// Share (group 4) is added for every valid row when sharing is allowed.
		if (shareAllowed)
		{
			menu.add(4, item, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on group id, with the item id as the row index. Handled groups return true;
	 * unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			int group = item.getGroupId();
			boolean playStarted = false;
			switch (group)
			{
			case 1:
				{
					// The write-settings permission comes first, then storage; the flow continues
					// in onActivityResult and onRequestPermissionsResult.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForSetting(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					break;
				}
			case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForSetting(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					break;
				}
			case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForSetting(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					break;
				}
			case 4:
				{
					if (shareAllowed)
					{
						String text = "";
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem selected =
								playlist.getItem(index);
							if (selected != null)
							{
								// Falls back to the app name in listening_to when the episode text
								// is empty.
								text = getNowPlayingText(selected);
								if (text.length() == 0)
								{
									int format = R.string.listening_to;
									String appName =
										AppUtils.getAppName(this, sourceId);
									text = getString(format, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								text = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							text = getString(R.string.error_no_playlist);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
			case 6:
				{
					if (playlist != null)
					{
						AudioItem selected =
								playlist.getItem(index);
						if (selected != null)
						{
							pendingItem = selected;
							showDialog(3);
						}
					}
					break;
				}
			case 11:
				{
					if (playlist != null)
					{
						AudioItem selected =
								playlist.getItem(index);
						if (selected != null && selected.isRemote()
								&& !selected.type.isLiveStream())
						{
							// A fresh request code keeps this pending intent apart from others, so
							// the autoplay after the download starts this episode.
							int requestCode = RequestCodes.next();
							PendingIntent playIntent =
									Podcast24783.createPlayPendingIntent(this, playlist, index,
									selected.title,
										requestCode);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService
										.startDownloadWithAutoplay(selected.uri,
											false, true, playIntent);
								}
								else
								{
									Intent intent =
										new Intent(
											"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										selected.type);
									intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
										true);
									intent.putExtra(
										"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
										playIntent);
									startService(intent);
								}
								// Counted as a play for analytics even though playback waits for
								// the download.
								playStarted = true;
							}
							else
							{
								String text =
									getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, text,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
			case 12:
				{
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(index);
						if (selected != null && selected.isRemote()
									&& !selected.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(selected.uri,false);
							}
							else
							{
								Intent intent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										selected.type);
								final boolean autoPlay = false;
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
										autoPlay);
								startService(intent);
							}
						}
					}
					break;
				}
			case 13:
				{
					if (playlist != null)
					{
						if(cacheService != null){
							AudioItem selected = playlist.getItem(index);
							if (selected != null)
							{
								cacheService.cancelDownload(selected.uri);
							}
						}
					}
					break;
				}
			// Stream (14) and play (15) both go through playTrack.
			case 14:
			case 15:
				{
					playTrack(index);
					playStarted = true;
					break;
				}
			case 16:
				{
					boolean samePlaylist = false;
					if (audioService != null && playlist != null)
					{
						samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentItem = (samePlaylist &&
						playlist.isCurrentIndex(index));
					// Acts only on the row the service is currently on.
					if (isCurrentItem)
					{
						audioService.playerType = 2;
						audioService
								.setActive(true);
						Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
			case 17:
				{
					boolean samePlaylist = false;
					if (audioService != null && playlist != null)
					{
						samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentItem = (samePlaylist &&
						playlist.isCurrentIndex(index));
					if (isCurrentItem)
					{
						audioService.playerType = 2;
						audioService
								.setActive(true);
						Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
			case 18:
				{
					// Rewind: for the row now playing, seek the player to 0 and clear its saved
					// progress; for any other row, just clear saved progress so that playTrack's
					// SEEK_TO starts at 0.
					boolean oldIsPlaying = false;
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index),0);
							}
							oldIsPlaying = true;
						}
						else
						{
							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index),0);
								oldIsPlaying = true;
							}
						}
						if(oldIsPlaying)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
			case 19:
				{
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(index);
						if (selected != null)
						{
							if(cacheService != null){
								// A bound cache deletes directly; otherwise a DELETE intent is
								// sent to the cache service.
								cacheService.deleteItem(selected.uri);
							}
							else{
								Intent intent = new Intent(
									"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
									selected.type);
								startService(intent);
							}
						}
					}
					break;
				}
			default:
				{
					return super.onContextItemSelected(item);
				}
			}
			if (playStarted)
			{
				Analytics.logEvent("Podcast", "Play", "Podcast24783");
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Get prompt text for now playing including track info.
		@param item Item will get Title, Album, Artist, PublishDate.
		@return Prompt text.
	*/
	private String getNowPlayingText(AudioItem item)
	{
		// Builds "title (album, artist, date) type", using only the parts present and formatting
		// the date with abbreviated names, then wraps it in listening_to. Example: title Grace,
		// album Series, a date and no artist give "Grace (Series, date) " followed by the type.
		// With no title, the uri is used instead.
		String text = "";
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = (album != null &&
					album.length() > 0);
				boolean hasArtist = (artist != null &&
					artist.length() > 0);
				boolean hasDate = (date != null &&
					date.length() > 0);
				// The parentheses appear only when at least one of album, artist or date is
				// present.
				if (hasAlbum || hasArtist || hasDate)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", ";
							text += artist;
						}
						if (hasDate)
						{
							Date theDate = DateParser.parse(date);
							text += ", ";
							text +=
								DateUtils.formatDateTime(
									this, theDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasDate)
							{
								Date theDate = DateParser.parse(date);
								text += ", ";
								text += DateUtils.formatDateTime(
										this, theDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if (hasDate)
							{
								Date theDate = DateParser.parse(date);
								text += DateUtils.formatDateTime(
										this, theDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					text += ")";
				}
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.type;
			}
			else
			{
				text = "";
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Even an empty result is wrapped, so callers always receive the formatted listening_to
		// text.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Shows share as an action, and keeps refresh only when the list is expandable; a refresh
	 * requested before the menu existed is started once refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is looked up here because startRefreshProgress and stopRefreshProgress need
		// it to show progress.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.createOptionsMenu(inflater, menu);
		return result;
	}

	/**
	 * goto_current_track is visible only when the service holds this list and it has a current
	 * index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean show = false;
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1)
				{
					show = true;
				}
			}
			item.setVisible(show);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave result false fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int option = item.getItemId();
		boolean result = true;
		switch (option)
		{
		case R.id.refresh:
				// The position is saved before expanding, so the refreshAdapter run after the
				// EXPANDED broadcast scrolls back to it.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24783");
				break;
		case R.id.goto_current_track:
				{
						boolean foundTrack = false;
						if (playlist != null && audioService != null)
						{
							boolean samePlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist());
							int currentTrack = playlist.getCurrentIndex();
							if (samePlaylist && currentTrack != -1)
							{
								foundTrack = true;
								Intent detailIntent = new Intent(this,
									Podcast24783_Episode.class);
								detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								detailIntent.putExtra(
									"TRACK_INDEX",
									currentTrack);
								Podcast24783_PlaylistManager.setCurrentPlaylist(playlist);
								startActivity(detailIntent);
							}
						}
						if (!foundTrack)
						{
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						}
				}
				break;
		case R.id.preferences:
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				}
				break;
		// The shuffle entries are not handled here and go to the superclass.
		case R.id.shuffle_mode_on:
				{
				}
				result = false;
				break;
		case R.id.shuffle_mode_off:
				{
				}
				result = false;
				break;
		case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode loopMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(loopMode, null);
				}
				else
				{
					result = false;
				}
				break;
		case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode loopMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(loopMode, null);
				}
				else
				{
					result = false;
				}
				break;
		case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
					setRepeatMode(loopMode, null);
				}
				else
				{
					result = false;
				}
				break;
		case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
		case R.id.share:
				{
					// While the service is active, uses its now playing text unless it equals
					// no_track, then appends the current item's type; otherwise builds text from
					// the list's current item; with nothing found, falls back to listening_to with
					// the app name.
					String text = "";
					if (audioService != null && audioService.isActive())
					{
						String source = audioService.getNowPlayingText();
						if (source != null && source.length() > 0)
						{
							if (!source.equals(getString(R.string.no_track)))
							{
								text = getString(R.string.listening_to, source);
							}
						}
						AudioItem selected = audioService.getCurrentItem();
						if (selected != null)
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += selected.type;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = getNowPlayingText(playlist.getCurrentItem());
					}
					if (text.length() == 0)
					{
						int format = R.string.listening_to;
						String appName =
							AppUtils.getAppName(this, sourceId);
						text = getString(format, appName);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;
		default:
				result = false;
				break;
		}
		// Unhandled items, including refused repeat changes with no list, are passed on.
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Dialog 2 copies the track info fields into its view, showing each section only when its text
	 * is non-empty. Dialog 3 starts the fetch that suits the item: live stream metadata, asset
	 * file info, or remote info. Every fetch ends in showTrackInfo, which swaps dialog 3 for
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			switch (id) {
			case 2:
					// Each section below follows the same rule: heading, divider and text are
					// shown together when the field has text and all three are hidden otherwise.
					if (showingTrackInfo && trackInfoView != null)
					{
						TextView titleView =
							(TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							String text = null;
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								text = trackInfoTitle;
							}
							else
							{
								text = getString(R.string.track_has_no_title);
							}
							titleView.setText(text);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null)
							{
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null)
							{
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView =
							(TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null)
							{
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null)
							{
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView =
							(TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null)
							{
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null)
							{
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null)
							{
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null)
							{
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView =
							(TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after layout, when the text
									// height is known; it restores the offset saved in
									// onSaveInstanceState.
									scrollView.post(new Runnable()
										{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
					break;
			case 3:
					if (pendingItem != null)
					{
						final AudioItem item = pendingItem;
						// Live streams get server metadata; other items get file info from the
						// asset or the remote uri.
						if (item.type.isLiveStream())
						{
							if (isDifferentFromLastBad(item.uri))
							{
								pendingItem = item;
								TrackInfoTask.Listener callback =
									new TrackInfoTask.Listener()
										{
										@Override
										public void onTrackInfo(TrackInfo2 info)
										{
											// An empty result marks this stream, so a later
											// request shows empty info at once instead of fetching
											// again.
											if (info == null || info == TrackInfo2.empty())
											{
												lastBadHtml = item.uri;
											}
											showTrackInfo(item, info);
										}
										};
								Downloader downloadTask =
									new Downloader(callback);
								infoTask = downloadTask;
								downloadTask.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, TrackInfo2.empty());
							}
						}
						else
						{
							pendingItem = item;
							TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener()
									{
									@Override
									public void onTrackInfo(TrackInfo2 info)
									{
										showTrackInfo(item, info);
									}
									};
							if (item.isAsset())
							{
								AssetInfoTask assetTask =
									new AssetInfoTask(callback);
								infoTask = assetTask;
								try
								{
									String source =
											item.uri;
									String folder =
											playlist != null ? playlist.folder : null;
									// Example: folder "audio" and uri "ep1.mp3" give
									// "audio/ep1.mp3"; a null or empty folder uses the uri as it
									// is.
									String assetPath = source;
									if (folder != null && !"".equals(
											folder))
									{
										assetPath = folder;
										assetPath += "/";
										assetPath += source;
									}

									assetTask.execute(
										getAssets()
												.openFd(assetPath));
								}
								catch (IOException e)
								{
									// When the asset cannot be opened, the fetch is dropped and
									// empty info is shown through the handler.
									e.printStackTrace();
									infoTask = null;
									pendingItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
											{
											@Override
											public final void run()
											{
												showTrackInfo(item, TrackInfo2.empty());
											}
										});
									}
								}
							}
							else
							{
								RemoteInfoTask remoteTask =
									new RemoteInfoTask(callback);
								infoTask = remoteTask;
								remoteTask.execute(item.uri);
							}
						}
					}
					else
					{
						// With no pending item, as after recreation without one, the progress
						// dialog is simply closed.
						if (handler != null)
						{
							handler.post(new Runnable()
								{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					break;
			}
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps its view in trackInfoView for
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
	 * fetch and removes the dialog, so it is created fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			LayoutInflater inflater;
			AlertDialog.Builder builder;
			switch (id) {
			case 2:
					inflater = LayoutInflater.from(this);
					View v = inflater.inflate(R.layout.audio_track_info, null);
					// Kept so that onPrepareDialog and onSaveInstanceState can reach its child
					// views.
					trackInfoView = v;
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(v);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
							@Override
							public final void onClick(DialogInterface dlg, int which)
							{
								showingTrackInfo = false;
							}
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
							});
					dialog = builder.create();
					break;
			case 3:
					ProgressDialog dlg = new ProgressDialog(this);
					dialog = dlg;
					dlg.setMessage(getString(R.string.getting_track_info));
					dlg.setIndeterminate(true);
					// Cancelling removes the dialog only while a task exists.
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							@Override
							public final void onCancel(DialogInterface dlg)
							{
								final TrackInfoTask task = infoTask;
								if (task != null)
								{
									task.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
					});
					break;
			default:
					dialog = super.onCreateDialog(id);
				}
			return dialog;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground, so restoreScrollPosition
	 * can find it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen: if it is now granted, continue with the
		// storage step for the pending sound; otherwise drop the request.
		if (requestCode == 50)
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (pendingPermissionGroup != -1 &&
					pendingPermissionItem != -1)
				{
					requestStorageForSetting(pendingPermissionGroup,
						pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes equal sound groups; a granted result sets the pending item's sound, and the
	 * pending fields are cleared in every case, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
		case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
		case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
						.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem,
							RingtoneManager.TYPE_ALARM);
				}
				break;
		default:
				super.onRequestPermissionsResult(requestCode, permissions,
													grantResults);
				break;
		}
		// Cleared after every outcome, so a stale index cannot be reused by a later grant.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror those read in onCreate. pendingItem is stored only while a fetch is running, and
	 * the scroll offset only while dialog 2 is open and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		String key = null;

		if (pendingItem != null)
		{
			key = "GettingTrackInfo";
			outState.putParcelable(key, pendingItem);
		}
		key = "LastBad7Html";
		outState.putString(key, lastBadHtml);

		key = "ShowingTrackInfo";
		outState.putBoolean(key, showingTrackInfo);
		// The scroll offset is read from the live view so it matches what the user sees.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					key = "TrackInfoScrollY";
					outState.putInt(key, trackInfoScrollY);
				}
			}
		}
		key = "TrackInfoTitle";
		outState.putString(key, trackInfoTitle);
		key = "TrackInfoAlbum";
		outState.putString(key, trackInfoAlbum);
		key = "TrackInfoArtist";
		outState.putString(key, trackInfoArtist);
		key = "TrackInfoYear";
		outState.putString(key, trackInfoYear);
		key = "TrackInfoShoutcast";
		outState.putString(key, trackInfoShoutcast);
		key = "TrackInfoDescription";
		outState.putString(key, trackInfoDescription);

		key = "StartProgressWhenActionReady";
		outState.putBoolean(key, refreshInProgress);
		key = "NeedRefreshAction";
		outState.putBoolean(key, refreshNeeded);
		key = "PlaylistIsExpandable";
		outState.putBoolean(key, playlistExpandable);

		key = "StatusText";
		outState.putString(key, statusText);
	}

	/**
	 * Binds the audio service with a START action, starts and binds the cache service or merges
	 * the cache files again when it is already bound, and registers each of the four local
	 * receivers once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		// Skipped when a bind from playTrack or an earlier onStart is still pending.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarted)
		{
			// The cache service is started as well as bound, and BIND_IMPORTANT raises its
			// priority while bound.
			cacheStarted = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// On a repeat start the same select-then-merge order is kept as in the connection
			// callback.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24783_cache.dat");
		}

		// Each receiver is created only when null; onStop nulls them after unregistering, so each
		// start registers exactly one of each.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcast.registerReceiver(cacheReceiver,filter);
			}
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver,filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			String action = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver,filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver,filter);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves an expandable list, cancels the sync task, unbinds audio, detaches the cache from the
	 * adapter, asks the cache service to save, unbinds it and unregisters every receiver. The
	 * adapter loses its cache before the unbind so that no row reads from a service being
	 * released.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes do not overlap.
		if(playlistExpandable){
			boolean starting = Podcast24783_PlaylistManager.isSavingOrExpanding(this);
			if (!starting)
			{
				savePlaylist();
			}
		}
		// Cancelled so that a running sync does not write statuses after the cache service is
		// unbound.
		final CacheSyncTask cacheTask = cacheSyncTask;
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}
		// Runs before the unbind below, while cacheService is still set.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels any running track info fetch so its callback does not open dialogs on a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		final TrackInfoTask infoTask = this.infoTask;
		if (infoTask != null)
		{
			infoTask.cancel(true);
			this.infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * For expandable lists, reads the manager's last status when the screen returns: EXPANDED
	 * means expand again, and SAVED means load the file with the one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status =
				Podcast24783_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}
}
