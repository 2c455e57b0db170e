/*
 * Runs a podcast episode list screen. The playlist is either built from resource arrays or loaded,
 * expanded and saved as a JSON file by a playlist-manager service, and it is shown in a
 * RecyclerView. Taps and menu choices become intents or direct calls to an audio playback service
 * and an audio cache service. The playlist, audioService and cacheService fields are the shared
 * state: two service connections fill the service fields, and local broadcast receivers registered
 * in onStart and removed in onStop swap in new playlists and redraw the list. A ringtone request
 * crosses write-settings and storage-permission callbacks through two pending fields.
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
 * Implements the episode and adapter listener interfaces itself. refreshList passes this activity
 * three times to the PlaylistAdapter constructor, and onItemClick and onCreateItemContextMenu
 * receive a track index from the list.
 */
public class Podcast39668 extends AndromoActivity
		implements
			View.OnClickListener,
			EpisodeListeners.ItemClickListener,
			EpisodeListeners.ContextMenuListener,
			PlaylistAdapter.AdapterClickListener,
			PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Text for the track-info dialog sections. onPrepareDialog hides a section whose field is null
	 * or empty. The values are written in onSaveInstanceState and read back in onCreate, so the
	 * dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Passed unchanged to AppUtils.getAppName in both share fallbacks.
	 */
	int fallbackTitleId = -1;
	/**
	 * When false, onCreateItemContextMenu offers neither download entry for remote items. Being
	 * static, one value applies to every instance.
	 */
	private static boolean showCacheOptions = true;
	/**
	 * Static, so every instance asks the same gate; shouldShowAds passes it the key "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
	public Podcast39668()
	{
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		// The same "Podcast" label is the category of every Analytics event logged in this class.
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast39668_activity_title);
	}

	@Override
	protected final boolean isHomeActivity()
	{
		return false;
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ads appear only when the shared gate allows them for this activity.
		return adGate.isAllowed(this, "none");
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
		// Fills the banner container of the audio_main layout that setContentLayout installs.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private String statusText;

	/**
	 * Collapses the refresh item's action view, ending the progress that updateRefreshProgress
	 * started. It also clears the deferred-start flag so a later onCreateOptionsMenu does not
	 * start the progress again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is in progress. It is set when the progress dialog is requested and
	 * saved as a parcelable, so a recreated screen knows a lookup was pending. It is cleared when
	 * results arrive, on cancel, or when an asset cannot be opened.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address that isDownloadable rejects, so a live-stream lookup for it goes straight to empty
	 * info. It is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist is managed by the playlist-manager service rather than built once from
	 * resources. onStop saves the playlist only when this is set, and onRestart refreshes it.
	 */
	private boolean playlistExpandable;
	private boolean playFirstTrack;
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
	 * starts the progress once it has the item.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Asks the playlist manager to write the playlist to its JSON file. The intent names only the
	 * file.
	 */
	private void requestSave()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.action.SAVE",
				null, this, Podcast39668_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39668_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so the slot is
		// filled before the service is started.
		Podcast39668_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
	 * whose intent matches (ignoring extras) is returned unchanged. The caller's request code is
	 * therefore what keeps one track's intent from reusing another's extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
			final int initialTrackIndex, String title, int requestCode)
	{
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, initialTrackIndex, title), 0);
		return pendingIntent;
	}

	/**
	 * Builds a play intent for the audio service. It carries the start track, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and an optional non-empty
	 * title. It also carries a nested PendingIntent that starts a LOAD of the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, final int initialTrackIndex,
			String title)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", initialTrackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39668_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}
		// A separate request code from RequestCodes.next() keeps this load PendingIntent apart
		// from others built the same way.
		Intent loadPlaylistIntent = Podcast39668_PlaylistManager.createLoadIntent(context,
				"Podcast39668_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(),
						loadPlaylistIntent, 0));
		return intent;
	}

	/**
	 * Builds share text: the title, an optional parenthesised album, artist and formatted date,
	 * then the item's uri, all passed into the listening_to string. For title "T", album "A",
	 * artist "B" and no date, the inner text is "T (A, B) uri". With a title and no extras it is
	 * "T uri". Without a title it is the bare uri or empty, and a null item also gives empty inner
	 * text.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or date is
				// present.
				if (hasAlbum || hasArtist || hasYear)
				{
					String label = title + " (";
					if (hasAlbum)
					{
						label += album;
						if (hasArtist)
						{
							label += ", " + artist;
						}
						if (hasYear)
						{
							// The date string is parsed and formatted by DateUtils with an
							// abbreviated month in the device locale. Artist and date follow the
							// album, each after a comma.
							Date parsedDate = DateParser.parse(year);
							label += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasArtist)
					{
						label += artist;
						if (hasYear)
						{
							Date parsedDate = DateParser.parse(year);
							label += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasYear)
					{
						// With only a date, the formatted date follows the opening parenthesis
						// with no comma.
						Date parsedDate = DateParser.parse(year);
						label += DateUtils.formatDateTime(this, parsedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					label += ")";
					title = label;
				}
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
				text = title;
			}
			else
			{
				final String cacheUri = item.uri;
				if (cacheUri != null && cacheUri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the max age through as
	 * MAX_AGE_MILLISECS. onCreate passes 0 when restoring onto track info and one day otherwise;
	 * onRestart passes one day.
	 */
	private void requestLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.action.LOAD",
				null, this, Podcast39668_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39668_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument. Dismissing
	 * with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Finishes a lookup by clearing the task and pending item. Then, on the thread of the handler
	 * created with the activity, it swaps the progress dialog for the track-info dialog. With no
	 * info, or the shared empty value, only the item title is shown. Otherwise the song title
	 * follows the item title after a blank line, and the listener statistics fill their own
	 * section.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					// Compared by reference with TrackInfo2.empty(), which onPrepareDialog passes
					// when an address is skipped.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						String title = item.title;
						String songInfo = info.getSongTitle();
						if (songInfo.length() > 0)
						{
							title = title + newLine + newLine + songInfo;
						}
						trackInfoTitle = title;
						// A nonzero online flag picks the online label. Current and unique
						// listeners, peak, maximum and bitrate each get their own line.
						String listenerInfo = getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = listenerInfo;
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for these results.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Fresh results start scrolled to the top.
					trackInfoScrollY = 0;
					// This flag gates the filling in onPrepareDialog and is saved across
					// recreation. The dialog's OK and cancel handlers clear it.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDownloadable(item.uri);
				}
			});
		}
	}

	// True unless the address is the one that last returned bad HTML.
	private boolean isDownloadable(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the service and to the local playlist, each when present, and saves the
	 * enum name under REPEAT_MODE. An optional confirmation is shown in one reused Toast, so rapid
	 * taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmText)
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
				"uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (confirmText != null && confirmText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(confirmText);
				toast.show();
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in the track title view. The view is
	 * looked up lazily because onStop and playTrack null the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(text);
		}
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * flow on it.
	 */
	private static final int WRITE_SETTINGS_ACTIVITY = 50;
	private Toast toast = null;
	boolean showingTrackInfo;
	/**
	 * Interval at which progressUpdater reposts itself while audio plays.
	 */
	private static final int PROGRESS_MESSAGE_DELAY_MILLISECS = 1000;
	/**
	 * These values serve both as pendingRingtoneType and as runtime-permission request codes. That
	 * lets onRequestPermissionsResult map a grant back to a ringtone type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Context menu group ids. Each entry's item id is the track index, and onContextItemSelected
	 * switches on the group.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_QUEUE_DOWNLOADS = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_SEEK_TO_START = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	private int lastSeekPosition = -536870913;
	private int lastTotalTime = -536870913;
	/**
	 * serviceBound is set by the playback connection. bindingRequested stops onStart from binding
	 * again while a bind is outstanding. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean cacheBindingRequested;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean blinkVisible = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View dialogView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The playlist shown by the list. Playlist-manager broadcasts replace it. The playback
	 * connection replaces it with the service's own instance when the service holds the same
	 * playlist.
	 */
	private Playlist playlist;
	private PlayMode playMode = PlayMode.STREAM;
	private int displayRotation = -1;
	private TextView trackTitleText;
	private CacheSnapshot cacheSnapshot;
	private CacheSyncTask cacheSyncTask;
	private int selection;
	/**
	 * A value of -1 means no ringtone request is in flight. Both fields are set when a request
	 * starts and cleared when it finishes, is refused or is cancelled, so callbacks after the
	 * settings screen or permission prompt know what to finish.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. refreshList
	 * or the playback connection consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On return from the system write-settings screen, the ringtone flow moves on to storage
	 * permission only if the permission is now granted and a request is still pending. Otherwise
	 * the pending request is dropped. Every result also goes to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_ACTIVITY:
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				// The user did not grant the permission.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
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
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.logEvent("Podcast", "Play", "Podcast39668");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves tracks. Otherwise
				// only the local cursor moves, and the list is redrawn to show the new current
				// item.
				if (isPlaylistPlaying())
				{
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// confirmed with a toast. With no playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Decodes a context menu choice: the item id is the track index and the group id is the
	 * action. Track info opens the progress dialog, whose preparation starts the lookup. Other
	 * actions call the cache or playback service directly, or send it an intent when the cache
	 * service is not bound. Actions that start playback log a Play event afterwards. Unknown
	 * groups and an item id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			if (groupId == CONTEXT_MENU_SHOW_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			}
			else
			{
				boolean logPlay = false;
				switch (groupId)
				{
				// Each of the three sound actions needs write-settings access first, then storage
				// permission. requestWriteSettingsPermission goes through the settings screen and
				// onActivityResult, while requestStoragePermission finishes at once when the
				// permission is already held.
				case CONTEXT_MENU_SET_RINGTONE:
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					if (canSetNotification)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					break;
				case CONTEXT_MENU_SET_ALARM:
					if (canSetAlarm)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}
					break;
				// Shares the describeItem text for the chosen track as plain text, falling back to
				// the app name when that text is empty.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String listeningText = describeItem(audioItem);
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to,
											AppUtils.getAppName(this, fallbackTitleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				// Only remote items that are not live streams can be downloaded. A PendingIntent
				// that plays this track goes to the cache service with the download. When the
				// service is not bound, a DOWNLOAD intent carrying the same autoplay extras starts
				// it instead.
				case CONTEXT_MENU_QUEUE_DOWNLOADS:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream())
						{
							// A new request code per download keeps this play PendingIntent from
							// being matched to one built for another track.
							int requestCode = RequestCodes.next();
							PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist,
									trackIndex, audioItem.title, requestCode);
							if (autoPlayIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownloadWithAutoplay(audioItem.uri, false,
											true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
											"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(downloadIntent);
								}
								logPlay = true;
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download without autoplay, through the bound service or a DOWNLOAD intent.
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Needs the bound cache service; there is no intent fallback for cancelling.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Play and stream share one path. playTrack resumes from the cache's saved
				// position when one is stored.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_STREAM:
					playTrack(trackIndex);
					logPlay = true;
					break;
				// Acts only when the service holds this playlist and this track is its current
				// one. The service is marked active before the pause intent is sent.
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						String action = audioService.getStopAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// If the service is on this track, the player seeks to 0 and the saved cache
				// progress is reset. Otherwise only the saved progress is reset, which needs the
				// cache service. In either case the list is redrawn so progress indicators update.
				case CONTEXT_MENU_SEEK_TO_START:
					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						if (playing)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(
										playlist.getUri(trackIndex), 0);
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							playing = true;
						}
						if (playing)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service or a DELETE intent. The
				// DELETED broadcast later shows a toast when the uri is in this playlist.
				case CONTEXT_MENU_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(
										"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
										audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
				if (logPlay)
				{
					Analytics.logEvent("Podcast", "Play", "Podcast39668");
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, then decides how to get the playlist.
	 * If the playlist manager is idle, an expandable playlist is loaded from its JSON file, and a
	 * non-expandable one is built at once from the resource arrays. If the manager is busy, the
	 * result arrives later by broadcast, and only the refresh state is set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast39668_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isPaused = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored track-info dialog or pending lookup counts as paused, which forces a zero
			// max age on the load below.
			isPaused = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				isPaused = true;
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
				// Only a restored non-null status is pushed back into the view.
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index to start once both the playlist and the playback service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		if (!Podcast39668_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Assignment inside the condition: playlistExpandable keeps the result for onStop and
			// onRestart.
			if (playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast39668_track_types,
					R.array.Podcast39668_track_files))
			{
				needRefreshAction = true;
				// On a first launch both flags are false, so the load is sent with
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms. Restoring onto the info dialog or a
				// pending lookup sends 0.
				long maxAgeMilliseconds = showingTrackInfo || isPaused ? 0L : DateUtils.DAY_IN_MILLIS;
				requestLoad(maxAgeMilliseconds);
			}
			else
			{
				// For a non-expandable playlist, it is built from the four track arrays with
				// manual source, repeat off and the episode class as item class, and is shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast39668/podcast_playlist_407387_214224_39668";
				expander = expander.fromResources(
						this,
						R.array.Podcast39668_track_files,
						R.array.Podcast39668_track_titles,
						R.array.Podcast39668_track_descriptions,
						R.array.Podcast39668_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start during a manager run, expandability is computed here; a restore
			// keeps the saved values.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast39668_track_types,
						R.array.Podcast39668_track_files);
			}
			if (Podcast39668_PlaylistManager.isExpanding(this))
			{
				// Shows refresh progress, deferred until the menu exists if needed.
				updateRefreshProgress();
			}
		}
		// Hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. Their content is filled in onPrepareDialog, which runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			// Inflated without a parent because the AlertDialog supplies one. It is kept in
			// dialogView for onPrepareDialog and onSaveInstanceState.
			dialogView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(dialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Back or an outside touch cancels a running lookup, clears the pending item and
			// discards the progress dialog. Without a running task nothing happens.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	 * Inflates the list menu, then pins share to the action bar or removes it. The refresh item is
	 * kept only when needRefreshAction is set, and its reference is held for the progress helpers.
	 * A refresh started before the menu existed begins its progress here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshProgress();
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
	 * Cancels any info lookup and drops the playback service reference; unbinding happens in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			// Opens the episode screen only when the service holds this playlist and the playlist
			// has a current track. The playlist reaches that screen through the manager's static
			// slot, as in onItemClick. Otherwise a toast explains, and the item still counts as
			// handled.
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (playlistPlaying && trackIndex != -1)
				{
					intent = new Intent(this, Podcast39668_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast39668_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
				}
			}
			if (!handled)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
		{
			break;
		}
		case R.id.shuffle_mode_off:
		{
			break;
		}
		// Menu repeat choices set the mode without a toast, unlike the repeat indicator in
		// onClick.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
		// Saves the scroll position first, so refreshList can restore it after the expanded
		// playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Podcast", "Refresh", "Podcast39668");
			handled = true;
			break;
		// While the service is active, the text is its now-playing title (unless that is the
		// no_track placeholder) followed by the current item's uri. Otherwise the playlist's
		// current item is described. An empty result falls back to the app name.
		case R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.isActive())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
				{
					listeningText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				listeningText = describeItem(audioItem);
			}
			if (listeningText.length() == 0)
			{
				listeningText = getString(R.string.listening_to,
						AppUtils.getAppName(this, fallbackTitleId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				String action = audioService.getStopAction();
				intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		// Unhandled items, and repeat choices made without a playlist, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a fresh expansion in the playlist manager. A playlist holding only path, source,
	 * modes and item class is placed in the manager's slot first. The intent names the four
	 * resource arrays and the file to save to once expansion is done. Progress is shown until
	 * PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast39668_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast39668/podcast_playlist_407387_214224_39668";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668_Episode";
		Playlist playlistPlaceholder = expander.build();
		Podcast39668_PlaylistManager.setCurrentPlaylist(playlistPlaceholder);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39668_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39668_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39668_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39668_track_types);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
				"Podcast39668_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list scroll position so refreshList can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields, hiding heading, divider
	 * and text together when a field is empty. For the progress dialog, starts the lookup for
	 * pendingTrackInfoItem: live streams use Downloader unless their address is the remembered bad
	 * one, assets read a file descriptor, and other items use RemoteInfoTask. Each lookup reports
	 * through a callback holding this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && dialogView != null)
			{
				TextView textView = (TextView) dialogView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title text.
					textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View heading = dialogView.findViewById(R.id.artist_heading);
				View line = dialogView.findViewById(R.id.artist_line);
				TextView text = (TextView) dialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = dialogView.findViewById(R.id.album_heading);
				line = dialogView.findViewById(R.id.album_line);
				text = (TextView) dialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = dialogView.findViewById(R.id.year_heading);
				line = dialogView.findViewById(R.id.year_line);
				text = (TextView) dialogView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = dialogView.findViewById(R.id.shoutcast_heading);
				line = dialogView.findViewById(R.id.shoutcast_line);
				text = (TextView) dialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = dialogView.findViewById(R.id.description_heading);
				line = dialogView.findViewById(R.id.description_line);
				text = (TextView) dialogView.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the new description has
							// been laid out.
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
			}
			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams are queried by address. A skipped address goes straight to
				// showTrackInfo with empty info, so only the title appears.
				if (item.type.isLiveStream())
				{
					String uri = item.uri;
					if (isDownloadable(uri))
					{
						pendingTrackInfoItem = item;
						Podcast39668DownloadListener callback = new Podcast39668DownloadListener(this, item);
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(uri);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					Podcast39668TrackInfoCallback callback = new Podcast39668TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String fileUri = item.uri;
							// Asset paths are relative to the playlist folder when it is set:
							// folder "audio" with uri "ep1.mp3" opens "audio/ep1.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								fileUri = folder + "/" + fileUri;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									fileUri);
							task.execute(fd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup is cleared and
							// Podcast39668ShowTrackInfoTask is posted for the item instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Podcast39668ShowTrackInfoTask(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						String uri = item.uri;
						task.execute(uri);
					}
				}
			}
			else
			{
				// With no pending item, a toast task is posted instead of a lookup.
				if (handler != null)
				{
					handler.post(new Podcast39668ToastTask(this));
				}
			}
			break;
		}
	}

	/**
	 * Shows goto_current_track under the same test that onOptionsItemSelected uses: the service
	 * holds this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (playlistPlaying && trackIndex != -1)
				{
					visible = true;
				}
			}
			gotoCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the PERMISSION_REQUEST values, so a grant maps straight to a ringtone
	 * type applied to pendingTrackIndex. A denial, or the empty result array of an interrupted
	 * prompt, does nothing. Unknown codes go to the base class. The pending fields are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the screen comes back, an expandable playlist is refreshed according to the manager's
	 * stored status. EXPANDED runs expansion again, SAVED reloads the file with a one-day max age,
	 * and other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast39668_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestLoad(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes what onCreate reads back: track-info dialog state and text, the pending lookup item,
	 * the skipped address, refresh state and status text. The scroll offset is read from the live
	 * dialog only while it is showing; otherwise the key is not written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && dialogView != null)
		{
			View scrollViewView = dialogView.findViewById(R.id.scrollview);
			if (scrollViewView != null)
			{
				trackInfoScrollY = scrollViewView.getScrollY();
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
	 * Reloads the play mode and binds the playback service once. It starts and binds the cache
	 * service, or reloads its cache files when already bound. It then registers the four local
	 * receivers that onStop unregisters.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playMode = PodcastPreferences.getPlayMode(this);
		// bindingRequested stops a second bind while the first has not yet connected.
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;
			Context context = this;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, context,
					AudioService.class);
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindingRequested)
		{
			cacheBindingRequested = true;
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			// Starting as well as binding keeps the cache service running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (cacheService != null)
			{
				// Selects the shared cache file, then merges this screen's own file into it, in
				// the same order the cache connection uses.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast39668_cache.dat");
			}
		}
		if (cacheServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// nulls the field, so a later onStart registers it again.
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services after asking the cache service to save,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Podcast39668_PlaylistManager.isSavingOrExpanding(this))
			{
				requestSave();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		// Detaches the cache from the adapter before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again on next use.
		trackTitleText = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * From API 23, writing system settings needs a user grant, checked with
	 * Settings.System.canWrite. Earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService()
	{
		// True when the device reports a phone type, or when no TelephonyManager is returned.
		// setRingtone refuses only the ringtone type when this is false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Ringtone files need mounted external storage.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the request, then finishes at once if WRITE_EXTERNAL_STORAGE is held. Otherwise it
	 * asks for the permission, first showing a rationale dialog when the system says one is due.
	 * The permission request code is the ringtone request id, so onRequestPermissionsResult gets
	 * the type back.
	 */
	private void requestStoragePermission(final int requestId, int trackIndex)
	{
		pendingRingtoneType = requestId;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Podcast39668.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									// onRequestPermissionsResult will continue
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
				// onRequestPermissionsResult will continue
			}
		}
		else
		{
			// Already have the permission - continue
			switch (requestId)
			{
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared here because no permission callback follows this path.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with
	 * WRITE_SETTINGS_ACTIVITY as the request code. Declining or cancelling drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestId,
			final int trackIndex)
	{
		pendingRingtoneType = requestId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY);
							// onActivityResult will continue
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks, in order: mounted storage, a playlist, a valid index, a non-live item, and for the
	 * ringtone type a device with phone service. The first failure shows its own toast. On success
	 * the item, playlist folder and type go to SetRingtoneService, whose RINGTONE_SET and ERROR
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int trackIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						// A device without phone service can still set notification and alarm
						// sounds.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The service processes the file and sets the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor and fetches the item from the adapter. When both the item and the
	 * service exist, it hands the playlist to the service and sends a play intent for the index. A
	 * cached progress of 0 or more is sent as SEEK_TO; a negative value sends no seek.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null)
			{
				int cachePosition = cacheService.getProgress(audioItem.uri);
				if (cachePosition >= 0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", cachePosition);
				}
			}
			startService(intent);
			// Makes setStatusText look up the title view again.
			trackTitleText = null;
			// If the service is not bound yet, the same intent also binds it. The connection
			// callback then adopts the service's playlist or hands over this one.
			if (!serviceBound)
			{
				bindingRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, the flag stays set and onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshProgress()
	{
		startProgressWhenReady = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Opens the episode screen for the tapped index after any interstitial ad, through
	 * IntentLauncher; negative indexes are ignored. The playlist reaches that screen through the
	 * manager's static slot. CLEAR_TOP closes any screens above an existing episode screen in the
	 * task.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		// Delegate to Podcast39668_Episode.
		Intent intent = new Intent(this, Podcast39668_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast39668_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	protected final void onPositionChanged(int selection, int position)
	{
		// Keeps the last reported selection, ignoring -1.
		if (selection != -1)
		{
			this.selection = selection;
		}
	}

	/**
	 * Builds the long-press menu from the item's cache and playback state; invalid indexes or no
	 * playlist give no entries. Remote items not yet cached get download, cancel, stream, pause,
	 * stop and rewind entries. Other items get play, pause, stop, rewind and delete entries.
	 * Without a bound cache service only share can appear, and share is added whenever it is
	 * enabled.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null)
		{
			if (audioItem != null && audioItem.isRemote()
					&& !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri))
			{
				final String uri = audioItem.uri;
				if (showCacheOptions)
				{
					CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing. For example, a STREAMING item passes this test but fails the next
					// one, so it gets plain download but not download-and-play.
					boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
							&& downloadStatus != CacheItem.CacheStatus.PLAYING;
					if (canDownload)
					{
						if (cacheService.getStatus(uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(
									CONTEXT_MENU_QUEUE_DOWNLOADS,
									trackIndex,
									Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(
								CONTEXT_MENU_DOWNLOAD,
								trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(
							CONTEXT_MENU_CANCEL_DOWNLOAD,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = cacheService.getStatus(uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream)
				{
					menu.add(
							CONTEXT_MENU_STREAM,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_stream);
				}
				// trackPlaying means the service holds this playlist and this item is its current
				// track. Pause also needs the player to be playing; stop accepts playing or
				// paused; rewind additionally needs a position past 0.
				boolean trackPlaying = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (trackPlaying && audioService.isPlaying())
				{
					menu.add(CONTEXT_MENU_PAUSE, trackIndex, Menu.NONE,
							R.string.audio_context_menu_pause);
				}
				if (trackPlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CONTEXT_MENU_STOP, trackIndex, Menu.NONE,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(
								CONTEXT_MENU_SEEK_TO_START,
								trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(uri) > 0)
				{
					// When this track is not the active one, rewind appears only if the cache
					// holds a saved position past 0.
					menu.add(
							CONTEXT_MENU_SEEK_TO_START,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean trackPlaying = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				// Here the playlist's stored playback state, not a live query, decides the
				// entries. Play is offered unless this track is active and Playing.
				AudioService.PlaybackState status = playlist.playbackState;
				if (!trackPlaying || status != AudioService.PlaybackState.Playing)
				{
					menu.add(
							CONTEXT_MENU_PLAY,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_play);
				}
				if (trackPlaying)
				{
					if (status == AudioService.PlaybackState.Playing
							|| status == AudioService.PlaybackState.Preparing)
					{
						menu.add(CONTEXT_MENU_PAUSE, trackIndex, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (status != AudioService.PlaybackState.Stopped)
					{
						menu.add(CONTEXT_MENU_STOP, trackIndex,
								Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(
								CONTEXT_MENU_SEEK_TO_START,
								trackIndex,
								Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(
							CONTEXT_MENU_SEEK_TO_START,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items held in the cache.
				if (audioItem != null && cacheService.isCached(audioItem.uri))
				{
					menu.add(
							CONTEXT_MENU_DELETE,
							trackIndex,
							Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
		{
			menu.add(
					CONTEXT_MENU_SHARE,
					trackIndex,
					Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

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
				// Default
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True when the service holds the same playlist as this screen. It routes prev and next, and
	 * it filters playback broadcasts.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible) in this activity's
	 * private preferences. With a playlist, it also stores the playback state name and the current
	 * index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION ? 0
					: firstCompletelyVisibleItemPosition;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	 * Scrolls back to the row stored by saveListPosition, or to 0 if none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncWithService(Playlist newPlaylist)
	{
		// When the service holds the same playlist as newPlaylist, but not one matching the
		// current instance, the current track is carried over. The service's index is kept if
		// newPlaylist has the same item there; otherwise the service's current item is searched by
		// item and then by uri. For example, if the service is on index 3 and a refresh put one
		// new episode first, the item is found at 4, which becomes newPlaylist's index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						// A service holding some other playlist keeps it, and nothing is handed
						// over.
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(newPlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the list rows reflect it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on the first call; later calls swap in the current playlist, and the
	 * cache when bound. It then restores the scroll position. A pending AutoPlayTrack is started
	 * once both the playlist and the service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast39668));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = autoPlayTrack;
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A paused track of this playlist is
				// left alone.
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playlistPlaying)
				{
					playTrack(trackIndex);
				}
				// Cleared even when nothing played, so autoplay is tried only once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstTrack)
				{
					return;
				}
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = 0;
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !playlistPlaying)
				{
					playTrack(trackIndex);
				}
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Handles playback broadcasts only while the service holds this screen's playlist; all others
	 * are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so each shows the new state.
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
					// Moves the seek bar and clock to the broadcast position when a seek bar
					// exists; the position defaults to 0 when the extra is absent.
					int value = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					String currentString = TimeFormatter.format(value);
					if (currentTimeText == null)
					{
						currentTimeText = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeText != null)
					{
						currentTimeText.setText(currentString);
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
				// An error message from the service replaces the status line.
				String trackTitle = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (trackTitle != null)
				{
					setStatusText(trackTitle);
				}
			}
		}
	}

	/**
	 * Polls the service position into the seek bar and clock, showing 0:00 when the position is
	 * -1. While the service is playing, it reposts itself every PROGRESS_MESSAGE_DELAY_MILLISECS
	 * (1000 ms), so polling stops on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int value = audioService.getPosition();
					if (value != -1)
					{
						seekBar.setProgress(value);
						String text = TimeFormatter.format(value);
						if (currentTimeText == null)
						{
							currentTimeText = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeText != null)
						{
							currentTimeText.setText(text);
						}
					}
					else
					{
						seekBar.setProgress(value);
						if (currentTimeText == null)
						{
							currentTimeText = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeText != null)
						{
							currentTimeText.setText("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater,
								PROGRESS_MESSAGE_DELAY_MILLISECS);
					}
				}
			}
		}
	};

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list, and deletion of an item in this
	 * playlist shows a toast. A load of either cache file used here starts a CacheSyncTask and
	 * redraws. Errors that carry a message show it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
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
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(fromUri);
						if (index != -1)
						{
							Toast.makeText(Podcast39668.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (fileName != null)
				{
					// Loads of other cache files are ignored.
					if (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast39668_cache.dat"))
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
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast39668.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles this playlist's cache entries with files on disk and, when the playback service
	 * is bound, with what the player is doing. It redraws the list if anything changed. The loop
	 * runs in AsyncTask's background and stops once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioCacheService cacheService = Podcast39668.this.cacheService;
			boolean itemsUpdated = false;
			if (playlist != null && cacheService != null)
			{
				// When external storage is unavailable, no file check runs and hasLocalFile stays
				// false. Every entry marked available is then marked unavailable, and every
				// unavailable DOWNLOADED entry drops to NONE.
				boolean clearInterruptedStatuses = StorageUtils.isExternalStorageAvailable();
				// When downloads are allowed, QUEUED entries are started again below.
				boolean clearQueue = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean audioServiceTrackUsesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, the item compared against is
					// AudioItem.empty().
					AudioItem audioItem = audioServiceTrackUsesPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean audioServicePlayingThisItem = playlistItem.isSameAs(audioItem);
							// For example, an entry marked available whose file was removed is
							// marked unavailable. An unavailable DOWNLOADED entry whose file
							// exists becomes available again, and one whose file is gone is reset
							// to NONE.
							if (cacheService.isCached(uri))
							{
								CacheItem item = cacheService.getItem(uri);
								if (item.available)
								{
									boolean hasLocalFile = false;
									if (clearInterruptedStatuses)
									{
										hasLocalFile = cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(cacheService.getFilePath(item.fileName)).exists();
									}
									if (!hasLocalFile)
									{
										cacheService.setAvailable(uri, false);
										itemsUpdated = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean hasLocalFile = false;
									if (clearInterruptedStatuses)
									{
										hasLocalFile = cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(cacheService.getFilePath(item.fileName)).exists();
									}
									if (hasLocalFile)
									{
										cacheService.setAvailable(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									itemsUpdated = true;
								}
								CacheItem.CacheStatus cacheStatus = item.status;
								// Queued entries are restarted only for remote tracks that are not
								// live streams.
								if (clearQueue
										&& cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
									{
										cacheService.startDownload(playlistItem.uri, false);
									}
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
								{
									// Reached for PLAYING or STREAMING entries. Such an entry is
									// set to STOPPED unless it is the service's current item in
									// this playlist.
									if (!audioServiceTrackUsesPlaylist
											|| !audioServicePlayingThisItem)
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										itemsUpdated = true;
									}
								}
							}
							// The service's current item in this playlist then gets STREAMING,
							// PLAYING or PAUSED from the live player state.
							if (audioServiceTrackUsesPlaylist)
							{
								if (audioServicePlayingThisItem)
								{
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											cacheService.setStatus(uri,
													CacheItem.CacheStatus.STREAMING);
										}
										else
										{
											cacheService.setStatus(uri,
													CacheItem.CacheStatus.PLAYING);
										}
										itemsUpdated = true;
									}
									else if (audioService.isPaused())
									{
										cacheService.setStatus(uri,
												CacheItem.CacheStatus.PAUSED);
										itemsUpdated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the file checks run.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (cacheService.isCached(uri))
							{
								CacheItem item = cacheService.getItem(uri);
								if (item.available)
								{
									boolean hasLocalFile = false;
									if (clearInterruptedStatuses)
									{
										hasLocalFile = cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(cacheService.getFilePath(item.fileName)).exists();
									}
									if (!hasLocalFile)
									{
										cacheService.setAvailable(uri, false);
										itemsUpdated = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean hasLocalFile = false;
									if (clearInterruptedStatuses)
									{
										hasLocalFile = cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(cacheService.getFilePath(item.fileName)).exists();
									}
									if (hasLocalFile)
									{
										cacheService.setAvailable(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									itemsUpdated = true;
								}
							}
						}
					}
				}
			}
			// Boolean result read by onPostExecute.
			return itemsUpdated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean itemsUpdated = (Boolean) result;
			// A cancelled task leaves the list untouched.
			if (!isCancelled())
			{
				if (itemsUpdated)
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

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat off and the current shuffle mode, sync it with the service, and rebuild
	 * the list and menu. LOADED also saves it. EXPANDED and expand errors end the refresh
	 * progress. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				boolean playlistIsBeingPlayed = true;
				// Judged before the replacement: a bound service that holds no playlist, or holds
				// the same one as the old local playlist, counts as playing it.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistIsBeingPlayed = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist copy = Podcast39668_PlaylistManager.getCurrentPlaylist();
				if (copy != null)
				{
					playlist = copy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					requestSave();
					if (playlistIsBeingPlayed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// With no saved file to load, the playlist is built by expansion instead.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean playlistIsBeingPlayed = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistIsBeingPlayed = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist copy = Podcast39668_PlaylistManager.getCurrentPlaylist();
				if (copy != null)
				{
					playlist = copy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (playlistIsBeingPlayed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress ends even when the manager has no playlist to hand over.
				stopRefreshProgress();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39668.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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
	 * On connect, takes the service from the binder. With a playlist present, it adopts the
	 * service's instance when the service holds the same non-empty playlist, so both work on one
	 * object. It gives the service this playlist when the service holds none or an empty one. A
	 * different non-empty playlist is left playing. It then starts a cache sync and plays the
	 * autoplay track, if any.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				// Reuse the service's playlist when it is the same one
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null
						&& serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, takes the cache service, selects the shared cache file and merges this screen's
	 * file into it. It marks the playback service active when that service holds this playlist,
	 * gives the cache to the adapter and starts a sync. On disconnect, the adapter loses its
	 * cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast39668_cache.dat");
			// If the playlist was already playing, try to sync them up
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};
	/**
	 * Each field is null while its receiver is unregistered; onStart tests this to register each
	 * receiver once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each run flips the current-time text between visible and invisible; BlinkTimer decides when
	 * runs happen.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

}
