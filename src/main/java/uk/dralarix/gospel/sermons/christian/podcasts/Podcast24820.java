/*
 * Shows the episode list of one podcast playlist, drives a bound audio playback service and a
 * bound download-cache service, and keeps the rows in step with both through local broadcasts.
 * onStart binds both services and registers four receivers; onStop saves the playlist, cancels the
 * cache sync task, unbinds and unregisters in turn. The playlist is either built at once from
 * resource arrays or requested from a playlist manager service. That service loads a saved JSON
 * file or expands the resources, then answers with broadcasts that replace `playlist`, hand it to
 * the audio service and rebind the adapter. The `playlist`, `audioService` and `audioCacheService`
 * fields are shared by receivers, a background sync task and the UI handlers, and each may be null
 * until its load or connection finishes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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
 * Row clicks and context-menu requests come from the list adapter through the implemented listener
 * interfaces. Transport buttons arrive through onClick, and options-menu and context-menu
 * selections are dispatched by item and group IDs.
 */
public class Podcast24820 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Handles the playlist manager's replies: a loaded or expanded list becomes the current
	 * playlist, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before `playlist` is replaced, so the comparison is against the list
				// shown until now. It stays true when the service is bound and either has no
				// playlist or holds this same one. Example: the service is playing another
				// podcast's list, so the value becomes false and that list is left in place.
				boolean restartTrack = true;
				if (audioService==null) restartTrack = false;
				else if (audioService.getPlaylist()!=null && audioService.getPlaylist().isSamePlaylist(playlist)==false) restartTrack = false;

				// Each incoming playlist gets repeat OFF and the order from getPlaybackOrder,
				// overriding whatever the saved file held.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				Playlist newPlaylist = Podcast24820_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// This runs before setupEpisodeList so the current index taken from the
					// service's current item is already set when the adapter is rebound, and so a
					// pending autoplay started there finds the service holding this list.
					syncServicePlaylist(playlist);
					setupEpisodeList();
					// The manager reads the list from its static current-playlist slot, which
					// savePlaylist fills before asking for the JSON file to be written.
					savePlaylist();

					if (restartTrack)
					{
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value that every play intent built in this
						// class carries.
						audioService.playerType = 2;
					}
					// Forces onPrepareOptionsMenu to run again, so the go-to-current-track item is
					// shown or hidden for the new list.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager could not supply a saved list, so the playlist is rebuilt from
				// resources; the PLAYLIST_EXPANDED or ERROR branch then finishes the job.
				expandPlaylist();
				return;
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, but without savePlaylist here: expandPlaylist
				// already asks the manager to save after expanding through its
				// SAVE_AFTER_EXPANDING extra.
				boolean restartTrack = true;
				if (audioService==null) restartTrack = false;
				else if (audioService.getPlaylist()!=null && audioService.getPlaylist().isSamePlaylist(playlist)==false) restartTrack = false;

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaybackOrder();
				Playlist newPlaylist = Podcast24820_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupEpisodeList();

					if (restartTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// Ends the spinner that expandPlaylist started; this happens even when the manager
				// returned no playlist.
				hideRefreshIndicator();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds an enum constant name; valueOf throws
				// IllegalArgumentException for text that names no constant.
				String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (text!=null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
					// Only an expansion failure needs handling, so that a failed refresh does not
					// leave the spinner running.
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies cache service broadcasts: it redraws rows for status changes, shows toasts for
	 * deletions and errors, and starts a cache sync once one of this screen's cache files has
	 * loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Each row shows its own cache status, so any status change redraws the whole
				// list. `episodeList` is set in onCreate before onStart registers this receiver.
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter!=null) adapter.notifyDataSetChanged();
			}
			else if (
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
					)
			{
				// File downloaded successfully.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && playlist!=null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && playlist!=null)
				{
					// indexOfUri returns -1 when the deleted file belongs to no track of this
					// playlist; such deletions show no toast.
					int index = playlist.indexOfUri(fromUri);
					if (index!=-1)
					{
						Toast.makeText(Podcast24820.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (text!=null)
				{
					// Only the shared cache file and this podcast's own file, the two names
					// selected and merged in onStart and in cacheConnection, start a sync.
					// Example: FILENAME "Podcast24820_cache.dat" starts a new CacheSyncTask, while
					// any other file name is ignored.
					if (text.equals("audio_cache.dat") ||
						text.equals("Podcast24820_cache.dat")
						)
					{
						// The field keeps the most recently started task so that onStop can cancel
						// it.
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask!=null) cacheSyncTask.execute();

						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter!=null) adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// Null or empty messages are dropped, so only text the service actually supplied
				// appears as a long toast.
				if (message!=null && message.length()>0)
				{
					Toast.makeText(Podcast24820.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two result actions of the ringtone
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
	 * Turns playback broadcasts into row redraws, seek bar and time updates, and status-line
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only react to the service while it is playing this activity's playlist.
			if (isPlayingThisPlaylist()==false) return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter!=null) adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates need a seek bar reference; onStop sets `progressBar` to null,
				// and the time view is then looked up lazily and cached on first use.
				if (progressBar!=null)
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					if (currentTimeView==null) currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView!=null) currentTimeView.setText(TimeFormatter.format(position));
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
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				// showStatus also stores the text in `statusText`, so the message is saved with
				// the instance state and shown again after recreation.
				if (message!=null) showStatus(message);
			}
		}
	}

	/**
	 * Static, so the setting is shared by every instance; while true the context menu offers
	 * download entries for remote tracks that are not cached.
	 */
	private static boolean showDownloadOptions = true;

	private int flagsX = ~0x20000000;
	private int flagsY = ~0x20000000;

	/**
	 * Assigned in onCreate; receivers, click handlers and onStop read it without null checks.
	 */
	protected RecyclerView episodeList;
	protected LinearLayoutManager episodeLayoutManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding becomes true when bindService is called and is cleared only in onStop. It
	 * stops onStart from binding a second time before onServiceConnected has set serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Same pair of guards for the cache service connection.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * The list this screen shows. Manager broadcasts replace it, and playerConnection adopts the
	 * service's own instance when the service already holds the same list.
	 */
	private Playlist playlist;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * A single reused toast, so quick taps through the repeat modes replace the message instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text.
	 */
	int lastTrackIndex = -1;

	/**
	 * Static gate asked by shouldShowAds; it is shared by every instance of this activity.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * The ringtone, notification and alarm context actions (groups 1 to 3) run only while their
	 * flag is true; share (group 4) is governed by canShare.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Hold the permission request code (1 to 3) and the track's list position while the
	 * write-settings and storage dialogs are open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Created on the UI thread during construction, so runnables posted from metadata callbacks
	 * run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Inflated in onCreateDialog for dialog 2 and read in onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * progressStartPending decides whether the refresh menu item is kept. refreshActionPending
	 * records a spinner request made before that item existed. autoPlayPending asks
	 * setupEpisodeList or the connection to start the first track, and playlistExpandable marks a
	 * list the manager loads and expands.
	 */
	private boolean autoPlayPending, progressStartPending, refreshActionPending, playlistExpandable;
	/**
	 * Track-info dialog state, saved with the instance state so an open dialog is rebuilt with the
	 * same text and scroll offset after recreation.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Compared with a live stream's URI in isNewBadHtml to decide whether metadata is fetched.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info dialog 3 is fetching. It is saved as a parcelable, so after recreation
	 * onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;

	private int rotationAtCreate = -1;
	private CacheSyncTask cacheSyncTask;
	private SeekBar progressBar;
	/**
	 * Taken from the "AutoPlayTrack" intent extra; -1 means none, and it is cleared once used so
	 * the track starts only once.
	 */
	private int autoPlayTrackIndex = -1;
	private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView currentTimeView;
    /**
     * Non-null only while the options menu holds the refresh item, that is, when it was built with
     * progressStartPending set.
     */
    private MenuItem refreshMenuItem;
    private int lastVolumeValue;
	private CacheSnapshot trackInfoSource;
    private String statusText;
	private boolean configRetained;

	/**
	 * Clears refreshActionPending as well, so a later onCreateOptionsMenu does not start the
	 * spinner again.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem!=null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshActionPending = false;
	}

	/**
	 * The manager takes the list from its static slot, so setCurrentPlaylist must run before
	 * startService or a stale list would be written.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.SAVE", null, this, Podcast24820_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24820_playlist.json");
		Podcast24820_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With flags 0, Android returns an already existing PendingIntent for the same request code
	 * and an equal intent, keeping that one's extras; callers therefore pass a fresh
	 * RequestCodes.next() value.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackNumber, String trackTitle, int requestCode)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackNumber, trackTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for the audio service with the track index, player type, playlist id,
	 * the manager's action prefix and an optional title. It also adds a PendingIntent that starts
	 * the manager's load of Podcast24820_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int selectedIndex, String trackTitle)
	{
		Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", selectedIndex);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist!=null) playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24820_PlaylistManager.getActionPrefix());
		if (trackTitle!=null && !trackTitle.isEmpty()) playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		Intent intent = Podcast24820_PlaylistManager.createLoadIntent(context, "Podcast24820_playlist.json");
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), intent, 0));
		return playIntent;
	}

	/**
	 * Produces "Title (Album, Artist, date) uri" from whichever parts are non-empty, then wraps it
	 * in the listening_to format. Example: title "Ep 1", no album, artist "Host" and a date give
	 * "Ep 1 (Host, <short date>) <uri>". With no title the URI stands alone, and with neither the
	 * format gets an empty string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if (item!=null)
		{
			if (item.title!=null && item.title.length()>0)
			{
				text = item.title;
				boolean hasAlbum = (item.album!=null && item.album.length()>0);
				boolean hasArtist = (item.artist!=null && item.artist.length()>0);
				boolean hasYear = (item.date!=null && item.date.length()>0);
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += item.album;
						if (hasArtist)
						{
							text += ", ";
							text += item.artist;
						}
						if (hasYear)
						{
							// The date string is parsed by DateParser and printed as a short
							// abbreviated date in the device's locale.
							Date date = DateParser.parse(item.date);
							text += ", ";
							text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						text += item.artist;
						if (hasYear)
						{
							Date date = DateParser.parse(item.date);
							text += ", ";
							text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(item.date);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
				}
				// The title is non-empty on this path, so a space always separates the description
				// from the URI.
				if (text.length()>0) text += " ";
				text += item.uri;
			}
			else if (item.uri!=null && item.uri.length()>0) text = item.uri;
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * The manager receives the maximum accepted age of the saved file. onCreate and onRestart pass
	 * 24*60*60*1000 = 86,400,000 ms, and onCreate passes 0 while a track-info dialog is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.LOAD", null, this, Podcast24820_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24820_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and must switch on `which`; the cancel listener covers
	 * dismissal with back or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	/**
	 * Receives a metadata result and shows dialog 2. The fetch references are cleared at once so
	 * that a recreation from here on does not fetch again, and the dialog work is posted to
	 * mainHandler so it runs on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		metadataTask = null;
		pendingTrackItem = null;

		if (mainHandler!=null)
		{
			mainHandler.post(new Runnable(){
				public void run()
				{
					// Dismisses the "getting track info" progress dialog and discards it, so the
					// next showDialog(3) builds a fresh one.
					removeDialog(3);

					// An identity check against the shared empty instance that onPrepareDialog
					// passes for repeated live-stream URIs; in that case the dialog shows only the
					// item title.
					if (trackInfo==null || trackInfo==TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String sep = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// A song title is added after a blank line. Example: item title "Live" and
						// song "Hymn" give "Live", two line separators, then "Hymn".
						if (trackInfo.getSongTitle().length()>0)
                        {
                            trackInfoTitle += sep;
                        	trackInfoTitle += sep + trackInfo.getSongTitle();
                        }
						// Builds the stream-statistics block: online or offline status, then lines
						// for current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackInfoShoutcast = getString(trackInfo.online!=0? R.string.metadata_status_online: R.string.metadata_status_offline);
						trackInfoShoutcast += sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						trackInfoShoutcast += sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						trackInfoShoutcast += sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						trackInfoShoutcast += sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					// Artist, album and year are cleared on every fill, so values from an earlier
					// dialog never carry over.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					// The first showDialog(2) runs onCreateDialog; every call then runs
					// onPrepareDialog, which copies these fields into the views.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String badHtml)
	{
		boolean result = false;
		if (badHtml!=null && !badHtml.equals(lastBadHtml))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Reads the field once into a local because CacheSyncTask calls this from a background thread
	 * while onStop may set the field to null. A null or empty name gives false without touching
	 * the file system.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		AudioCacheService service = audioCacheService;
		return service!=null && fileName!=null && fileName.length()>0 && new File(service.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected when the lists match.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService!=null && newPlaylist!=null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist!=null)
			{
				Playlist.prepare();
				// When the service's list matches the current one, no index work is needed.
				// Otherwise the new list is handed over only if it is the same playlist, and the
				// current index is realigned.
				if (oldPlaylist.matches(playlist)==false)
				{
					if (oldPlaylist.isSamePlaylist(newPlaylist)==false) return;
					int index = oldPlaylist.getCurrentIndex();
					// Example: the service's list was on index 3 and item 3 of the new list is the
					// service's current item, so 3 is kept. Otherwise the item is searched for in
					// the new list, then its URI, and if neither is found the new list's index is
					// left as it is.
					if (index==-1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())==false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index==-1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's live state into the list, because the context menu reads
				// playbackState from the playlist and not from the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Second step of the set-as-sound flow; `ringtoneType` carries the list position passed from
	 * the context menu. Without storage permission it shows a rationale dialog or asks directly,
	 * and the answer returns in onRequestPermissionsResult under request code 1, 2 or 3.
	 */
	private void requestStoragePermission(int requestingPermission, int ringtoneType)
	{
		pendingPermissionCode = requestingPermission;
		pendingRingtoneType = ringtoneType;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck!=PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplain)
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the parameter because the click arrives
							// after this method has returned.
							ActivityCompat.requestPermissions(Podcast24820.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
				, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestingPermission);
			}
			// The pending values stay set so that onRequestPermissionsResult can still read the
			// position.
			return;
		}

		// We have permission, try again.
		switch (requestingPermission)
		{
		// Request codes 1, 2 and 3 select the ringtone, notification and alarm types that
		// setAsSound receives.
		case 1:
			{
				int type = RingtoneManager.TYPE_RINGTONE;
				setAsSound(ringtoneType, type);
			}
			break;
		case 2:
			{
				int type = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(ringtoneType, type);
			}
			break;
		case 3:
			{
				int type = RingtoneManager.TYPE_ALARM;
				setAsSound(ringtoneType, type);
			}
			break;
		default:
			break;
		}
		// Cleared after a direct success so that a later onActivityResult does not repeat the
		// request.
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	private void showStatus(String message)
	{
		// Stored before being shown so that onSaveInstanceState keeps it even if the title view is
		// not in the layout.
		statusText = message;
		if (trackTitleView==null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView!=null) trackTitleView.setText(message);
	}

    /**
     * Runs in the background and reconciles each cache record of this playlist with the files on
     * storage and with the audio service's state. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            // Taken once into a local, since onStop can set the field to null while this runs.
            AudioCacheService audioCacheService = Podcast24820.this.audioCacheService;
            boolean result = false;
            // With no playlist or no cache service there is nothing to reconcile and the result
            // stays false.
            if (playlist==null || audioCacheService==null)
            {
                if (playlist!=null)
                {
                    audioCacheService = Podcast24820.this.audioCacheService;
                }
            }
            else
            {
                // Files count as present only while external storage is available; autoDownload
                // lets queued items start here.
                boolean cacheFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService!=null)
				{
					// A list other than the service's gets AudioItem.empty() as its current item,
					// so isCurrentList guards every status change tied to the playing track.
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList? audioService.getCurrentItem(): AudioItem.empty();

	                int trackCount = playlist.size();
	                // The loop also stops when onStop cancels the task, leaving the remaining
	                // records as they were.
	                for (int trackNumber=0; trackNumber<trackCount && !isCancelled(); trackNumber++)
	                {
	                    AudioItem item = playlist.getItem(trackNumber);
	                    if (item!=null)
	                    {
	                        String audioUri = item.uri;
	                        boolean isCurrentTrack = item.isSameAs(currentItem);
	                        if (audioCacheService.isCached(audioUri))
	                        {
	                            CacheItem cacheItem = audioCacheService.getItem(audioUri);
	                            // Example: storage is unmounted while a record has fileAvailable
	                            // set. The flag is cleared and the pass reports a change.
	                            if (cacheItem.available)
	                            {
	                                // Drop the flag when storage is unavailable or the file is gone.
	                                if (!(cacheFiles && isCachedFilePresent(cacheItem.fileName)))
	                                {
	                                    audioCacheService.setAvailable(audioUri, false);
	                                    result = true;
	                                }
	                            }
	                            else if (cacheItem.status==CacheItem.CacheStatus.DOWNLOADED)
	                            {
	                                if (cacheFiles && isCachedFilePresent(cacheItem.fileName))
	                                {
	                                    audioCacheService.setAvailable(audioUri, true);
	                                }
	                                else
	                                {
	                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
	                                }
	                                result = true;
	                            }
	                            CacheItem.CacheStatus status = cacheItem.status;
	                            // Queued items start downloading only when downloads are allowed
	                            // and the item is remote and not a live stream.
	                            if (autoDownload && status==CacheItem.CacheStatus.QUEUED)
	                            {
	                                if (item.isRemote() && item.type.isLiveStream()==false)
	                                {
	                                    audioCacheService.startDownload(item.uri, false);
	                                }
	                            }
	                            else if ((status==CacheItem.CacheStatus.PLAYING || status==CacheItem.CacheStatus.STREAMING) && (isCurrentList==false || isCurrentTrack==false))
	                            {
	                                audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
	                                result = true;
	                            }
	                        }
							// The current track's record follows the live service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the record as it is.
							if (isCurrentList && isCurrentTrack)
	                        {
	                            if (audioService.isPlaying())
	                            {
	                                if (audioService.isStreaming()) audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
	                                else audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
	                            	result = true;
	                            }
	                            else if (audioService.isPaused())
	                            {
	                                audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
	                            	result = true;
	                            }
	                        }
	                    }
	                }
				}
				else
				{
	                // Without an audio service only file availability is reconciled, and
	                // `continue` skips records that need no change so they do not set the result.
	                int trackCount = playlist.size();
	                for (int trackNumber=0; trackNumber<trackCount && !isCancelled(); trackNumber++)
	                {
	                    AudioItem item = playlist.getItem(trackNumber);
	                    if (item!=null)
	                    {
	                        String audioUri = item.uri;
	                        if (audioCacheService.isCached(audioUri))
	                        {
	                            CacheItem cacheItem = audioCacheService.getItem(audioUri);
	                            if (cacheItem.available)
	                            {
	                                if (cacheFiles && isCachedFilePresent(cacheItem.fileName)) continue;
	                                audioCacheService.setAvailable(audioUri, false);
	                            }
	                            else
	                            {
	                                if (cacheItem.status!=CacheItem.CacheStatus.DOWNLOADED) continue;
	                                if (cacheFiles && isCachedFilePresent(cacheItem.fileName))
	                                {
	                                    audioCacheService.setAvailable(audioUri, true);
	                                }
	                                else
	                                {
	                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
	                                }
	                            }
	                            // Reached only after setAvailable or setStatus has run, so every
	                            // record that gets here counts as a change.
	                            result = true;
	                        }
	                    }
	                }
				}
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the UI thread; a cancelled or unchanged pass leaves the list as it is.
            if (isCancelled()==false)
            {
                if (changed)
                {
                    if (episodeList!=null)
                    {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

	/**
	 * Selects the position, fetches the same row's item from the adapter, hands the playlist to
	 * the service and starts PLAY, seeking to the saved progress. Without a bound service only the
	 * selection changes.
	 */
	private void playTrack(int position)
	{
		if (playlist!=null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		if (adapter!=null)
		{
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem!=null && audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
			if (audioCacheService!=null)
			{
				int seekTo = audioCacheService.getProgress(audioItem.uri);
				// Only non-negative saved progress is sent, so the service seeks only for tracks
				// with a stored position.
				if (seekTo>=0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Reset so that showStatus looks the title view up again.
			trackTitleView = null;
			// Binds here too when onStart's binding has not connected, so the service's connection
			// delivers its reference.
			if (serviceBound==false)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String soundTypeName(int ringtoneType)
	{
		int nameId = R.string.ringtone;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position is valid, the track
	 * is not a live stream and, for ringtones only, that the device has telephony. It then starts
	 * SetRingtoneService with the item, the playlist folder and the type. Example: position 5 on a
	 * three-track list fails isValidIndex and shows the item error toast.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()==false)
		{
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist==null)
		{
			Toast.makeText(Podcast24820.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
		if (audioItem==null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (audioItem.type.isLiveStream())
			{
				String type = soundTypeName(ringtoneType);
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
			}
			else if (isCellularCapable()==false && ringtoneType==RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist this screen builds or loads; the value
	 * starts as SEQUENTIAL, and that is what it returns.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playbackOrder==null)
		{
			if (playlist!=null)
			{
				playbackOrder = playlist.shuffleMode;
			}
			else if (audioService!=null)
			{
				playbackOrder = audioService.getShuffleMode();
			}
			else playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playbackOrder;
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered in
	 * refreshActionPending and onCreateOptionsMenu replays it.
	 */
	private void showRefreshIndicator()
	{
		boolean delay = true;
		if (refreshMenuItem!=null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delay = false;
		}
		refreshActionPending = delay;
	}

	/**
	 * Puts an empty expander-built playlist with path, MANUAL source, order, repeat OFF and item
	 * class into the manager's static slot. It then sends the four resource array IDs and the file
	 * name with a request to save after expanding, and turns on the refresh spinner.
	 */
	private void expandPlaylist()
	{
		// Uses the application context for the intent, so the request does not hold a reference to
		// this activity.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24820_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24820/podcast_playlist_407387_214224_24820";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820_Episode";
		Podcast24820_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24820_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24820_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24820_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24820_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24820_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the playlist and cache, then
	 * restores the saved scroll position and runs any pending autoplay. Example:
	 * autoPlayTrackIndex 4 with the service stopped plays track 4, and the index is reset to -1
	 * whether or not it played.
	 */
	private void setupEpisodeList()
	{
		if (episodeList==null) return;
		PlaylistAdapter adapter = null;
		if (episodeList.getAdapter()==null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24820);
			episodeList.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter!=null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService!=null) adapter.setCache(audioCacheService);
			}
		}
		restoreScrollPosition();

		if (playlist!=null && audioService!=null)
		{
			if (autoPlayTrackIndex>=0)
			{
				boolean isTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// A paused service on the same list is not restarted, so autoplay never overrides
				// playback the user paused in this playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isTheSameList))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending==false)
			{
				// No autoplay was requested, so nothing else needs doing and autoPlayPending stays
				// false.
				return;
			}
			else
			{
				boolean isTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isTheSameList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saved under "listIndex" by saveScrollPosition; without a saved value the list starts at
	 * position 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs!=null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (episodeLayoutManager!=null) episodeLayoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, together
	 * with the playlist's playback state name and current index. commit writes synchronously
	 * before expandPlaylist starts.
	 */
	private void saveScrollPosition()
	{
		if (episodeLayoutManager!=null)
		{
			int listIndex = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex==-1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs!=null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist!=null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
	 * named preferences file, and shows the message through the reused toast; a null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService!=null) audioService.setRepeatMode(mode);
		if (playlist!=null) playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message!=null && message.length()>0)
		{
			if (toast==null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast!=null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onPositionChanged(int previousValue, int newValue)
	{
		// A previous value of -1 is ignored, so lastVolumeValue keeps the last real position.
		if (previousValue!=-1) lastVolumeValue = previousValue;
	}

	@Override
	protected boolean isHomeActivity()
	{
		return false;
	}

	/**
	 * False whenever the service or the playlist is missing; receivers and the prev/next buttons
	 * use it to decide whether the service or the local list is driven.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean serviceIsPlayingTheSameList = false;
		if (audioService!=null && playlist!=null)
		{
			serviceIsPlayingTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return serviceIsPlayingTheSameList;
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast24820_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		String adGroup = "none";
		// The ad group "none" is what the shared gate is asked about.
		return adGate.isAllowed(this, adGroup);
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

    @Override
    public void loadAds()
    {
        super.loadAds();
        // Loads the banner into the content ad container after the base class's own ads.
        LinearLayout contentAdRoot = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdRoot);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// 50 is the request code used by requestWriteSettings when opening the system
		// write-settings screen.
		case 50:
			if (canWriteSettings())
			{
				// We have permission, try again.
				if (pendingPermissionCode!=-1 && pendingRingtoneType!=-1) requestStoragePermission(pendingPermissionCode, pendingRingtoneType);
			}
			else
			{
				// Permission refused.
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
        if (v==null) return;
        int id = v.getId();
        if (id==R.id.play)
        {
            // Play hands the playlist to the service and starts at the list's current index, or at
            // 0 when there is no playlist.
            if (audioService!=null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist!=null)? playlist.getCurrentIndex(): 0;
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", startIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);

                Analytics.logEvent("Podcast", "Play", "Podcast24820");
            }
        }
        else if (id==R.id.pause)
        {
            if (audioService!=null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.stop)
        {
            if (audioService!=null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id==R.id.prev)
        {
            // When the service is playing this list it moves the track itself; otherwise only the
            // local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist!=null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id==R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist!=null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id==R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode newOrder = getPlaybackOrder();
            if (newOrder==Playlist.ShuffleMode.SEQUENTIAL)
            {
                newOrder = Playlist.ShuffleMode.SHUFFLE;
            }
            else
            {
                newOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else if (id==R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time. A missing
            // playlist counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
            {
            case OFF:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                String message = getString(R.string.repeating_current_song);
                setRepeatMode(repeat, message);
                break;
            case ONE_TRACK:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                setRepeatMode(repeat, message);
                break;
            case ALL_TRACKS:
                repeat = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                setRepeatMode(repeat, message);
                break;
            default:
                break;
            }
        }
	}

	/**
	 * Sets up the list, restores dialog and status state from the bundle, reads the autoplay
	 * request, then picks how the playlist arrives. With an idle manager and an expandable list it
	 * asks for the saved file; with a non-expandable list it builds one from resources at once;
	 * while the manager is busy it waits for its broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24820_activity_title);
		episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        episodeLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(episodeLayoutManager);

		boolean keepTrackInfo;
		if (savedInstanceState!=null)
		{
			// Key names must match those written in onSaveInstanceState; a pending metadata fetch
			// also counts as keeping the dialog.
			keepTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = keepTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem!=null) keepTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the restored status text again in the title view.
			if (statusText!=null) showStatus(statusText);

			// These keys are written in onSaveInstanceState under the same pairing, so each flag
			// is restored into the field it was saved from.
			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			progressStartPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else keepTrackInfo = false;

		// Check if autoplay is enabled. We will start/resume the service
		// when the playlist and the track cache have been loaded.
		Intent intent = getIntent();
		if (intent!=null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean serviceIntent = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (Podcast24820_PlaylistManager.isLoadingOrExpanding(this)==false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24820_track_types, R.array.Podcast24820_track_files);
			if (playlistExpandable)
			{
				progressStartPending = true;
				// A saved file up to 24*60*60*1000 = 86,400,000 ms old is accepted normally; while
				// a track-info dialog is being restored 0 is passed instead.
				if (trackInfoShowing!=true && keepTrackInfo!=true) loadPlaylist(24*60*60*1000L);
				else loadPlaylist(0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24820/podcast_playlist_407387_214224_24820";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast24820_track_files, R.array.Podcast24820_track_titles, R.array.Podcast24820_track_descriptions, R.array.Podcast24820_track_types);
				filled.source = Playlist.PlaylistSource.MANUAL;
				filled.shuffleMode = getPlaybackOrder();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820_Episode";
				playlist = filled.build();
				// A list built here gets no manager broadcast, so the adapter is set up directly.
				setupEpisodeList();
			}
		}
		else
		{
			if (savedInstanceState==null)
			{
                // Without a bundle these flags were never restored, so they are recomputed from
                // the resource arrays.
                progressStartPending = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24820_track_types, R.array.Podcast24820_track_files);
			}
			// Shows the spinner for an expansion already running in the manager.
			if (Podcast24820_PlaylistManager.isExpanding(this)==true) showRefreshIndicator();
		}

		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdRoot = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdRoot);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) rotationAtCreate = display.getRotation();
	}

	/**
	 * Builds the per-track menu: each entry's item ID is the list position and its group ID the
	 * action that onContextItemSelected dispatches on. Remote tracks that are not cached get
	 * download, stream, pause, stop and rewind choices; other tracks get play, pause, stop, rewind
	 * and delete.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist!=null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item!=null)
			{
				menu.setHeaderTitle(item.title);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService!=null)
			{
				boolean isPlayingThis = true;
				if (
						item!=null &&
						item.isRemote() &&
						item.isLocalFile()==false &&
						audioCacheService.isCached(item.uri)==false
						)
				{
					if (showDownloadOptions)
					{
						boolean canDownload = false;
						if (audioCacheService!=null)
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while
							// streaming. Example: a STREAMING track shows only the plain download
							// entry.
							canDownload = status!=CacheItem.CacheStatus.QUEUED && status!=CacheItem.CacheStatus.DOWNLOADING
									&& status!=CacheItem.CacheStatus.DOWNLOADED && status!=CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri)!=CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService!=null && audioCacheService.getStatus(item.uri)==CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (audioCacheService!=null)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = status!=CacheItem.CacheStatus.STREAMING && status!=CacheItem.CacheStatus.DOWNLOADING
								&& status!=CacheItem.CacheStatus.DOWNLOADED && status!=CacheItem.CacheStatus.PLAYING;
					}
					if (canStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					boolean serviceIsPlayingTheSameList = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist());
					// The track counts as playing only when the service holds this list and the
					// position is its current index.
					if (serviceIsPlayingTheSameList==false || playlist.isCurrentIndex(position)==false) isPlayingThis = false;
					if (isPlayingThis && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService!=null && audioService.getPosition()>0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri)>0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean serviceIsPlayingTheSameList = audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (serviceIsPlayingTheSameList==false || playlist.isCurrentIndex(position)==false) isPlayingThis = false;
					// Uses the state copied into the playlist by syncServicePlaylist, not a live
					// query of the service.
					AudioService.PlaybackState playerState = playlist.playbackState;
					if (isPlayingThis==false || playerState!=AudioService.PlaybackState.Playing)
					{
						// Play is offered unless this exact track is the one currently Playing.
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingThis)
					{
						if (playerState==AudioService.PlaybackState.Playing || playerState==AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState!=AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService!=null && audioService.getPosition()>0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri)>0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for tracks with a cache record.
					if (item!=null && audioCacheService.isCached(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the list position set in onCreateItemContextMenu; -1 marks an entry that
		// did not come from that menu.
		int position = item.getItemId();
		if (position==-1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 opens the "getting track info" dialog; onPrepareDialog for dialog 3 then starts
		// the fetch for pendingTrackItem.
		if (groupId==6)
		{
			if (playlist!=null)
			{
				AudioItem track = playlist.getItem(position);
				if (track!=null)
				{
					pendingTrackItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case 1:
			if (canSetRingtone)
			{
				// Write-settings access is checked first, then storage permission, and only then
				// is setAsSound reached with this position.
				if (canWriteSettings()) requestStoragePermission(1, position);
				else requestWriteSettings(1, position);
			}
			break;

		case 2:
			if (canSetNotification)
			{
				if (canWriteSettings()) requestStoragePermission(2, position);
				else requestWriteSettings(2, position);
			}
			break;

		case 3:
			if (canSetAlarm)
			{
				if (canWriteSettings()) requestStoragePermission(3, position);
				else requestWriteSettings(3, position);
			}
			break;

		case 4:
			if (canShare)
			{
				Intent intent = null;
				if (playlist!=null)
				{
					AudioItem playingItem = playlist.getItem(position);
					if (playingItem!=null)
					{
						String text = describeNowPlaying(playingItem);
						if (text.length()==0)
						{
							// Falls back to the app name when no description text was produced.
							text = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
				if (intent!=null) startActivity(intent);
			}
			break;

		case 11:
			if (playlist!=null)
			{
				AudioItem track = playlist.getItem(position);
				if (track!=null && track.isRemote() && track.type.isLiveStream()==false)
				{
					// A fresh request code keeps this PendingIntent from being merged with an
					// earlier one for another track.
					int requestCode = RequestCodes.next();
					PendingIntent startPlayingIntent = buildPendingPlayIntent(this, playlist, position, track.title, requestCode);
					if (startPlayingIntent!=null)
					{
						// Uses the bound service directly when available; otherwise the DOWNLOAD
						// intent starts the service with the same autoplay intent as an extra.
						if (audioCacheService!=null)
						{
							audioCacheService.startDownloadWithAutoplay(track.uri, false, true, startPlayingIntent);
						}
						else
						{
							Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", startPlayingIntent);
							startService(intent);
						}
						Analytics.logEvent("Podcast", "Play", "Podcast24820");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if (playlist!=null)
			{
				AudioItem track = playlist.getItem(position);
				if (track!=null && track.isRemote() && track.type.isLiveStream()==false)
				{
					if (audioCacheService==null)
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.startDownload(track.uri, false);
					}
				}
			}
			break;

		case 13:
			if (playlist!=null && audioCacheService!=null)
			{
				AudioItem track = playlist.getItem(position);
				if (track!=null)
				{
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case 14:
		// Stream and play share playTrack; the service and cache decide whether the file or the
		// stream is used.
		case 15:
			{
				playTrack(position);
				Analytics.logEvent("Podcast", "Play", "Podcast24820");
			}
			break;

		case 16:
			// Pause and stop are sent only when this row is the service's current track on this
			// list, so a stale menu cannot control another track.
			if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			if (audioService!=null && playlist!=null)
			{
				boolean shouldUpdate = false;
				// For the active track the service seeks to 0 and the saved progress is cleared;
				// for any other track only the saved progress is reset.
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isPlayingThis)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
                    audioService.seekTo(0);
					if (audioCacheService!=null)
					{
						String audioUri = playlist.getUri(position);
						audioCacheService.setProgress(audioUri, 0);
					}
					shouldUpdate = true;
				}
				else if (audioCacheService!=null)
				{
					String audioUri = playlist.getUri(position);
					audioCacheService.setProgress(audioUri, 0);
					shouldUpdate = true;
				}
				if (shouldUpdate)
				{
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter!=null) adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			if (playlist!=null)
			{
				AudioItem track = playlist.getItem(position);
				if (track!=null)
				{
					// Without a bound cache service the deletion is sent as a DELETE intent that
					// starts the service.
					if (audioCacheService==null)
					{
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteItem(track.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		// Dialog 2 shows track info; OK and cancel both clear trackInfoShowing, so a closed dialog
		// is not rebuilt after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id)
				{
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog)
				{
					trackInfoShowing = false;
				}
			})
			.create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
			dialog = new ProgressDialog(this);
			ProgressDialog pd = (ProgressDialog)dialog;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling stops the running fetch, drops the pending track so it is not
					// restarted on recreation, and discards the dialog.
					if (metadataTask!=null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Share is always shown as an action icon while showShareAction is set, and is removed
		// from the menu otherwise.
		if (showShareAction)
		{
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem!=null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem!=null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (progressStartPending)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) showRefreshIndicator();
		}
        else
        {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled so its result does not arrive after the activity is gone;
		// unbinding itself happens in onStop.
		if (metadataTask!=null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; otherwise the episode screen opens after an
		// interstitial, receiving the list through the manager's static slot and the index through
		// TRACK_INDEX.
		if (position<0) return;
		Intent intent = new Intent(this, Podcast24820_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast24820_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		Playlist.RepeatMode repeat;
		switch (item.getItemId())
		{
		case R.id.stop:
			result = true;
			if (audioService!=null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.goto_current_track:
			result = true;
			if (playlist!=null && audioService!=null)
			{
				// Opens the episode screen for the service's current track only when the service
				// holds this list and an index is selected.
				boolean serviceIsPlayingTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int selectedIndex = playlist.getCurrentIndex();
				if (serviceIsPlayingTheSameList && selectedIndex!=-1)
				{
					Intent intent = new Intent(this, Podcast24820_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", selectedIndex);
					Podcast24820_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					// Leaves the switch so the "no current track" toast below is skipped.
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.repeat_mode_off:
			// Without a playlist result stays false and the selection passes on to the base class.
			if (playlist!=null)
			{
				result = true;
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist!=null)
			{
				result = true;
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist!=null)
			{
				result = true;
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
			}
			break;

		case R.id.shuffle_mode_on:
			{
			}
			break;

		case R.id.shuffle_mode_off:
			{
			}
			break;

        case R.id.share:
            result = true;
            String text = "";
            // An active service supplies its now-playing text plus the current item's URI; a title
            // equal to the no_track string is left out. Otherwise the playlist's selected item is
            // described, and empty text falls back to the app name.
            if (audioService!=null && audioService.isActive())
            {
                String title = audioService.getNowPlayingText();
                if (title!=null && title.length()>0 && title.equals(getString(R.string.no_track))==false) text = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem!=null)
                {
                    if (text.length()>0) text += " ";
                    text += currentItem.uri;
                }
            }
            else if (playlist!=null)
            {
                int position = playlist.getCurrentIndex();
                if (position!=-1)
                {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    text = describeNowPlaying(playlistItem);
                }
            }
            if (text.length()==0)
            {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            break;

		case R.id.refresh:
		    result = true;
        	// The scroll position is saved first, so setupEpisodeList can restore it when the
        	// expanded list arrives.
        	saveScrollPosition();
		    expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24820");
		    break;

		case R.id.preferences:
            result = true;
			Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);
			break;

		default:
			break;
		}

        if (result) return result;

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2 the stored fields fill the views, with each optional section hidden when
		// empty. For dialog 3 the metadata fetch for pendingTrackItem starts.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			if (trackInfoShowing && trackInfoView!=null)
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle!=null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					trackTitle.setText((trackInfoTitle!=null && trackInfoTitle.length()>0)? trackInfoTitle: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and value move together between VISIBLE and GONE, so an empty
				// field leaves no gap.
				if (trackInfoArtist!=null && trackInfoArtist.length()>0)
				{
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (valueView!=null)
					{
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null) heading.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (valueView!=null) valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0)
				{
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (valueView!=null)
					{
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null) heading.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (valueView!=null) valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0)
				{
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (valueView!=null)
					{
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null) heading.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (valueView!=null) valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
				{
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (valueView!=null)
					{
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading!=null) heading.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (valueView!=null) valueView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0)
				{
					if (heading!=null) heading.setVisibility(View.VISIBLE);
					if (lineView!=null) lineView.setVisibility(View.VISIBLE);
					if (valueView!=null)
					{
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview!=null)
						{
							// Posted so the scroll happens after the description text is laid out;
							// scrolling earlier has no content height to scroll into.
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading!=null) heading.setVisibility(View.GONE);
					if (lineView!=null) lineView.setVisibility(View.GONE);
					if (valueView!=null) valueView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			final AudioItem item = pendingTrackItem;
			if (item!=null)
			{
				// Live streams are fetched with Downloader only when their URI differs from
				// lastBadHtml; otherwise the title-only dialog is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){
							@Override
							public void onTrackInfo(TrackInfo2 result)
							{
								showTrackInfo(item, result);
							}
						};
						Downloader downloader = new Downloader(listener);
						metadataTask = downloader;
						downloader.execute(item.uri);
					}
					else showTrackInfo(item, TrackInfo2.empty());
				}
				else
				{
					pendingTrackItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){
						@Override
						public void onTrackInfo(TrackInfo2 result)
						{
							showTrackInfo(item, result);
						}
					};

					AudioItem trackItem = item;
					// Assets are read through a file descriptor opened here, and all other URIs go
					// to RemoteInfoTask.
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try
						{
							String assetsPath = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Asset paths sit under the playlist folder. Example: folder "f" and
							// URI "a.mp3" open "f/a.mp3", while a null or empty folder opens
							// "a.mp3".
							if (playlistFolder!=null && "".equals(playlistFolder)==false) assetsPath = playlistFolder + "/" + assetsPath;
							AssetFileDescriptor fd = getAssets().openFd(assetsPath);
							assetTask.execute(fd);
						} catch (IOException e)
						{
							// A missing asset clears the fetch state and removes the progress
							// dialog, so it does not stay on screen with nothing running.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (mainHandler!=null)
							{
								mainHandler.post(new Runnable(){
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
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						metadataTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else if (mainHandler!=null)
			{
				// With no pending track there is nothing to fetch, so the progress dialog is
				// removed.
				mainHandler.post(new Runnable(){
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Uses the same rule as the go-to-current-track action: the service holds this list and an
		// index is selected.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent!=null)
        {
			boolean visible = false;
			int selectedIndex = -1;
			if (playlist!=null && audioService!=null)
			{
				boolean serviceIsPlayingTheSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				selectedIndex = playlist.getCurrentIndex();
				if (serviceIsPlayingTheSameList && selectedIndex!=-1) visible = true;
			}
			gotoCurrent.setVisible(visible);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int ringtoneType;
		switch (requestCode) 
		{
		// Codes 1 to 3 come from requestStoragePermission, and the stored position is used once
		// the permission is granted.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted. Queue up the ringtone copy.
				ringtoneType = pendingRingtoneType;
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			else
			{
				// Permission denied or request cancelled.
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted. Queue up the ringtone copy.
				ringtoneType = pendingRingtoneType;
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			else
			{
				// Permission denied or request cancelled.
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted. Queue up the ringtone copy.
				ringtoneType = pendingRingtoneType;
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
			}
			else
			{
				// Permission denied or request cancelled.
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared for every request code, granted or not.
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed here; EXPANDED triggers a new expansion, SAVED
		// reloads a file up to 86,400,000 ms old, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast24820_PlaylistManager.readStatus(this);
	        if (status==PlaylistStatus.EXPANDED)
	        {
	        	expandPlaylist();
	        }
	        else if (status==PlaylistStatus.SAVED)
	        {
	            loadPlaylist(24 * 60 * 60 * 1000L);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending track is written only when a fetch is running, which is how onCreate knows
		// to restart it.
		if (pendingTrackItem!=null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored value is saved.
		if (trackInfoShowing && trackInfoView!=null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v!=null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keys pair with the reads in onCreate: refreshActionPending under
		// "StartProgressWhenActionReady", progressStartPending under "NeedRefreshAction".
		outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		outState.putBoolean("NeedRefreshAction", progressStartPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

        // Reads the play mode from preferences on every start.
        streamMode = PodcastPreferences.getPlayMode(this);
		// The binding flag keeps a second bind from starting while the first connection is still
		// pending.
		if (serviceBound==false && serviceBinding==false)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound==false && cacheServiceBinding==false)
		{
			cacheServiceBinding = true;
			Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, and BIND_IMPORTANT is requested for
			// the binding.
			startService(audioIntent);
			bindService(audioIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService!=null)
		{
			// An already bound service reloads the shared cache and merges this podcast's cache;
			// the LOADED broadcast for these names then starts a sync.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24820_cache.dat");
		}

		// Each receiver is created and registered only when absent, matching onStop, which
		// unregisters it and sets it back to null.
		if (cacheReceiver==null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver!=null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver==null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver!=null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver==null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver==null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24820.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver!=null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves only expandable lists, and only while the manager is neither saving nor expanding,
		// so a running job is not overlapped.
		if (playlistExpandable && Podcast24820_PlaylistManager.isSavingOrExpanding(this)==false)
		{
            savePlaylist();
		}
		
		if (cacheSyncTask!=null)
		{
			// Cancelling stops the background loop and keeps onPostExecute from touching the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter podcastAdapter = (PlaylistAdapter)episodeList.getAdapter();
		if (podcastAdapter!=null)
		{
			// The adapter lets go of the cache before the cache service is unbound.
			podcastAdapter.setCache((CacheSnapshot)null);
		}
		
		// Runs before the field is set to null, because the service reference is passed in.
		AudioCacheService.requestSaveCache(Podcast24820.this, audioCacheService);
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the view references stops position updates from writing to views while the
		// activity is stopped.
		trackTitleView = null;
		progressBar = null;
		hideRefreshIndicator();
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Flipped on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean timeVisible = false;

	// Toggles the current time's visibility on each tick.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable(){
    	public void run()
    	{
    		if (currentTimeView!=null)
	   		{
	   			currentTimeView.setVisibility(timeVisible?View.VISIBLE:View.INVISIBLE);
	   			timeVisible = !timeVisible;
	       	}
    	}
    });

	// Define runnable to update state periodically.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
	       	if (audioService!=null)
	       	{
	       		if (progressBar!=null)
	       		{
	       			int position = audioService.getPosition();
	       			if (position!=-1)
		       		{
	       				progressBar.setProgress(position);
	       				if (currentTimeView==null) currentTimeView = (TextView)findViewById(R.id.time_current);
	       				if (currentTimeView!=null)
	       				{
	       					currentTimeView.setText(TimeFormatter.format(position));
	       				}
		       		}
	       			else
	       			{
	       				progressBar.setProgress(position);
	       				if (currentTimeView==null) currentTimeView = (TextView)findViewById(R.id.time_current);
	       				if (currentTimeView!=null) currentTimeView.setText("0:00");
	       			}
	       			if (audioService.isPlaying())
	       			{
	       				progressBar.postDelayed(progressUpdater, 1000);
	       			}
	       		}
	       	}
		}
	};
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out the service through its serviceRef; onStop unbinds from this
			// connection.
			ServiceBinder binder = (ServiceBinder)service;
	        audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			if (playlist!=null && audioService!=null)
			{
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist!=null && updatedPlaylist.size()!=0)
				{
					// A non-empty service list that is the same playlist replaces the local
					// instance, keeping the service's index and state. An empty or missing service
					// list receives this screen's list instead.
					if (playlist.isSamePlaylist(updatedPlaylist))
					{
						playlist = updatedPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
						if (adapter!=null) adapter.setPlaylist(updatedPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
		
				// A sync runs on every connect so cache statuses match the service's current
				// track.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask!=null) cacheSyncTask.execute();

				// A pending autoplay runs here when the service connects after the list was set
				// up.
				if (autoPlayTrackIndex>=0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending==true)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Recomputes the go-to-current-track item now that the service is known.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; `audioService` keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
	        audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first and this podcast's file is merged into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24820_cache.dat");
			// Activates the service only when it is on this list.
			if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) audioService.setActive(true);

			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter!=null) adapter.setCache(audioCacheService);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask!=null) cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;

			trackInfoSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			// The adapter drops the cache so rows stop reading from a service that is gone.
			if (adapter!=null) adapter.setCache((CacheSnapshot)null);
		}
	};

	/**
	 * Before Android M writing system settings needs no runtime grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		// Check if app can set/write to settings.
		boolean canWriteNow;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			canWriteNow = Settings.System.canWrite(Podcast24820.this);
		}
		else canWriteNow = true;
		return canWriteNow;
	}

	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE; a missing manager also counts as
	 * capable.
	 */
	private boolean isCellularCapable()
	{
		boolean result = true;

		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr!=null && telMgr.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) result = false;
		return result;
	}

    /**
     * Stores the request code and position, then asks whether to open the system write-settings
     * screen for this package; the return arrives in onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestingPermission, int ringtoneType)
    {
    	pendingPermissionCode = requestingPermission;
    	pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}
		, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
