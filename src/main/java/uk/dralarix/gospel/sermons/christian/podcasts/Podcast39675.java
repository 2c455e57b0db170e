/*
 * Shows one podcast's episode list and drives playback, downloads, ringtones and sharing through a
 * bound audio player service and a bound audio cache service. The playlist is loaded or expanded
 * by a playlist manager service, which passes the result through a static holder and reports by
 * local broadcast to PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers, and onStop releases them, so the service fields may be null between those calls.
 * Context-menu entries carry the action in their group id and the track index in their item id,
 * and CacheSyncTask aligns cache statuses with storage and the player.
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

public class Podcast39675 extends AndromoActivity implements View.OnClickListener,
		EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
	{
	/**
	 * Tag sent to the audio service as its player type, both as an intent extra and by setting
	 * playerType directly, whenever this screen hands it a playlist or a command.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Request code for the system write-settings screen; kept apart from the ringtone,
	 * notification and alarm ids (1 to 3), which double as permission request codes, so the
	 * results cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Maximum age passed to the playlist manager when loading the saved playlist: one day in
	 * milliseconds, 86,400,000.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Ids for the managed dialogs built once in onCreateDialog and filled in on every show by
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_SHOW_WAITING = 3;

	/**
	 * Context-menu group ids for the ringtone, share and info actions. The three ringtone ids also
	 * serve as permission request codes in handleSetRingtone and onRequestPermissionsResult, so
	 * they must stay distinct from the action group ids below.
	 */
	private static final int RINGTONE_ADAPTER_ID = 1;
	private static final int NOTIFICATION_ADAPTER_ID = 2;
	private static final int ALARM_ADAPTER_ID = 3;
	private static final int SHARE_ADAPTER_ID = 4;
	private static final int GET_INFO_ADAPTER_ID = 6;

	/**
	 * Group ids for the per-episode playback and download actions. onContextItemSelected switches
	 * on the group id to pick the action and reads the item id as the track index, so these values
	 * must not collide with the adapter ids above.
	 */
	private static final int ACTION_PLAY = 11;
	private static final int ACTION_DOWNLOAD = 12;
	private static final int ACTION_CANCLE_DOWNLOAD = 13;
	private static final int ACTION_STREAM = 14;
	private static final int ACTION_PLAY_TRACK = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_REWIND = 18;
	private static final int ACTION_DELETE_FILE = 19;

	/**
	 * When false, onCreateItemContextMenu offers no download entries for remote episodes;
	 * streaming, cancel and rewind entries are unaffected.
	 */
	private static boolean offlineDownloadsAllowed = true;
	private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();

	/**
	 * Last text given to showTrackTitle; saved in onSaveInstanceState and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound turns true only in the connection callback, while cacheStartRequested is set as
	 * soon as the bind is issued, so onStart does not bind a second time while the first bind is
	 * still pending.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Current cache sync run; replaced by each startCacheSync call and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	private View infoDialogView;

	/**
	 * Track-info dialog contents. They survive recreation through onSaveInstanceState and are
	 * copied into the dialog's views by onPrepareDialog, so they must be set before
	 * DIALOG_TRACK_INFO is shown.
	 */
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the waiting dialog is up; saved as a parcelable so
	 * the fetch starts again after recreation. infoTask is the running fetch, cancelled when the
	 * waiting dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's uri by isNewHtml; a match skips the stream-info download
	 * and shows empty info instead. Volatile, so a write on one thread is seen by reads on any
	 * other.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable records whether the track resources must be expanded by the playlist
	 * manager rather than built in place; it decides whether onStop saves the playlist and
	 * onRestart reloads it. playFirstOnReady asks for track 0 to start once both playlist and
	 * service exist.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnReady;
	private boolean rotation;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the menu's refresh entry, null until the options menu is built or when the
	 * entry is removed. refreshSpinning records a refresh start requested before that entry
	 * existed, so onCreateOptionsMenu can start the indicator late. needRefreshAction keeps the
	 * entry in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The playlist this screen shows. Service connection, broadcasts and onCreate may replace it,
	 * and it becomes the very same object as the service's when both hold the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int lastState;

	int currentIndex = -1;
	/**
	 * Ringtone request waiting on a permission or the write-settings screen: the adapter id and
	 * the track index. Both are -1 when nothing is pending and are reset on every deny, cancel and
	 * completion path.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	private PlayMode playbackSource = PlayMode.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBindRequested stays true from the bind call until onStop, so onStart and playTrack do
	 * not bind twice while waiting for onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * ringtoneAllowed, notificationAllowed and alarmAllowed gate the matching context actions in
	 * onContextItemSelected; when false those selections do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted here from task listeners
	 * run on that thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start once playlist and service are both ready, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none. It takes priority over playFirstOnReady and is cleared
	 * once used.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Binding callbacks for the audio service. The binder exposes the service object through
	 * serviceRef, and the callback reconciles the service's playlist with this screen's before any
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// Make sure that the service has the same info as the activity
			if ((playlist != null) && (audioService != null))
				{
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
					{
					// There is an existing playlist. Update ours if it's the same
					if (playlist.isSamePlaylist(currentPlaylist))
						{
						// Sharing one instance means index and state changes made by the service
						// show directly in the list; the adapter is pointed at it too so rows read
						// the same object.
						playlist = currentPlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					}

				// Runs now because the cache sync uses the service to learn which item is current;
				// without a service it only checks files.
				startCacheSync();

				// Auto-play waits until here because playTrack needs audioService; an explicit
				// track wins over playFirstOnReady, and both are cleared so a later reconnection
				// does not start playback again.
				if (pendingAutoPlayTrack >= 0)
					{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					playFirstOnReady = false;
					}
				else if (playFirstOnReady)
					{
					playTrack(0);
					playFirstOnReady = false;
					}
				}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// entry now that the service is known.
			supportInvalidateOptionsMenu();
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its last reference and
			// serviceBindRequested stays set, so onStart does not bind again until onStop has run.
			serviceBound = false;
			}
		};

	/**
	 * Binding callbacks for the cache service, which tracks download status, file paths and
	 * playback progress per uri.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// The shared cache file is selected first and this podcast's own cache file is merged
			// into it; onStart repeats the same pair when the service is already bound.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39675_cache.dat");

			// Reactivates the player only when it is playing this screen's playlist.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);

			// The adapter gets the live service so rows can show download status; startCacheSync
			// then reconciles that status with storage.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCache(cacheService);

			startCacheSync();
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Drops the snapshot and clears the adapter's cache so rows stop reading a service
			// that is gone.
			cacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
			}
		};

	// Toggles the visibility of the current time
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
		{
		@Override
		public void run()
			{
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	private Runnable progressRunnable = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int position = audioService.getPosition();

					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
						}
					else
						{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
						}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};

	/**
	 * Collapses the refresh action view that startRefreshIndicator expanded and clears any
	 * deferred start.
	 */
	private void stopRefreshIndicator()
		{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshSpinning = false;
		}

	/**
	 * Saving runs in the playlist manager service; the playlist is not put in the intent but
	 * placed in the manager's static holder before the service is started.
	 */
	private void savePlaylist()
		{
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.action.SAVE",
				null, this, Podcast39675_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39675_playlist.json");
		Podcast39675_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
		}

	/**
	 * Wraps buildPlayIntent as a PendingIntent for the cache service to use with an auto-play
	 * download. Callers pass a fresh request code so separate episodes get separate
	 * PendingIntents, since the platform reuses an existing one with the same code and an equal
	 * intent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
		{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
		}

	/**
	 * Builds a PLAY command for the audio service carrying the track index, the player type, the
	 * playlist id when there is a playlist, the playlist manager's action prefix, a title only
	 * when non-empty, and a PendingIntent that loads the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
		{
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

		if (playlist != null)
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39675_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty())
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

		// The load intent gets its own request code from RequestCodes.next so its PendingIntent is
		// kept apart from the play PendingIntent and earlier ones.
		Intent selfIntent = Podcast39675_PlaylistManager.createLoadIntent(context, "Podcast39675_playlist.json");
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), selfIntent, 0));

		return serviceIntent;
		}

	/**
	 * Builds share text from an item's metadata. Example: title Sermon, no album, artist A and a
	 * date yield Sermon (A, date) followed by one space and the uri, all passed to the
	 * listening_to string. With an album the order is album, artist, date; with only a date it is
	 * Sermon (date). Without a title the uri alone is used, and a null item passes an empty string
	 * to the format.
	 */
	private String buildListeningText(AudioItem audioItem)
		{
		String text = "";

		if (audioItem != null)
			{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
				{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
					{
					String details = title + " (";

					if (hasAlbum)
						{
						details += album;

						if (hasArtist)
							details += ", " + artist;

						if (hasYear)
							{
							// DateParser turns the stored date text into a Date, and DateUtils
							// renders it as an abbreviated date for the device's locale.
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					else if (!hasArtist)
						{
						if (hasYear)
							{
							// No comma here because the date is the first thing inside the
							// parentheses.
							Date date = DateParser.parse(year);
							details += DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					else
						{
						details += artist;

						if (hasYear)
							{
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

					title = details + ")";
					}

				text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				}
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
				text = audioItem.uri;
			}

		return getString(R.string.listening_to, text);
		}

	/**
	 * Asks the playlist manager to load the saved playlist file subject to maxAge; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
		{
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.action.LOAD",
				null, this, Podcast39675_PlaylistManager.class);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39675_playlist.json");
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
		}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back presses
	 * and outside taps go to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
		{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
		}

	/**
	 * Called from a fetch task's listener. The task fields are cleared at once, and the dialog
	 * swap is posted to the handler so it runs on the main thread: the waiting dialog is removed,
	 * the text fields filled, the scroll reset to the top and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
		{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(DIALOG_SHOW_WAITING);
					setTrackInfo(item, result);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
					}
				});
			}
		}

	/**
	 * Applies a repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE in the preferences file named after SoundBoardActivity, and shows message
	 * through one reused toast, so rapid taps replace the text rather than queue new toasts. A
	 * null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				Context.MODE_PRIVATE);

		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread and reports success, which is
				// ignored here.
				editor.commit();
				}
			}

		if ((message != null) && (message.length() > 0))
			{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/**
	 * Fills the dialog fields from fetched info. Only a result other than the object
	 * TrackInfo2.empty() returns adds stream details: a song title after a blank line, and status,
	 * listener and bitrate lines joined by the platform line separator. Artist, album and year are
	 * always emptied, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 result)
		{
		String shoutcast;

		if ((result != null) && (result != TrackInfo2.empty()))
			{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;

			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
			}
		else
			{
			trackInfoTitle = item.title;
			shoutcast = "";
			}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}

	private boolean isNewHtml(String html)
		{
		return (html != null) && !html.equals(lastBadHtml);
		}

	/**
	 * Reads the cache field once into a local, so the null check and the path lookup use the same
	 * reference even if onStop clears the field meanwhile; this also runs on the sync task's
	 * background thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
		{
		AudioCacheService cacheService = this.cacheService;
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
		}

	static String formatTime(int position)
		{
		return TimeFormatter.format(position);
		}

	/**
	 * Runs the ringtone flow for one track once storage permission is held. The request is stored
	 * in the pending fields first; without permission it either shows a rationale dialog whose OK
	 * requests the permission, or requests it at once, and onRequestPermissionsResult finishes
	 * using the adapter id as request code. With permission it sets the sound directly and clears
	 * the pending fields.
	 */
	private void handleSetRingtone(int requestCode, int track)
		{
		pendingRequestCode = requestCode;
		pendingTrack = track;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// Uses the stored pendingRequestCode rather than the parameter,
								// since the dialog outlives this call; any other button clears the
								// request.
								ActivityCompat.requestPermissions(Podcast39675.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
								}

							default:
								{
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingRequestCode = -1;
						pendingTrack = -1;
						}
					});

				return;
				}

			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
			}

		switch (requestCode)
			{
			case RINGTONE_ADAPTER_ID:
				{
				setAudioAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
				}

			case NOTIFICATION_ADAPTER_ID:
				{
				setAudioAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				}

			case ALARM_ADAPTER_ID:
				{
				setAudioAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
				}
			}

		pendingRequestCode = -1;
		pendingTrack = -1;
		}

	/**
	 * Stores the text for state saving and shows it in the title view, looking the view up lazily
	 * because playTrack and onStop set it to null.
	 */
	private void showTrackTitle(String title)
		{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
		}

	// Hands the service the given playlist, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// Nothing happens without a service or a new playlist. When the service has no playlist
		// yet it is simply given the new one.
		if ((audioService != null) && (newPlaylist != null))
			{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
				{
				Playlist.prepare();

				// When the service's playlist does not match this screen's, it is given the new
				// one only if that is the same playlist; otherwise the method returns and the
				// service keeps what it has.
				if (!servicePlaylist.matches((Object) playlist))
					{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Carries the current track over: the service's index is kept if the new list
					// holds the same item there, else the current item is searched for, then its
					// uri. Example: the current episode at index 3 that moved to index 5 yields 5;
					// only a valid index is applied to the new list.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
							{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						else
							index = -1;
						}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}

				// The new playlist takes the service's playback state so the list shows what is
				// actually playing.
				newPlaylist.playbackState = audioService.getState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			}
		}

	/**
	 * Shows a dialog that opens the system write-settings screen for this package; the pending
	 * fields keep the request, and onActivityResult resumes the ringtone flow if access was
	 * granted. Decline or cancel clears the request.
	 */
	private void requestWriteSettings(int requestCode, int track)
		{
		pendingRequestCode = requestCode;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						// Launch Settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						}

					default:
						{
						pendingRequestCode = -1;
						pendingTrack = -1;
						break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				pendingRequestCode = -1;
				pendingTrack = -1;
				}
			});
		}

	/**
	 * Checks in order: storage mounted, playlist present, valid track, not a live stream, and for
	 * the ringtone type a phone-capable device; each failure shows its own toast. On success the
	 * item, the playlist folder and the type are sent to SetRingtoneService.
	 */
	private void setAudioAsRingtone(int track, int ringtoneType)
		{
		if (isExternalStorageMounted())
			{
			if (playlist != null)
				{
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
						}

					// isNonCellular is false only when a TelephonyManager exists and reports
					// PHONE_TYPE_NONE, so ringtones are refused just on devices with no phone
					// radio; notification and alarm sounds skip this check.
					if (!isNonCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
					return;
					}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	/**
	 * Starts one track: moves the playlist cursor, gives the service this playlist and sends a
	 * play command for the index. The item comes from the adapter, so nothing plays before the
	 * adapter exists or without a service. Saved progress from the cache becomes a SEEK_TO extra
	 * so the episode resumes; only a non-negative progress is sent.
	 */
	private void playTrack(int track)
		{
		if (playlist != null)
			playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;

		if ((item != null) && (audioService != null))
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);

			if (cacheService != null)
				{
				int position = cacheService.getProgress(item.uri);

				if (position >= 0)
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
				}

			startService(serviceIntent);

			// Cleared so showTrackTitle looks the view up again.
			trackTitleView = null;

			// If the binding was lost while audioService still holds its old reference, bind again
			// with the play intent; the flag stops onStart from issuing a second bind.
			if (!serviceBound)
				{
				serviceBindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
		{
		int stringId;

		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_ALARM:
				{
				stringId = R.string.alarm_sound;
				break;
				}

			case RingtoneManager.TYPE_RINGTONE:
				{
				stringId = R.string.ringtone;
				break;
				}

			case RingtoneManager.TYPE_NOTIFICATION:
				{
				stringId = R.string.notification_sound;
				break;
				}

			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}

		return getString(stringId);
		}

	/**
	 * Starts a new CacheSyncTask on AsyncTask's default executor; the reference is kept so onStop
	 * can cancel the latest run.
	 */
	private void startCacheSync()
		{
		syncTask = new CacheSyncTask();

		if (syncTask != null)
			syncTask.execute();
		}

	/**
	 * Rebuilds the playlist from the bundled track resources through the playlist manager. A
	 * playlist built with the path, source, modes and episode class goes into the manager's static
	 * holder, the intent names the four resource arrays, and SAVE_AFTER_EXPANDING asks the manager
	 * to write the result to the playlist file. PLAYLIST_EXPANDED or an ERROR_EXPANDING error
	 * later stops the indicator started here.
	 */
	private void expandPlaylist()
		{
		Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast39675_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39675/podcast_playlist_407387_214224_39675";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675_Episode";

		Podcast39675_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39675_track_files);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39675_track_titles);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39675_track_descriptions);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39675_track_types);
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39675_playlist.json");
		serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshIndicator();
		}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and
	 * cache, then restores the saved scroll position. Pending auto-play runs only if the service
	 * is stopped, or paused on another playlist, so an episode of this podcast that is playing or
	 * paused is not restarted; both requests are cleared once playlist and service exist.
	 */
	private void refreshList()
		{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast39675));
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				{
				adapter.setPlaylist(playlist);

				if (cacheService != null)
					adapter.setCache(cacheService);
				}
			}

		restoreScrollPosition();

		// Make sure that the service has the same info as the activity
		if ((playlist != null) && (audioService != null))
			{
			if (pendingAutoPlayTrack >= 0)
				{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
				   (audioService.isPaused() && !isCurrentPlaylist))
					playTrack(pendingAutoPlayTrack);

				pendingAutoPlayTrack = -1;
				}
			else if (playFirstOnReady)
				{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
				   (audioService.isPaused() && !isCurrentPlaylist))
					playTrack(0);
				}

			playFirstOnReady = false;
			}
		}

	/**
	 * Supplies the shuffle mode for newly built or loaded playlists; as written it yields
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return shuffleMode;
		}

	/**
	 * Restore the scroll position
	 */
	private void restoreScrollPosition()
		{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
			{
			// Defaults to the top when nothing was saved; the index is the first fully visible row
			// stored by savePreferences.
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}
		}

	/**
	 * Save the scroll position and current playlist
	 */
	private void savePreferences()
		{
		if (layoutManager != null)
			{
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
				position = 0;

			final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

			if (state != null)
				{
				final SharedPreferences.Editor editor = state.edit();

				if (editor != null)
					{
					editor.putInt("listIndex", position);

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
	 * True only when the service's playlist is the same as this screen's; player broadcasts and
	 * transport buttons use it to tell this podcast from another.
	 */
	private boolean isPlayingThisPlaylist()
		{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		}

	/**
	 * Before Android M writing system settings needs no runtime grant, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
		{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
		}

	private boolean isNonCellular()
		{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

	private static boolean isExternalStorageMounted()
		{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

	/**
	 * Expands the refresh action view at once when the menu entry exists; otherwise it only sets
	 * refreshSpinning so onCreateOptionsMenu starts it when the menu is built.
	 */
	private void startRefreshIndicator()
		{
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
			}
		else
			refreshSpinning = true;
		}

	@Override
	public void onItemClick(int position)
		{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast39675_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// The episode screen finds the playlist through the manager's static holder, so it is set
		// before the launch, which is handed to AdLoader.showInterstitial wrapped in an
		// IntentLauncher.
		Podcast39675_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
		}

	@Override
	protected void onPositionChanged(int state, int extra)
		{
		// Remembers the last real state; -1 is skipped.
		if (state != -1)
			lastState = state;
		}

	/**
	 * Builds the per-episode menu; each entry's group id names the action and its item id is the
	 * row position. Without a bound cache service only Share can be offered. Remote episodes not
	 * yet stored locally get download, cancel and stream entries from their cache status; the rest
	 * get play, pause, stop and delete entries from the playlist's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
		{
		if ((playlist != null) && playlist.isValidIndex(position))
			{
			AudioItem item = playlist.getItem(position);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null)
				{
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
					{
					if (offlineDownloadsAllowed)
						{
						CacheItem.CacheStatus itemStatus;
						// Download is offered unless the episode is already queued, downloading,
						// downloaded or playing; download-and-play is further withheld while it
						// streams. Example: status NONE shows both entries, STREAMING shows only
						// Download.
						boolean canDownload = (cacheService != null)
								&& ((itemStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
								&& (itemStatus != CacheItem.CacheStatus.DOWNLOADING)
								&& (itemStatus != CacheItem.CacheStatus.DOWNLOADED)
								&& (itemStatus != CacheItem.CacheStatus.PLAYING);

						if (canDownload)
							{
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(ACTION_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);

							menu.add(ACTION_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
							}
						}

					if ((cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING))
						menu.add(ACTION_CANCLE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the episode already streams, downloads, is
					// downloaded or plays.
					boolean canStream = (cacheService != null)
							&& ((streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
							&& (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
							&& (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
							&& (streamStatus != CacheItem.CacheStatus.PLAYING);

					if (canStream)
						menu.add(ACTION_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);

					// A row counts as active only when the service holds this playlist and the row
					// is its current index; stop and rewind for it follow the live player, while
					// rewind for any other row depends on saved progress above zero.
					boolean isActiveItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (isActiveItem && audioService.isPlaying())
						menu.add(ACTION_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);

					if (isActiveItem && (audioService.isPlaying() || audioService.isPaused()))
						{
						menu.add(ACTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(ACTION_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					else if (cacheService.getProgress(item.uri) > 0)
						menu.add(ACTION_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				else
					{
					boolean isActiveItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					// For local or cached episodes the playlist's recorded playback state decides:
					// Play shows unless this row is active and playing, Pause while playing or
					// preparing, Stop unless stopped.
					AudioService.PlaybackState playState = playlist.playbackState;

					if (!isActiveItem || (playState != AudioService.PlaybackState.Playing))
						menu.add(ACTION_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);

					if (isActiveItem)
						{
						if ((playState == AudioService.PlaybackState.Playing) ||
							(playState == AudioService.PlaybackState.Preparing))
							menu.add(ACTION_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);

						if (playState != AudioService.PlaybackState.Stopped)
							menu.add(ACTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(ACTION_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					else if (cacheService.getProgress(item.uri) > 0)
						menu.add(ACTION_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);

					// Delete is offered only when the cache holds a local file for the uri.
					if ((item != null) && cacheService.hasLocalFile(item.uri))
						menu.add(ACTION_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}

			if (shareEnabled)
				menu.add(SHARE_ADAPTER_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}

	@Override
	protected boolean isHomeActivity()
		{
		return false;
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
		return getString(R.string.Podcast39675_activity_title);
		}

	@Override
	protected boolean shouldShowAds()
		{
		return andromoHelper.isAllowed(this, "none");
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
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Only the return from the write-settings screen is handled here: with access now granted
		// and a complete pending request the ringtone flow resumes, otherwise the request is
		// dropped. Every result still reaches the superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS)
			{
			if (canWriteSettings())
				{
				if ((pendingRequestCode != -1) && (pendingTrack != -1))
					handleSetRingtone(pendingRequestCode, pendingTrack);
				}
			else
				{
				pendingRequestCode = -1;
				pendingTrack = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Transport buttons. Play gives the service this playlist and the current index, or 0 without
	 * a playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they move the local cursor and redraw the rows without playing. The shuffle indicator does
	 * nothing.
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			int buttonId = view.getId();

			if (buttonId == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					startService(serviceIntent);

					Analytics.logEvent("Podcast", "Play", "Podcast39675");
					}
				}
			else if (buttonId == R.id.pause)
				{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			else if (buttonId == R.id.stop)
				{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			else if (buttonId == R.id.prev)
				{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (buttonId == R.id.next)
				{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (buttonId == R.id.indicator_shuffle)
				{
				}
			else if (buttonId == R.id.indicator_repeat)
				{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no playlist, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
					{
					case OFF:
						{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						}

					case ONE_TRACK:
						{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						}

					case ALL_TRACKS:
						{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						}

					default:
						break;
					}
				}
			}
		}

	/**
	 * Dispatches a context entry: the item id is the track index and the group id the action, and
	 * an item id of -1 goes to the superclass. Each ringtone action checks its allowed flag, then
	 * write-settings access. Play actions are logged to analytics once at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
		{
		int item = menuItem.getItemId();

		if (item == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();

		if (groupId == GET_INFO_ADAPTER_ID)
			{
			if (playlist != null)
				{
				AudioItem audioItem = playlist.getItem(item);

				if (audioItem != null)
					{
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to choose and start the fetch task.
					pendingItem = audioItem;
					showDialog(DIALOG_SHOW_WAITING);
					}
				}

			return true;
			}

		switch (groupId)
			{
			case RINGTONE_ADAPTER_ID:
				{
				if (ringtoneAllowed)
					{
					if (canWriteSettings())
						handleSetRingtone(RINGTONE_ADAPTER_ID, item);
					else
						requestWriteSettings(RINGTONE_ADAPTER_ID, item);
					}

				break;
				}

			case NOTIFICATION_ADAPTER_ID:
				{
				if (notificationAllowed)
					{
					if (canWriteSettings())
						handleSetRingtone(NOTIFICATION_ADAPTER_ID, item);
					else
						requestWriteSettings(NOTIFICATION_ADAPTER_ID, item);
					}

				break;
				}

			case ALARM_ADAPTER_ID:
				{
				if (alarmAllowed)
					{
					if (canWriteSettings())
						handleSetRingtone(ALARM_ADAPTER_ID, item);
					else
						requestWriteSettings(ALARM_ADAPTER_ID, item);
					}

				break;
				}

			case SHARE_ADAPTER_ID:
				{
				if (shareEnabled)
					{
					Intent shareIntent = null;

					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(item);

						if (audioItem != null)
							{
							// Share text comes from the item's metadata; if it comes back empty
							// the app name is used instead.
							String shareText = buildListeningText(audioItem);

							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
					}

				break;
				}

			default:
				{
				// Set when the action started playback, so that it is logged
				boolean logPlay = false;

				switch (groupId)
					{
					case ACTION_PLAY:
						{
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(item);

							// Only remote, non-live episodes can be downloaded. With the cache
							// bound the download starts directly with the play PendingIntent;
							// otherwise a DOWNLOAD intent carrying AUTOPLAY and the same
							// PendingIntent starts the cache service.
							if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
								int requestCode = RequestCodes.next();
								PendingIntent playIntent = buildPlayPendingIntent(this, playlist, item, audioItem.title, requestCode);

								if (playIntent != null)
									{
									if (cacheService != null)
										cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
									else
										{
										Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
										intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
										}

									logPlay = true;
									}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}

						break;
						}

					case ACTION_DOWNLOAD:
						{
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(item);

							if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
								// Without a bound cache the download is requested by intent with
								// auto-play off.
								if (cacheService == null)
									{
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
									startService(intent);
									}
								else
									cacheService.startDownload(audioItem.uri, false);
								}
							}

						break;
						}

					case ACTION_CANCLE_DOWNLOAD:
						{
						if ((playlist != null) && (cacheService != null))
							{
							AudioItem audioItem = playlist.getItem(item);

							if (audioItem != null)
								cacheService.cancelDownload(audioItem.uri);
							}

						break;
						}

					// Stream and Play both go through playTrack.
					case ACTION_STREAM:
					case ACTION_PLAY_TRACK:
						{
						playTrack(item);
						logPlay = true;
						break;
						}

					case ACTION_PAUSE:
						{
						// Pause and Stop act only when the row is the service's current track of
						// this playlist, so an entry from an old menu cannot pause another
						// podcast.
						if ((audioService != null) && (playlist != null)
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item))
							{
							audioService.playerType = PLAYER_TYPE_PODCAST;
							audioService.setActive(true);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}

						break;
						}

					case ACTION_STOP:
						{
						if ((audioService != null) && (playlist != null)
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item))
							{
							audioService.playerType = PLAYER_TYPE_PODCAST;
							audioService.setActive(true);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}

						break;
						}

					// Rewind seeks the live player to 0 when the row is the current track, and
					// with a bound cache also resets the saved progress, so the next playTrack
					// sends SEEK_TO 0; the list redraws when anything changed.
					case ACTION_REWIND:
						{
						if ((audioService != null) && (playlist != null))
							{
							boolean updateView = false;

							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item))
								{
								audioService.playerType = PLAYER_TYPE_PODCAST;
								audioService.setActive(true);
								audioService.seekTo(0);

								if (cacheService != null)
									cacheService.setProgress(playlist.getUri(item), 0);

								updateView = true;
								}
							else if (cacheService != null)
								{
								cacheService.setProgress(playlist.getUri(item), 0);
								updateView = true;
								}

							if (updateView)
								{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
									adapter.notifyDataSetChanged();
								}
							}

						break;
						}

					// Deletion goes through the bound cache when there is one, else through a
					// DELETE intent; the DELETED broadcast later shows a toast for episodes in
					// this playlist.
					case ACTION_DELETE_FILE:
						{
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(item);

							if (audioItem != null)
								{
								if (cacheService == null)
									{
									Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									startService(intent);
									}
								else
									cacheService.deleteItem(audioItem.uri);
								}
							}

						break;
						}

					default:
						return super.onContextItemSelected(menuItem);
					}

				if (logPlay)
					{
					Analytics.logEvent("Podcast", "Play", "Podcast39675");
					}

				break;
				}
			}

		return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Sets up the list, restores state, then gets a playlist one of three ways: while the
		// manager is already loading or expanding it waits for the broadcast; expandable resources
		// load the saved file; otherwise the playlist is built from the resource arrays at once.
		// Services are bound in onStart, so auto-play waits in pendingAutoPlayTrack.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast39675_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean startWithTrackInfo;

		if (savedInstanceState != null)
			{
			// A pending info fetch counts as showing track info.
			startWithTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = startWithTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				startWithTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				showTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			startWithTrackInfo = false;

		final Intent intent = getIntent();

		if (intent != null)
			{
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		playFirstOnReady = false;

		if (!Podcast39675_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39675_track_types, R.array.Podcast39675_track_files);

			if (playlistExpandable)
				{
				needRefreshAction = true;

				// maxAge is one day normally but 0 while the track-info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !startWithTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
				}
			else
				{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast39675/podcast_playlist_407387_214224_39675";

				Playlist.PlaylistExpander withTracks = expander.fromResources(this,
						R.array.Podcast39675_track_files,
						R.array.Podcast39675_track_titles,
						R.array.Podcast39675_track_descriptions,
						R.array.Podcast39675_track_types);
				withTracks.source = Playlist.PlaylistSource.MANUAL;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675_Episode";

				playlist = withTracks.build();

				refreshList();
				}
			}
		else
			{
			// On a fresh start during an ongoing load or expand the expandable flag is still
			// computed so the refresh entry appears; after recreation it came from the saved
			// state.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39675_track_types, R.array.Podcast39675_track_files);
				needRefreshAction = playlistExpandable;
				}

			if (Podcast39675_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
			}

		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
		}

	/**
	 * Builds the two managed dialogs once; their contents are filled on each show in
	 * onPrepareDialog. The info dialog clears showingTrackInfo on OK or cancel so it is not
	 * restored after recreation. Cancelling the waiting dialog cancels the fetch and forgets the
	 * pending item, so onSaveInstanceState no longer saves it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;

		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
							{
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
				}

			case DIALOG_SHOW_WAITING:
				{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialogInterface)
						{
						if (infoTask != null)
							{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_SHOW_WAITING);
							}
						}
					});

				break;
				}

			default: dialog = super.onCreateDialog(id);
			}

		return dialog;
		}

	/**
	 * Keeps Share as an always-visible icon when shareMenuShown and removes it otherwise. The
	 * refresh entry stays only when needRefreshAction, and a refresh start requested before the
	 * menu existed runs now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuShown)
			{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				startRefreshIndicator();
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
		// Cancels any running info fetch and drops the pending item and service reference before
		// the superclass tears down.
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
		}

	/**
	 * Go-to-current-track opens the episode screen only when the service plays this playlist with
	 * a current index. Refresh saves the scroll position before expanding. Repeat choices fall
	 * through to the superclass without a playlist, and both shuffle choices always do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = true;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				{
				boolean opened = false;

				if ((playlist != null) && (audioService != null))
					{
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (currentPlaylist && (currentTrack != -1))
						{
						Intent intent = new Intent(this, Podcast39675_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast39675_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						opened = true;
						}
					}

				if (!opened)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
				}

			case R.id.preferences:
				{
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
				}

			case R.id.refresh:
				{
				savePreferences();
				expandPlaylist();

				Analytics.logEvent("Podcast", "Refresh", "Podcast39675");

				break;
				}

			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;
				}

			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;
				}

			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;
				}

			// Share text prefers the service's now-playing text, skipped when it equals the
			// no_track string, followed by the current item's uri; without an active service it
			// comes from the playlist's current item, and the app name is the last resort.
			case R.id.share:
				{
				String text = "";

				if ((audioService != null) && audioService.isActive())
					{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
						{
						if (text.length() > 0)
							text += " ";

						text += currentItem.uri;
						}
					}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					text = buildListeningText(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
				}

			case R.id.shuffle_mode_off:
				{
				handled = false;
				break;
				}

			case R.id.shuffle_mode_on:
				{
				handled = false;
				break;
				}

			case R.id.stop:
				{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;
				}

			default: handled = false;
			}

		return handled || super.onOptionsItemSelected(item);
		}

	@Override
	public void onPause()
		{
		super.onPause();

		// Saves scroll position and playback info each time the screen leaves the foreground.
		savePreferences();

		rotation = false;
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		// DIALOG_TRACK_INFO copies the stored fields into the inflated view, showing each
		// section's heading, line and text only when its text is non-empty; the title falls back
		// to track_has_no_title. DIALOG_SHOW_WAITING starts the fetch for pendingItem, choosing
		// the task by the kind of item.
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				if (showingTrackInfo && (infoDialogView != null))
					{
					boolean exists;
					View heading, line;
					TextView textView;

					textView = (TextView) infoDialogView.findViewById(R.id.title_text);

					if (textView != null)
						{
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
						}

					heading = infoDialogView.findViewById(R.id.artist_heading);
					line = infoDialogView.findViewById(R.id.artist_line);
					textView = (TextView) infoDialogView.findViewById(R.id.artist_text);

					exists = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

					if (exists)
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}

					heading = infoDialogView.findViewById(R.id.album_heading);
					line = infoDialogView.findViewById(R.id.album_line);
					textView = (TextView) infoDialogView.findViewById(R.id.album_text);

					exists = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

					if (exists)
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}

					heading = infoDialogView.findViewById(R.id.year_heading);
					line = infoDialogView.findViewById(R.id.year_line);
					textView = (TextView) infoDialogView.findViewById(R.id.year_text);

					exists = (trackInfoYear != null) && (trackInfoYear.length() > 0);

					if (exists)
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}

					heading = infoDialogView.findViewById(R.id.shoutcast_heading);
					line = infoDialogView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

					exists = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

					if (exists)
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}

					heading = infoDialogView.findViewById(R.id.description_heading);
					line = infoDialogView.findViewById(R.id.description_line);
					textView = (TextView) infoDialogView.findViewById(R.id.description_text);

					exists = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

					if (exists)
						{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

							if (scrollView != null)
								{
								// The scroll is posted so it runs after the new text is laid out;
								// ScrollView clamps scrollTo to the current content height, so
								// scrolling at once could stop short.
								scrollView.post(new Runnable()
									{
									@Override
									public void run()
										{
										scrollView.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						}
					else
						{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}
					}

				break;
				}

			case DIALOG_SHOW_WAITING:
				{
				final AudioItem item = pendingItem;

				if (item != null)
					{
					// Live streams use the stream info task unless the uri equals lastBadHtml, in
					// which case empty info is shown without a download. Every successful path
					// ends in showTrackInfo, which removes this dialog.
					if (item.type.isLiveStream())
						{
						if (isNewHtml(item.uri))
							{
							pendingItem = item;

							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
								{
								@Override
								public void onTrackInfo(TrackInfo2 info)
									{
									showTrackInfo(item, info);
									}
								};

							ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(listener);
							infoTask = downloadTask;
							downloadTask.execute(item.uri);
							}
						else
							showTrackInfo(item, TrackInfo2.empty());

						break;
						}

					pendingItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
						@Override
						public void onTrackInfo(TrackInfo2 info)
							{
							showTrackInfo(item, info);
							}
						};

					// Asset items are opened from the app's assets, under the playlist folder when
					// one is set: folder f and uri a.mp3 give f/a.mp3. If the asset cannot be
					// opened, the fetch is dropped and a posted runnable removes the waiting
					// dialog.
					if (item.isAsset())
						{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try
							{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if ((folder != null) && !"".equals(folder))
								path = folder + "/" + path;

							assetTask.execute(getAssets().openFd(path));
							}
						catch (IOException e)
							{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null)
								{
								handler.post(new Runnable()
									{
									@Override
									public void run()
										{
										removeDialog(DIALOG_SHOW_WAITING);
										}
									});
								}
							}

						break;
						}

					// Any other item has its info fetched by the remote task from its uri.
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					infoTask = remoteTask;
					remoteTask.execute(item.uri);
					}
				else if (handler != null)
					{
					handler.post(new Runnable()
						{
						@Override
						public void run()
							{
							removeDialog(DIALOG_SHOW_WAITING);
							}
						});
					}

				break;
				}
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		if (goToCurrentTrackItem != null)
			{
			// Visible only when the service plays this playlist and it has a current index, the
			// same test onOptionsItemSelected applies.
			boolean visible = (playlist != null) && (audioService != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);

			goToCurrentTrackItem.setVisible(visible);
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// Request codes 1 to 3 are the ringtone, notification and alarm ids used by
		// handleSetRingtone. On a grant the sound is set for pendingTrack; an empty result array,
		// which the platform gives when the request is interrupted, counts as denied. The pending
		// fields are cleared in every case.
		switch (requestCode)
			{
			case RINGTONE_ADAPTER_ID:
				{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);

				break;
				}

			case NOTIFICATION_ADAPTER_ID:
				{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);

				break;
				}

			case ALARM_ADAPTER_ID:
				{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);

				break;
				}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		pendingRequestCode = -1;
		pendingTrack = -1;
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Returning from the background reloads an expandable playlist: if the manager last
		// reported EXPANDED the resources are expanded again, if SAVED the file is loaded with the
		// one-day age; other states do nothing.
		if (playlistExpandable)
			{
			AdLoader.reset();

			PlaylistStatus status = Podcast39675_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
		rotation = true;

		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		// Saves the track-info fields, the pending fetch, the refresh flags and the status text
		// that onCreate reads back. The info dialog's scroll offset is stored only while it is
		// showing; otherwise nothing is stored and onCreate uses 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (infoDialogView != null))
			{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);

			if (scrollView != null)
				{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		}

	@Override
	public void onStart()
		{
		super.onStart();

		// Reads the play mode preference, binds the audio service with a START intent, and both
		// starts and binds the cache service, so it keeps running after this screen unbinds. If
		// the cache is still bound its cache files are selected and merged again.
		playbackSource = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
			{
			serviceBindRequested = true;

			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		if (!cacheBound && !cacheStartRequested)
			{
			cacheStartRequested = true;

			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		else if (cacheBound && (cacheService != null))
			{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39675_cache.dat");
			}

		// Each of the four receivers is registered only when its field is null; onStop unregisters
		// and nulls them so the next onStart registers fresh ones.
		if (cacheReceiver == null)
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

			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}

		if (audioReceiver == null)
			{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}

		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}

		if (playlistReceiver == null)
			{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	@Override
	public void onStop()
		{
		super.onStop();

		// Saves the playlist first unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast39675_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
			{
			syncTask.cancel(true);
			syncTask = null;
			}

		if (serviceBound)
			{
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing serviceBindRequested lets the next onStart bind again.
			serviceBindRequested = false;
			}

		// The adapter drops the cache before the service is unbound so rows stop reading it, and
		// requestSaveCache is called while cacheService still holds the bound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound)
			{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
			}

		if (cacheReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
			}

		if (audioReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Looks the time view up lazily and writes the text only when the view exists.
	 */
	private void setCurrentTime(String time)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the playlist from the manager's
	 * static holder, set repeat to OFF and shuffle from getShuffleMode, sync the service and
	 * redraw. LOADED also saves it again, while EXPANDED stops the refresh indicator. NOT_LOADED
	 * falls back to expanding the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Detect if the service is playing a different file. If so, don't automatically change it
				boolean updateService = !((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// updateService was computed against the old playlist: true when a service exists
				// and holds either no playlist or the same one as this screen, so a service
				// playing another podcast is left alone.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39675_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
					{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Saving right after a load writes the reset modes back to the playlist file.
					savePlaylist();

					if (updateService)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
						}

					supportInvalidateOptionsMenu();
					}
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Detect if the service is playing a different file. If so, don't automatically change it
				boolean updateService = !((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39675_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
					{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (updateService)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
						}

					supportInvalidateOptionsMenu();
					}

				stopRefreshIndicator();
				}
			else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39675.PlaylistManager.broadcast.ERROR".equals(action))
				{
				// Only the ERROR action reaches this branch, and only ERROR_EXPANDING stops the
				// indicator. PlaylistStatus.valueOf throws IllegalArgumentException for a name the
				// enum does not hold.
				String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (statusText != null)
					{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
						{
						case ERROR_EXPANDING:
							{
							stopRefreshIndicator();
							break;
							}

						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Redraws the list on cache status changes and after either of this screen's cache files
	 * loads, re-syncing statuses first in that case. A DELETED uri in this playlist shows a toast,
	 * and ERROR shows the service's message when there is one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
				{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
				{
				final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0) && (playlist != null))
					playlist.indexOfUri(uri);
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
				{
				final String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if ((fromURI != null) && (fromURI.length() > 0) && (playlist != null)
						&& (playlist.indexOfUri(fromURI) != -1))
					Toast.makeText(Podcast39675.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
				{
				final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only the shared cache file and this podcast's file matter; loads of other cache
				// files are ignored.
				if ((filename != null) &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast39675_cache.dat")))
					{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				}
			else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
				{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if ((message != null) && (message.length() > 0))
					Toast.makeText(Podcast39675.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}

	/**
	 * Ignores every player broadcast while the service plays another playlist. A state change
	 * redraws the rows, a position change moves the seek bar and time text when the bar exists,
	 * and an error message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
				{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					}
				}
			else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
					&& "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
				{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if (message != null)
					showTrackTitle(message);
				}
			}
		}

	// Brings the cache status of each track in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
		{
		public CacheSyncTask()
			{
			}

		/**
		 * Runs off the main thread and reads the activity's fields directly, with a local copy of
		 * the cache reference. It walks the playlist in order and stops early once cancelled;
		 * without a service it only checks files. Returns whether any status changed so
		 * onPostExecute knows to redraw.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
			{
			AudioCacheService cacheService = Podcast39675.this.cacheService;
			boolean changed = false;

			if ((playlist != null) && (cacheService != null))
				{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null)
					{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist an empty item stands for the current
					// one, so no row counts as current.
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
						{
						AudioItem item = playlist.getItem(i);

						if (item != null)
							{
							String fromURI = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.isCached(fromURI))
								{
								// Find the item in the cache
								CacheItem cacheItem = cacheService.getItem(fromURI);

								// Available entries whose file or storage is gone are marked
								// unavailable. Unavailable entries still marked DOWNLOADED become
								// available again if the file is back, else reset to NONE.
								if (cacheItem.available)
									{
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
										{
										cacheService.setAvailable(fromURI, false);
										changed = true;
										}
									}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
									{
									// If the item is marked as downloaded, but the actual file is no longer available,
									// reset the status
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										cacheService.setAvailable(fromURI, true);
									else
										cacheService.setStatus(fromURI, CacheItem.CacheStatus.NONE);

									changed = true;
									}

								// The status is read from the entry fetched before the updates
								// above.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Start queued downloads when downloading is allowed
								if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED))
									{
									if (item.isRemote() && !item.type.isLiveStream())
										cacheService.startDownload(item.uri, false);
									}
								// If the status is playing or streaming, but it's not the current playing track, change it to stopped
								else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
										&& (!isCurrent || !isCurrentItem))
									{
									cacheService.setStatus(fromURI, CacheItem.CacheStatus.STOPPED);
									changed = true;
									}
								}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other player state it is left as it
							// is and changed is not set.
							if (isCurrent && isCurrentItem)
								{
								CacheItem.CacheStatus newStatus;

								if (audioService.isPlaying())
									{
									if (audioService.isStreaming())
										newStatus = CacheItem.CacheStatus.STREAMING;
									else
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								else if (audioService.isPaused())
									newStatus = CacheItem.CacheStatus.PAUSED;
								else
									continue;

								cacheService.setStatus(fromURI, newStatus);
								changed = true;
								}
							}
						}
					}
				else
					{
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
						{
						AudioItem item = playlist.getItem(i);

						if (item != null)
							{
							String fromURI = item.uri;

							if (cacheService.isCached(fromURI))
								{
								// Find the item in the cache
								CacheItem cacheItem = cacheService.getItem(fromURI);

								// Same file checks as above without the player-based updates;
								// continue skips setting changed when nothing needed updating.
								if (cacheItem.available)
									{
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										continue;

									cacheService.setAvailable(fromURI, false);
									}
								else
									{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;

									// The item is marked as downloaded; reset the status if the file is gone
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										cacheService.setAvailable(fromURI, true);
									else
										cacheService.setStatus(fromURI, CacheItem.CacheStatus.NONE);
									}

								changed = true;
								}
							}
						}
					}
				}

			return changed;
			}

		@Override
		protected void onCancelled()
			{
			}

		@Override
		protected void onPostExecute(Boolean changed)
			{
			// Redraws only when the run was not cancelled and changed something.
			if (!isCancelled() && changed && (recyclerView != null))
				{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
