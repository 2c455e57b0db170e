/*
 * Lists one podcast's episodes in a RecyclerView and controls playback, downloads, sharing and
 * ringtone setting through two bound services: an audio service for playback and a cache service
 * for downloaded files. The playlist is either built straight from resource arrays or, when those
 * arrays describe expandable sources, obtained from a playlist manager service that loads, expands
 * and saves it in the background and answers with local broadcasts. onStart binds both services
 * and registers four receivers, and onStop saves, unbinds and unregisters them. The service
 * connections, the receivers and CacheSyncTask share the playlist, adapter and cache-status fields
 * and keep them consistent.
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
 * Shows a list of remote audio files
 */
public class Podcast24914
	extends AndromoActivity
	implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{

	/**
	 * Requests understood by the playlist manager service. loadPlaylist, savePlaylist and
	 * expandPlaylist each send one with startService and the same JSON filename extra, so all
	 * three work on one saved file for this podcast.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.action.SAVE";

	/**
	 * Replies from the playlist manager. PlaylistManagerReceiver is registered for all five in
	 * onStart and acts on LOADED, NOT_LOADED, EXPANDED and ERROR; SAVED is received but needs no
	 * action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914.PlaylistManager.broadcast.ERROR";

	/**
	 * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
	 * playlist row in the item id, and onContextItemSelected switches on the group id. Groups 11
	 * and 13 to 19 are written as literals in both methods, so a new constant must not reuse any
	 * of those numbers.
	 */
	static final int CONTEXT_MENU_SET_RINGTONE = 1;
	static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	static final int CONTEXT_MENU_SET_ALARM = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_SHOW_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD = 12;

	/**
	 * Last row reported through onPositionChanged; reports of -1 are ignored, so the previous
	 * value survives them.
	 */
	private int selectedIndex;

	/**
	 * The playlist shown in the list. It is replaced when the manager reports a loaded or expanded
	 * playlist, and by the audio service's own instance when the service connects holding the same
	 * playlist, after which the activity and the service share one object.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to showStatusText; saved in the instance state so onCreate can show it
	 * again after recreation.
	 */
	private String statusText;
	/**
	 * Ids for the activity-managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Passed to AppUtils.getActivityName to build the fallback share text; nothing in this class
	 * assigns it.
	 */
	int sourceId = -1;

	/**
	 * Set when cacheConnection connects and cleared in onStop. While it is null, download,
	 * download-and-play and delete requests are sent to the cache service as intents instead of
	 * direct calls.
	 */
	private AudioCacheService cacheService;
	private CacheSnapshot cacheSource;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar progressBar;
	private TextView currentTimeView;

	/**
	 * Static gate for the two download entries in the item context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * The most recently started CacheSyncTask. A new task replaces the reference on each service
	 * connection and on each LOADED cache broadcast, and onStop cancels whichever task is stored.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed by
	 * whichever of refreshList and the audio service connection first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to play row 0 when no explicit track was given; onCreate starts it as false and both
	 * autoplay paths clear it once handled.
	 */
	private boolean autoPlayFirst;

	// These are set before using the SetRingtoneService so that if write settings
	// permission is not granted we can request it and re-try once it has been granted
	private int permissionRequest = -1;
	/**
	 * Both stay -1 when no request is pending; they are reset once the request completes or the
	 * user declines.
	 */
	private int pendingItemPosition = -1;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * True when the track resources describe a playlist that the manager must expand. It decides
	 * whether onCreate loads from the saved file, whether onStop saves and whether onRestart
	 * reloads, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh spinner can be requested before the options menu exists. showRefreshAction then
	 * only sets startProgressWhenReady, and onCreateOptionsMenu expands the item once it has found
	 * it; needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private LocalBroadcastManager broadcastManager;

	/**
	 * cacheServiceBinding marks that bindService was called and cacheServiceBound that the
	 * connection arrived. onStart binds only while both are false, and onStop clears both after
	 * unbinding.
	 */
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;

	private int unsetBits = -536870913;
	private int unsetBitsCopy = -536870913;
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads may be shown.
	 */
	private static AndromoActivity.AdGate preferenceHelper = new AndromoActivity.AdGate();
	private boolean audioServiceBinding = false;
	private boolean audioServiceBound = false;
	/**
	 * Feature switches read by the menus. The ringtone, notification and alarm actions do nothing
	 * while their switch is false; shareItemEnabled controls the share entry of the item menu and
	 * shareOptionEnabled the share item of the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Created once and reused, so repeated repeat-mode changes replace the shown message instead
	 * of queueing one toast per tap.
	 */
	private Toast toast = null;

	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Each blinkTimer tick applies the current value to the time view and then flips it, so the
	 * time alternates between shown and hidden on successive ticks.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * the info task callbacks run on that thread and may touch dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	// An in-progress request for track info
	AudioItem pendingItem;

	/**
	 * Contents of the track info dialog. They are fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry them across recreation; showingTrackInfo is true from
	 * showDialog until the dialog is closed with OK or cancelled.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the LastBad7Html key; isNewBadHtml compares a stream uri with it
	 * before a stream info request is started.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	private TextView titleView;

	/**
	 * When the audio service connects, the activity reconciles playlists. If the service has no
	 * playlist or an empty one, it takes this one; if it already holds the same playlist, the
	 * activity switches to the service's instance and gives it to the adapter; a different
	 * playlist is left untouched. A cache sync then runs and any pending autoplay starts, and the
	 * options menu is rebuilt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// An empty service playlist is treated like none, so the service takes this list
				// and is marked active for player type 2.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// Adopting the service's instance keeps its current index and playback state,
					// so the list immediately shows what is playing.
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// Autoplay needs both the playlist and the service, so it is started here or in
				// refreshList, whichever sees both first. An explicit track wins over
				// autoPlayFirst, and both requests are cleared so playback starts only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// The go-to-current-track item depends on the service, so onPrepareOptionsMenu must
			// run again now that it exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; audioService itself is set to null in
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects the shared cache file and merges this podcast's
	 * own cache file into it; then the audio service is reactivated if it plays this playlist, the
	 * adapter starts reading download statuses from the service, and a CacheSyncTask reconciles
	 * those statuses with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The same selection and merge is repeated in onStart when the service is already
			// bound, so both paths see the same cache contents.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24914_cache.dat");

			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
		public final void onServiceDisconnected(ComponentName name)
		{
			// After an unexpected disconnect the adapter stops reading statuses from the service,
			// so rows no longer show download state.
			cacheServiceBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Ticked by BlinkTimer; it does nothing until showCurrentTime has looked up the time view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time text, then reposts itself once a
	 * second while the service is playing. When playback stops the chain ends, so it must be
	 * posted again to resume updates.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && progressBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has no position; the text then reads 0:00.
				if (position != -1)
				{
					progressBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					showCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Also clears startProgressWhenReady, so an options menu created later does not start the
	 * spinner again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sends a SAVE request for this podcast's playlist file. The playlist is not put into the
	 * intent; it is passed through the manager's static current playlist, which therefore has to
	 * be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Podcast24914_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24914_playlist.json");
		Podcast24914_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Audio service related code

	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode)
	{
		// Wraps the play intent for the cache service's autoplay. Flags are 0, so a call with a
		// request code already in use would return the existing pending intent with its old
		// extras; callers pass a fresh code from RequestCodes.next.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, itemIndex, title), 0);
	}

	/**
	 * Builds a PLAY request for the audio service carrying the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and an optional title. It
	 * also embeds a pending LOAD intent for this podcast's saved playlist file, which when sent
	 * asks the playlist manager to load that file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24914_PlaylistManager.getActionPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24914_PlaylistManager.createLoadIntent(context, "Podcast24914_playlist.json");
		// A fresh request code per call keeps this load intent from replacing one handed out
		// earlier.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds share text in the form title (artist, album, date) uri inside the listening_to
	 * string, leaving out missing parts. Example: title Sermon, no artist, album Series and a date
	 * give Sermon (Series, date) uri; with no title only the uri is used, and a null item gives an
	 * empty description inside the template.
	 */
	private String describeItem(AudioItem item)
	{
		String itemDescription = "";
		if (item != null)
		{
			itemDescription = item.title;
			if (itemDescription != null && itemDescription.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if ((hasArtist || hasAlbum || hasDate))
				{
					itemDescription += " (";
					if (hasArtist)
					{
						itemDescription += artist;
						if (hasAlbum)
						{
							itemDescription += ", " + album;
						}
						if (hasDate)
						{
							// The parsed date is used without a check, so this relies on
							// DateParser.parse returning a Date for every non-empty date string.
							Date mp3Date = DateParser.parse(date);
							itemDescription += ", " + DateUtils.formatDateTime(this,
								mp3Date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						itemDescription += album;
						if (hasDate)
						{
							Date mp3Date = DateParser.parse(date);
							itemDescription += ", " + DateUtils.formatDateTime(this,
								mp3Date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date mp3Date = DateParser.parse(date);
						itemDescription += DateUtils.formatDateTime(this,
							mp3Date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					itemDescription += ")";
				}
				// Once there is a title, the uri always follows it after a space.
				itemDescription += itemDescription.length() > 0 ? " " + item.uri : item.uri;
			}
			else
			{
				// Without a title, a null or empty uri leaves the description empty.
				itemDescription = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Sends a LOAD request for the saved playlist file; maxAgeMs is passed as the age limit for
	 * that saved copy. onCreate passes one day, or 0 when it is restoring a track info dialog, and
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Podcast24914_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24914_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	// The same listener handles both the OK and the Cancel button
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Callers tell the two buttons apart by comparing which with BUTTON_POSITIVE; the cancel
		// listener covers dismissal with the back key or a touch outside.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Receives stream info results. It clears the pending request state at once, then on the UI
	 * handler closes the progress dialog, fills the dialog fields and shows the info dialog. Real
	 * info adds the song title under the item title and a status block of online state, listener
	 * counts and bitrate; null or empty info shows only the item title and description.
	 */
	private void prepareTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Comparing with TrackInfo2.empty() by reference catches the empty result that
					// onPrepareDialog passes for a stream it skips.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String lineEnd = System.getProperty("line.separator");
						String notes = trackInfo.getSongTitle();
						// Example: item Live with song Hymn gives Live, two line separators, then
						// Hymn; an empty song title leaves just Live.
						trackInfoTitle = notes.length() > 0 ? item.title + lineEnd + lineEnd + trackInfo.getSongTitle() : item.title;
						String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineEnd;
						status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
							trackInfo.maxListeners) + lineEnd;
						status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd;
						status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd;
						status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = status;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
	 * a preferences file opened by name, and shows message only when it is non-empty. The options
	 * menu passes null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// This file is opened by name rather than through getPreferences, so other screens opening
		// the same name read the same repeat mode.
		SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			// The toast is created with empty text once and only its text changes on later calls.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri always yields false.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Records the request, then either runs the action at once when storage write permission is
	 * already held, or asks for it. When a rationale is needed, a confirm dialog comes first;
	 * otherwise the system prompt opens directly. The request code (1 ringtone, 2 notification, 3
	 * alarm) comes back in onRequestPermissionsResult, which finishes the action with
	 * pendingItemPosition.
	 */
	private void requestStoragePermission(int request, int itemPosition)
	{
		permissionRequest = request;
		pendingItemPosition = itemPosition;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								// The stored field is used, not the parameter, because the click
								// arrives later than the call.
								ActivityCompat.requestPermissions(Podcast24914.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
							}
							else
							{
								permissionRequest = -1;
								pendingItemPosition = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequest = -1;
							pendingItemPosition = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// Permission already held: the request code is mapped to a RingtoneManager type and the
		// action runs now, then the pending state is cleared.
		switch (request)
		{
			case 1:
				setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequest = -1;
		pendingItemPosition = -1;
	}

	/**
	 * The title view is looked up lazily and cached; playTrackAt and onStop clear the cache so the
	 * next call looks it up again.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Prepares a newly loaded playlist before it replaces the service's one. If the service holds
	 * a playlist that neither matches the current list nor is the same playlist as the new one,
	 * nothing changes and the service keeps its own. Otherwise the current index may be carried
	 * over, the playback state is copied, and the service gets the new list as player type 2; a
	 * service with no playlist gets it directly.
	 */
	private void syncWithAudioService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service's list still matches the current one, the new list keeps its
				// own index and only the playback state is copied.
				if (!audioPlaylist.matches(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// Example: the service is on row 3 but the reloaded list has one item inserted
					// at the top. Row 3 of the new list is a different item, so the current item
					// is searched, first as an item and then by uri, and found at 4; if neither
					// search finds it, or there is no current item, the index is -1.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that isValidIndex rejects leaves the new list's own current index
					// in place.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so rows of the new list show whether the service is playing, paused or
				// stopped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Used when Settings.System.canWrite reports no access. The confirm dialog opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * with the storage permission step; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int request, int itemPosition)
	{
		permissionRequest = request;
		pendingItemPosition = itemPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// The package name in the data uri must match this app's package, or the
						// system screen opens for another app.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, 50);
					}
					else
					{
						permissionRequest = -1;
						pendingItemPosition = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequest = -1;
					pendingItemPosition = -1;
				}
			});
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row holds
	 * an item, that it is not a live stream and, for ringtones only, that the device has a phone;
	 * the first failed check shows its toast and stops. When all pass, SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setAsSound(int itemPosition, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// hasMobileNetwork treats a missing telephony service as having a phone, so
					// only a reported phone type of NONE blocks ringtones.
					if (!hasMobileNetwork() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Marks index as current, then, when the adapter has an item there and the service is
	 * connected, hands the playlist to the service and sends PLAY for that row. Nothing is played
	 * when either is missing, although the current index has already changed.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so before refreshList has created the adapter
		// nothing can be played.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				// A saved progress of 0 or more is sent as SEEK_TO so playback resumes where it
				// stopped; rewind in the context menu sets it back to 0.
				int progress = cacheService.getProgress(audioItem.uri);
				if (progress >= 0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Forces showStatusText to look up the title view again.
			titleView = null;
			// The PLAY intent is reused for binding when the service is not bound yet, so the
			// connection callback runs after playback was requested.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types used by setAsSound; any other type
	 * throws.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The time view is looked up on first use and cached; blinkTimer uses the same field.
	 */
	private void showCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands the manager an empty playlist description through its static current playlist, then
	 * sends the resource array ids for files, titles, descriptions and types so the manager fills
	 * the list in the background and saves it afterwards. The refresh spinner runs until
	 * PlaylistManagerReceiver sees EXPANDED or an expansion error.
	 */
	private void expandPlaylist()
	{
		// Start the background playlist expansion. Once the expansion is finished then the new playlist is displayed
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Podcast24914_PlaylistManager.class);
		// The path, source, shuffle mode, repeat mode and episode class set here must match those
		// used in onCreate for a fixed playlist, so both routes produce comparable playlists.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24914/podcast_playlist_407387_214224_24914";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914_Episode";
		Podcast24914_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast24914_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast24914_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast24914_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast24914_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24914_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist and
	 * cache, then restores the saved scroll position. With both playlist and service present it
	 * handles a pending autoplay, and both autoplay requests are cleared whether or not playback
	 * starts.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, cacheService, R.layout.podcast_list_row_podcast24914));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of this same playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist this activity builds, expands or reloads.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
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

	/**
	 * Reads listIndex from the activity's own preferences with a default of 0, so a first visit
	 * starts at the top.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			int index = state.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state and current
	 * index. Called in onPause and before a refresh, since refreshList restores the position after
	 * the list is replaced.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (for example an empty list) is stored as 0.
			if (index == -1) index = 0;
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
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
	 * True only when the service is connected and holds this same playlist. The prev and next
	 * buttons and AudioServiceReceiver use it to decide whether the service concerns this list.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Android 6 related permission code

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from M onward; earlier systems are treated as
		// granting access.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony service counts as having a phone; only a reported phone type of NONE
	 * counts as none.
	 */
	private boolean hasMobileNetwork()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise remembers the request
	 * so onCreateOptionsMenu can start it.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Opens the episode screen for the tapped row after an interstitial ad; negative indexes are
	 * ignored. CLEAR_TOP brings back an episode screen already in the task instead of stacking
	 * another.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;

		Intent intent = new Intent(this, Podcast24914_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen receives the playlist through the manager's static, so it is set
		// before the launch.
		Podcast24914_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Called by the superclass with a new position; -1 is skipped so selectedIndex keeps the last
	 * real row.
	 */
	@Override
	protected final void onPositionChanged(int index, int flags)
	{
		if (index != -1)
		{
			selectedIndex = index;
		}
	}

	/**
	 * Builds the menu for one row; each entry carries the action as group id and the row as item
	 * id. Remote items without a local file get download, cancel, stream, pause, stop and rewind
	 * entries based on the cache status; other items get play, pause, stop, rewind and delete
	 * entries based on the playlist state. With the cache service unbound only share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without the cache service no status is known, so no download or playback entry is
		// offered.
		if (cacheService != null)
		{
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
				&& !cacheService.hasLocalFile(audioItem.uri))
			{
				if (downloadEnabled)
				{
					CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
					// Example: status NONE or STOPPED offers download, while QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING hide it. Download-and-play is also hidden while
					// STREAMING, but plain download stays.
					boolean canDownload = status != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload)
					{
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered only while a download is running, independent of
				// downloadEnabled.
				if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
					&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
					&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream)
				{
					menu.add(14, index, 0, R.string.audio_context_menu_stream);
				}
				// The service must hold this same playlist and be on this row before pause, stop
				// or a live rewind can be offered.
				boolean isPlaylistCurrentlyPlaying = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isSameTrack = isPlaylistCurrentlyPlaying
					&& playlist.isCurrentIndex(index);
				// Pause needs the service to be playing this row; stop also accepts paused. Rewind
				// then needs a position above 0, and for any other row it needs saved cache
				// progress above 0.
				if (isSameTrack && audioService.isPlaying())
				{
					menu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				if (isSameTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isPlaylistCurrentlyPlaying = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isSameTrack = isPlaylistCurrentlyPlaying
					&& playlist.isCurrentIndex(index);
				// The state comes from the playlist's playbackState, which syncWithAudioService
				// copies from the service.
				AudioService.PlaybackState state = playlist.playbackState;
				if (!isSameTrack || state != AudioService.PlaybackState.Playing)
				{
					menu.add(15, index, 0, R.string.audio_context_menu_play);
				}
				if (isSameTrack)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items the cache holds as a local file.
				if (audioItem != null && cacheService.hasLocalFile(audioItem.uri))
				{
					menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added for any row, even when the cache service is unbound.
		if (shareItemEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses()
	{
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
		return getString(R.string.Podcast24914_activity_title);
	}

	/**
	 * The decision is made by the shared AdGate for the key none.
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return preferenceHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * permission is checked again rather than trusting resultCode; when granted and a request is
	 * still pending, the storage step follows, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		if (requestCode == 50)
		{
			// Write settings permission granted - continue with the storage permission request
			if (canWriteSettings())
			{
				if (permissionRequest != -1 && pendingItemPosition != -1)
				{
					requestStoragePermission(permissionRequest, pendingItemPosition);
				}
			}
			else
			{
				// No permission to write settings - forget pending stuff
				permissionRequest = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Prev and next go through the service only when it holds this
	 * playlist; otherwise they just move this playlist's current index and redraw the rows. The
	 * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
	 * step.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play always gives the service this playlist, replacing whatever it was playing,
				// and plays the current row or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
				startService(intent);
				Analytics.logEvent("Podcast", "Play", "Podcast24914");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// Pause and stop are sent to the service even when it plays another playlist, whereas
			// prev and next are not.
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode)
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

	/**
	 * Reads the action from the group id and the row from the item id, both set in
	 * onCreateItemContextMenu. Items from other menus and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuIndex = item.getItemId();

		// An item id of -1 cannot be a row, so such items are passed on unchanged.
		if (menuIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int index = menuIndex;
		int action = item.getGroupId();

		Intent intent;
		switch(action)
		{
			// Ringtone, notification and alarm first need write-settings access and then storage
			// permission; both routes end in setAsSound for the chosen row.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Share text comes from describeItem; if it is empty the generic listening text with
			// the activity name is used instead.
			case CONTEXT_MENU_SHARE:
				if (shareItemEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = describeItem(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppUtils.getActivityName(this, sourceId));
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual info request.
			case CONTEXT_MENU_SHOW_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this pending PLAY intent distinct from
						// earlier ones. When the cache service is unbound, the same request goes
						// as a DOWNLOAD intent with the autoplay extras, which also starts the
						// service; otherwise the bound service is called directly.
						int code = RequestCodes.next();
						PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, index, audioItem.title, code);
						if (pendingIntent != null)
						{
							if (cacheService == null)
							{
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							else
							{
								cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
							}
							Analytics.logEvent("Podcast", "Play", "Podcast24914");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: the same two routes as download-and-play, but with autoplay off and
			// no play intent.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play share one path; playTrackAt decides how the item is played.
			case 14:
			case 15:
				// Stream or play
				playTrackAt(index);
				Analytics.logEvent("Podcast", "Play", "Podcast24914");
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewind seeks the service to 0 only when it is on this row of this playlist, and
			// resets the stored cache progress so a later playTrackAt does not resume through
			// SEEK_TO. The rows are redrawn when either change happened.
			case 18:
				// Rewind to the beginning
				boolean updateNeeded = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						updateNeeded = true;
					}
					// Progress is reset by uri for any row, even one that is not playing.
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						updateNeeded = true;
					}
					if (updateNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							// The cache service is not running - ask the service to delete this uri when it next starts
							intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							// Delete the item immediately
							cacheService.deleteItem(audioItem.uri);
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
	 * Sets up the list, restores dialog and menu state from a saved bundle, then decides how the
	 * playlist is obtained. If the manager is idle, an expandable playlist is loaded from its
	 * saved file and arrives by broadcast, while a fixed one is built from resources at once. If
	 * the manager is busy, its result arrives later by broadcast and only the spinner is shown
	 * while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24914_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Tracks whether any track info dialog is being restored; it changes the age limit passed
		// to loadPlaylist below.
		boolean showingDialog = false;
		if (savedInstanceState != null)
		{
			showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request means the progress dialog was open, so it counts as a dialog
			// being restored.
			if (pendingItem != null)
			{
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showStatusText(statusText);
			}
			// Restoring these flags keeps the spinner and the refresh item consistent when
			// recreation happens during an expansion.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Nothing in the launching intent sets autoPlayFirst, so only an explicit AutoPlayTrack
		// can autoplay from here.
		autoPlayFirst = false;

		// Only need to load the playlist the first time round
		if (!Podcast24914_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The result decides between the manager route and building the list directly from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24914_track_types, R.array.Podcast24914_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day normally; 0 when a track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Get the default playlist defined by the track file and title resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24914/podcast_playlist_407387_214224_24914";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Podcast24914_track_files, R.array.Podcast24914_track_titles,
					R.array.Podcast24914_track_descriptions, R.array.Podcast24914_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914_Episode";
				// A fixed playlist needs no manager round trip, so it is built and shown at once.
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// Without a saved bundle the expandable flag would be unset, so it is computed here;
			// with a bundle the restored value stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24914_track_types, R.array.Podcast24914_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast24914_PlaylistManager.isExpanding(this))
			{
				// Still expanding
				showRefreshAction();
			}
		}
		// Volume keys on this screen adjust music volume instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Both dialogs are managed by the activity, so they return after recreation. The info view is
	 * inflated here once and filled in onPrepareDialog; OK and cancel on the info dialog only
	 * clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running info task and forgets the pending item; when no
				// task is stored the dialog closes without further changes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Adds or removes the share and refresh items. When the refresh item stays and a spinner was
	 * requested before the menu existed, it is started now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set to null when the item is removed, so showRefreshAction and
		// stopRefreshAnimation fall back to the pending flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info task and drops the pending item and the service reference before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Unhandled items, including the two shuffle entries, fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id)
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					// Opens the episode screen for the service's current row only when the service
					// holds this playlist and has a current row; otherwise a toast says there is
					// no current track.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isCurrentPlaylist && index != -1)
					{
						Intent intent = new Intent(this, Podcast24914_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast24914_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// The scroll position is saved first because refreshList restores it after the
			// expanded list arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24914");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text is chosen in order: the service's now-playing text plus the current uri
			// while the service is active, then describeItem for this playlist's current row, then
			// the generic listening text with the activity name.
			case R.id.share:
			{
				String itemDescription = "";
				// A now-playing text equal to the no_track string is treated as none, but the uri
				// of the current item is still added.
				if (audioService != null && audioService.isActive())
				{
					String itemName = audioService.getNowPlayingText();
					if (itemName != null && itemName.length() > 0
						&& !itemName.equals(getString(R.string.no_track)))
					{
						itemDescription = getString(R.string.listening_to, itemName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (itemDescription.length() > 0)
						{
							itemDescription += " ";
						}
						itemDescription += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					itemDescription = describeItem(playlist.getCurrentItem());
				}
				if (itemDescription.length() == 0)
				{
					itemDescription = getString(R.string.listening_to,
						AppUtils.getActivityName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				break;
			}
			case R.id.shuffle_mode_on:
			{
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		// handled is false for unmatched ids and for repeat items chosen without a playlist, so
		// those reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground, so
	 * restoreScrollPosition has a current value.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, fills each section from the fields and hides the heading, rule and text
	 * of every empty section. For the progress dialog, this is where the info request starts,
	 * which means a dialog restored after recreation starts a new request for the saved
	 * pendingItem. Live streams use a stream info task, assets are read from the asset folder and
	 * other items are fetched remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// Ensure that scrollview is restored after the dialog has been displayed
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A copy is taken because the callbacks below clear pendingItem but still need the
			// item.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream uri equal to lastBadHtml skips the network request and shows the
					// dialog with empty stream info.
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								prepareTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					// Passing TrackInfo2.empty() makes prepareTrackInfo show only title and
					// description.
					prepareTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				Downloader.DownloadListener2 loader = new Downloader.DownloadListener2() {
					@Override
					public void onTrackInfo(TrackInfo2 info)
					{
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTask = null;
									pendingItem = null;
									// Null info closes the progress dialog without opening the
									// info dialog.
									if (info != null)
									{
										trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								}
							});
						}
					}

					@Override
					public void onError(String errorMessage, int errorCode)
					{
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTask = null;
									pendingItem = null;
									if (errorMessage != null && errorMessage.length() > 0)
									{
										Toast.makeText(Podcast24914.this, errorMessage, Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				};

				// Assets are opened through the asset manager; an IOException leads to the
				// fallback dialog below.
				if (item.isAsset())
				{
					AssetInfoTask loadTask = new AssetInfoTask(loader);
					trackInfoTask = loadTask;
					try
					{
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder sermons and file a.mp3 give sermons/a.mp3; a null or
						// empty folder leaves a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						loadTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the info dialog still opens with only the
						// item's title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is fetched by uri.
				RemoteInfoTask loadTask = new RemoteInfoTask(loader);
				trackInfoTask = loadTask;
				loadTask.execute(item.uri);
				return;
			}
			// With no pending item there is nothing to fetch; the removal is posted so it runs
			// after this prepare call returns.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Visibility is recalculated on every menu display, since the service and the playlist change
	 * independently.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null)
		{
			// Only allow goto_current_track if this list is for the currently running playlist
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isCurrentPlaylist && index != -1)
				{
					visible = true;
				}
			}
			gotoCurrent.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission and finish the stored action when
	 * the first permission was granted. The pending state is cleared afterwards for every request
	 * code, including codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request
		permissionRequest = -1;
		pendingItemPosition = -1;
	}

	/**
	 * On return to the activity an expandable playlist is refreshed according to the manager's
	 * recorded status: EXPANDED starts a new expansion, and SAVED reloads the saved file with a
	 * one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			// Other statuses leave the current list as it is.
			PlaylistStatus status = Podcast24914_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that the configuration is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and menu state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows, so
		// onPrepareDialog can restore it after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with BIND_AUTO_CREATE and no startService, while the cache service
	 * is both started and bound with BIND_IMPORTANT. The binding flags prevent a second bind while
	 * one is in progress, and each receiver is created and registered only when null, so repeated
	 * starts do not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a preference changed on another screen applies when the user
		// comes back.
		playerMode = PodcastPreferences.getPlayMode(this);

		// If not already bound to a service or the process of binding then start and bind the audio service
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Start the service if necessary and then bind
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// When the cache service is already bound, the cache files are selected and merged again
		// instead of binding.
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast24914_cache.dat");
		}

		// If required, connect with the receivers

		if (audioCacheReceiver == null)
		{
			// Create a filter for the service receiver and register for broadcasts
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			// Local broadcasts carry the default category, so each filter adds it to match them.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			// Create a filter for the service receiver and register for broadcasts
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Create a filter for the service receiver and register for broadcasts
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Create a filter for the service receiver and register for broadcasts
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds the audio service, detaches the cache from the
	 * adapter, asks for the cache to be saved, then unbinds the cache service and unregisters
	 * every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipping the save while the manager is busy avoids queueing a second write of the same
		// file.
		if (playlistExpandable && !Podcast24914_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the local service
		if (audioServiceBound)
		{
			// The binding flag is cleared together with the bound flag so the next onStart binds
			// again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache(null);
		}

		// Runs before cacheService is cleared below, because the current reference is passed in.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		// Disconnect from any receiver that may have been set up
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after the next start.
		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's static current playlist, reset repeat to OFF,
	 * apply the current shuffle mode, sync it with the service and redraw the list. LOADED also
	 * writes it back to disk and EXPANDED ends the spinner. NOT_LOADED means no saved copy exists,
	 * so an expansion starts, and an ERROR with status ERROR_EXPANDING ends the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Decided before playlist is replaced: the service takes the new list only when it
				// has none or holds the list being replaced.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is always reset to OFF on load, whatever setRepeatMode stored earlier.
				Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast24914_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					syncWithAudioService(playlist);
					refreshList();
					savePlaylist();
					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved playlist, so expand the playlist
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean playNow = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast24914_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					syncWithAudioService(playlist);
					refreshList();
					if (playNow)
					{
						// Ensure that the audio service has the latest version
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action))
			{
				String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// Enum valueOf throws IllegalArgumentException for a status name it does not
					// know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED shows a toast only for uris in this playlist, LOADED
	 * of either cache file this activity uses starts a new sync and redraws, and ERROR shows its
	 * message when there is one.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Any status change may alter the entries a row shows, so the whole list is redrawn.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// A uri that is not in this playlist belongs to another screen and is not
				// announced.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(Podcast24914.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Only the shared cache file and this podcast's cache file matter here; loads of
				// other files are ignored.
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat")
					|| cacheFilename.equals("Podcast24914_cache.dat")))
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
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast24914.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcasts are handled only while the service holds this playlist. State changes redraw the
	 * rows, position updates move the seek bar and the time text, and errors replace the title
	 * text.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore a broadcast from a different playlist
			if (!isPlaylistActive()) return;

			// The state and player type extras are read but the rows are simply redrawn from the
			// adapter's data.
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are applied only while a seek bar is attached.
				if (progressBar != null)
				{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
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
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (error != null)
				{
					showStatusText(error);
				}
			}
		}
	}

	/**
	 * Brings the cache status of every playlist item in line with the cached files and the audio service
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Runs on a background thread; cacheService is read once, playlist and audioService directly.
		 * isCancelled is checked on every iteration so that cancelling in onStop ends the loop
		 * early.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// The field can be cleared by onStop while this loop runs, so the local copy is used
			// throughout.
			AudioCacheService cacheService = Podcast24914.this.cacheService;
			boolean anyChanges = false;

			if (playlist != null && cacheService != null)
			{
				CacheItem cacheItem;
				// Files count as present only when external storage is available; otherwise every
				// available entry is marked unavailable.
				boolean shouldKeepCachedFiles = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist an empty item is compared, so no row of this list
					// counts as playing.
					AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();
					for (int n1 = 0; n1 < listSize && !isCancelled(); n1++)
					{
						AudioItem item = playlist.getItem(n1);
						if (item != null)
						{
							String uri = item.uri;
							// isSameAs compares with the service's current item, so the playing
							// row is found even if its index differs.
							boolean isTrackPlaying = item.isSameAs(playingItem);
							if (cacheService.isCached(uri))
							{
								cacheItem = cacheService.getItem(uri);
								// Example: an available entry whose file was removed becomes
								// unavailable; an unavailable DOWNLOADED entry becomes available
								// again when its file exists, or falls back to NONE when it does
								// not.
								if (cacheItem.available)
								{
									if (!shouldKeepCachedFiles || cacheService == null || cacheItem.fileName == null
										|| cacheItem.fileName.length() == 0 || !new File(cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										// File has been deleted
										cacheService.setAvailable(uri, false);
										anyChanges = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (shouldKeepCachedFiles && cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										// File has been reinstated
										cacheService.setAvailable(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									anyChanges = true;
								}
								// The status is read from the entry fetched before the updates
								// above. A QUEUED remote, non-live item starts downloading when
								// auto download is allowed, and a PLAYING or STREAMING mark on any
								// row that is not playing now becomes STOPPED.
								CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										cacheService.startDownload(item.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!isCurrentPlaylist || !isTrackPlaying))
								{
									// Item is now stopped
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									anyChanges = true;
								}
							}
							// Runs even for items not yet in the cache, so the playing row gets
							// STREAMING or PLAYING while playing and PAUSED while paused.
							if (isCurrentPlaylist && isTrackPlaying)
							{
								// Ensure that the playing item is marked as such
								if (audioService.isPlaying())
								{
									cacheService.setStatus(uri, audioService.isStreaming() ?
										CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								}
								else
								{
									if (!audioService.isPaused())
									{
										// A service that is neither playing nor paused leaves this
										// row's status as it is.
										continue;
									}
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								}
								anyChanges = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only file presence is checked; play statuses are
					// left unchanged.
					int size = playlist.size();
					for (int n1 = 0; n1 < size && !isCancelled(); n1++)
					{
						AudioItem item = playlist.getItem(n1);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.isCached(uri))
							{
								cacheItem = cacheService.getItem(uri);
								if (cacheItem.available)
								{
									if (shouldKeepCachedFiles && cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										// The file is still there, so nothing changes for this
										// row.
										continue;
									}
									// File has been deleted
									cacheService.setAvailable(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (shouldKeepCachedFiles && cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										// File has been reinstated
										cacheService.setAvailable(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			}
			return anyChanges;
		}

		@Override
		protected final void onCancelled()
		{}

		/**
		 * Redraws only when something changed and the task was not cancelled meanwhile, since
		 * onStop may already have detached the cache.
		 */
		@Override
		protected final void onPostExecute(Boolean anyChanges)
		{
			if (!isCancelled()
				&& anyChanges
				&& recyclerView != null)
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
