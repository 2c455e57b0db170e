/*
 * Lists one podcast's episodes in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting for them through separate services. The playlist is either built directly from
 * resource arrays or loaded from a saved JSON file or expanded by Podcast24935_PlaylistManager,
 * which hands it back through its static current playlist and a local broadcast. Playback goes to
 * a bound AudioService by intents, with one Playlist object shared by the activity and the service
 * so indices agree, while AudioCacheService keeps download and resume state that CacheRefreshTask
 * reconciles with the files on disk. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so the two must stay paired.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * Row taps and long presses from PlaylistAdapter arrive through the implemented listener
 * interfaces; refreshPlaylistView passes this activity to the adapter constructor for that.
 */
public class Podcast24935 extends AndromoActivity 
	implements View.OnClickListener,
		EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
	// Episode management
	@Override
	public final void onItemClick(int selectedIndex)
	{
		// Negative indexes are ignored; any other index is handed to the episode screen as the
		// TRACK_INDEX extra.
		if (selectedIndex < 0) return;

		// Pass track index in intent extras
		final Intent intent = new Intent(this, Podcast24935_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", selectedIndex);

		// The episode screen receives only an index, so the playlist it indexes into is published
		// through the manager's static field before launch; it must be the same object this list
		// shows, or the index would point at another item.
		Podcast24935_PlaylistManager.setCurrentPlaylist(playlist);

		// Call activity on interstitial close
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Stays -1 unless set elsewhere; only used when share text falls back to the app name through
	 * AppUtils.getAppName.
	 */
	int defaultTitleId = -1;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow:
	 * DIALOG_RETRIEVING_INFO is up while track details are fetched and DIALOG_TRACK_INFO shows the
	 * result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_RETRIEVING_INFO = 3;

	/**
	 * The pending sound request, kept across the permission prompt and the system settings screen
	 * so the callbacks know what to apply; -1 in both means nothing is pending, and each path that
	 * finishes or abandons a request sets them back to -1.
	 */
	private int pendingActionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	private Toast toast = null;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	
	/**
	 * Keeps the text in statusText as well as showing it, so onSaveInstanceState can store it and
	 * onCreate can show it again; the title view is looked up lazily, and playTrackAt and onStop
	 * clear the cached reference so the next call looks it up afresh.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Builds the share text for an item. A non-empty title gets a bracketed list of album, artist
	 * and formatted date, each only when non-empty, and the URI is appended after a space; with no
	 * title the text is the URI alone, and with neither it is empty. For example title T with
	 * album B and no artist or date gives T (B) followed by a space and the URI, all passed as the
	 * argument of R.string.listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			String album;
			String artist;
			String date;
			boolean haveAlbum;
			boolean haveArtist;
			boolean haveDate;
			Date trackDate;

			if ((title != null) && (title.length() > 0))
			{
				album = item.album;
				artist = item.artist;
				date = item.date;

				haveAlbum = ((album != null) && (album.length() > 0));
				haveArtist = ((artist != null) && (artist.length() > 0));
				haveDate = ((date != null) && (date.length() > 0));

				// Nothing is bracketed unless at least one of album, artist or date is present, so
				// a bare title is kept as it is.
				if (haveAlbum || haveArtist || haveDate)
				{
					String details = title + " (";
					if (haveAlbum)
					{
						details += album;

						// With an album, the artist and date follow it after commas, giving for
						// example T (B, A, date).
						if (haveArtist)
						{
							details += ", " + artist;
						}

						if (haveDate)
						{
							trackDate = DateParser.parse(date);
							details += ", ";
							details += DateUtils.formatDateTime(this, trackDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!haveArtist)
					{
						// Date alone goes straight after the opening bracket with no leading
						// comma, giving T (date).
						if (haveDate)
						{
							trackDate = DateParser.parse(date);
							details += DateUtils.formatDateTime(this, trackDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						// Artist without album starts the bracket, giving T (A) or T (A, date).
						details += artist;

						if (haveDate)
						{
							trackDate = DateParser.parse(date);
							details += ", ";
							details += DateUtils.formatDateTime(this, trackDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title = details + ")";
				}

				// Title and URI are always joined by a single space.
				text = ((title.length() > 0) ? title + " " : title) + item.uri;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}

		// The result always goes through R.string.listening_to, including when text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * showRefreshProgress and onCreateOptionsMenu starts the animation once the item is created.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else
		{
			showRefreshProgress = true;
		}
	}

	/**
	 * The deferred flag is cleared as well, so a menu rebuilt after stopping does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Writes the current playlist as JSON through the manager service to the same file name that
	 * loadPlaylistIfStale, expandPlaylist and createPlayIntent use, so saves and later loads meet
	 * in one file.
	 */
	private void savePlaylistToFile()
	{
		// Save playlist JSON to file
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.action.SAVE",
			null,
			this, Podcast24935_PlaylistManager.class);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24935_playlist.json");

		// Pass updated playlist to PlaylistManager via static
		Podcast24935_PlaylistManager.setCurrentPlaylist(playlist);

		// startService only queues the request; the write happens inside the manager service, not
		// during this call.
		startService(intent);
	}

	// Sound types passed to SetRingtoneService
	private static final int SOUND_RINGTONE = 1;
	private static final int SOUND_NOTIFICATION = 2;
	/**
	 * SOUND_ALARM is 4 while ACTION_ALARM is 3, so the sound type is always translated from the
	 * action in requestSoundPermission and onRequestPermissionsResult rather than reusing the
	 * number.
	 */
	private static final int SOUND_ALARM = 4;

	// Context menu groups (also used as permission request codes for the first three)
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION = 2;
	private static final int ACTION_ALARM = 3;
	/**
	 * menu.add puts one of these commands in the group id and the track index in the item id, and
	 * onContextItemSelected splits them apart again with getGroupId and getItemId.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY_COMMAND = 11;
	private static final int DOWNLOAD_COMMAND = 12;
	private static final int CANCEL_DOWNLOAD_COMMAND = 13;
	private static final int STREAM_COMMAND = 14;
	private static final int PLAY_COMMAND = 15;
	private static final int PAUSE_COMMAND = 16;
	private static final int STOP_COMMAND = 17;
	private static final int REWIND_COMMAND = 18;
	private static final int DELETE_COMMAND = 19;

	/**
	 * Wraps createPlayIntent in a service PendingIntent; DOWNLOAD_AND_PLAY passes it to the cache
	 * service as the autoplay intent, with a fresh request code from RequestCodes.next() each
	 * time.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
		int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Static, so everything the PLAY request needs travels in extras instead of this activity's
	 * fields: track index, player type, playlist id when there is a playlist, the manager's action
	 * prefix, an optional title and a PendingIntent wrapping the manager's load intent for the
	 * saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
			context, AudioService.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			// Without a playlist the PLAYLIST_ID extra is simply left out.
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast24935_PlaylistManager.getActionPrefix());

		// Null and empty titles are left out rather than stored as empty extras.
		if ((title != null) && (!title.isEmpty()))
		{
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
		}

		// Same file name as savePlaylistToFile, so the load targets the file that method last
		// wrote.
		final Intent loadIntent = Podcast24935_PlaylistManager.createLoadIntent(context, "Podcast24935_playlist.json");

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * The reply comes back through PlaylistManagerReceiver: PLAYLIST_LOADED installs the loaded
	 * list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		// Look for previously saved playlist JSON and load it if there is a recent one
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.action.LOAD",
			null,
			this, Podcast24935_PlaylistManager.class);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
			"Podcast24935_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Scroll offset and the trackInfo strings below are what the track info dialog shows;
	 * onSaveInstanceState stores them and onCreate reads them back, so an open dialog survives
	 * recreation with its text and scroll position.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched; non-null means a fetch is in progress, and it is
	 * parcelled into saved state so onCreate can tell a fetch was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so the progress dialog's cancel handler and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URI equal to this is not fetched again; onPrepareDialog shows empty info for
	 * it instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager by loading or expanding rather than straight
	 * from resources; it gates saving in onStop and reloading in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the service and the playlist are ready;
	 * onCreate clears it and each use clears it again.
	 */
	private boolean autoPlayOnResume;

	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Called by the fetch task's listener. The in-flight markers are cleared at once, then the
	 * dialog work is posted to handler, which was created with the activity on the main thread, so
	 * the dialogs are touched on the UI thread whatever thread the listener runs on.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler == null) return;

		Runnable r = new Runnable()
		{
			public void run()
			{
				// The progress dialog is removed rather than dismissed, so the next showDialog
				// builds a fresh one through onCreateDialog.
				removeDialog(DIALOG_RETRIEVING_INFO);

				fillTrackInfo(audioItem, trackInfo);

				// A new dialog starts at the top; showingTrackInfo lets onPrepareDialog fill the
				// views and onSaveInstanceState record the scroll offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(audioItem.uri);
			}
		};
		handler.post(r);
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog shows. TrackInfo2.empty() is compared by
	 * reference, so only null or that shared instance count as no data; otherwise any song title
	 * is added under the item title after a blank line, and online state, listener counts and
	 * bitrate become the status text, one per line.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		String shoutcastStr;

		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			final String lineBreak = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			shoutcastStr = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcastStr += lineBreak + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
			shoutcastStr += lineBreak + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			shoutcastStr += lineBreak + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			shoutcastStr += lineBreak + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastStr = "";
		}

		trackInfoShoutcast = shoutcastStr;
		// Artist, album and year are blanked for every item, so onPrepareDialog hides those three
		// rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies the mode to the bound service and to the playlist, then stores the enum name under
	 * REPEAT_MODE; commit writes synchronously before returning. A null or empty message shows no
	 * toast, which is how the options menu sets modes silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences settings = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// A single Toast is created lazily and reused, so later calls only change its text
				// and show it again.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Runs the sound request at once when storage write permission is already granted; otherwise
	 * asks for it, first showing the rationale dialog when ActivityCompat reports that one is due.
	 * The request code is the ACTION_ value, which onRequestPermissionsResult maps back to a sound
	 * type.
	 */
	private void requestSoundPermission(int pendingActionType, int pendingTrackIndex)
	{
		this.pendingActionType = pendingActionType;
		this.pendingTrackIndex = pendingTrackIndex;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = this.getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Podcast24935.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast24935.this.pendingActionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									Podcast24935.this.pendingActionType = -1;
									Podcast24935.this.pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							Podcast24935.this.pendingActionType = -1;
							Podcast24935.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Podcast24935.this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingActionType);
			}
		}
		else // Already have permission, call method directly
		{
			// Mapping: ACTION_RINGTONE 1 to SOUND_RINGTONE 1, ACTION_NOTIFICATION 2 to
			// SOUND_NOTIFICATION 2, ACTION_ALARM 3 to SOUND_ALARM 4; any other value does nothing.
			switch (pendingActionType)
			{
				case ACTION_RINGTONE:
					setAsSound(pendingTrackIndex, SOUND_RINGTONE);
					break;

				case ACTION_NOTIFICATION:
					setAsSound(pendingTrackIndex, SOUND_NOTIFICATION);
					break;

				case ACTION_ALARM:
					setAsSound(pendingTrackIndex, SOUND_ALARM);
					break;

				default:
					break;
			}

			// The request has been carried out, so the pending pair is cleared.
			this.pendingActionType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Called only when canWriteSettings is false. After the user confirms, the system screen for
	 * modifying system settings is opened, and the pending action stays stored so onActivityResult
	 * can continue with the storage step.
	 */
	private void requestWriteSettingsPermission(int pendingActionType, int pendingTrackIndex)
	{
		this.pendingActionType = pendingActionType;
		this.pendingTrackIndex = pendingTrackIndex;

		final String message = this.getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI selects this app's own entry on the settings screen.
							intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Podcast24935.this.pendingActionType = -1;
							Podcast24935.this.pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialogInterface)
				{
					Podcast24935.this.pendingActionType = -1;
					Podcast24935.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * resultCode is ignored; the permission is checked directly with canWriteSettings. When
	 * granted and a request is pending it continues into requestSoundPermission, otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CHANGE_SETTINGS:
			{
				boolean granted = canWriteSettings();

				if (granted)
				{
					if ((pendingActionType != -1) && (pendingTrackIndex != -1))
					{
						requestSoundPermission(pendingActionType, pendingTrackIndex);
					}
				}
				else // permission denied
				{
					pendingActionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * gives an item and that the item is not a live stream, each failure with its own toast; the
	 * item, playlist folder and sound type then go to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				// Out-of-range indexes give null here and end in the could-not-get-item toast
				// instead of an exception.
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!isWifiOnlyDevice() && type == SOUND_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isWifiOnlyDevice()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before Build.VERSION_CODES.M there is no runtime grant for writing system settings, so the
	 * permission counts as held.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Moves the playlist's current index, shares the playlist with the service and sends a PLAY
	 * intent for the track. When the cache service has saved progress of 0 or more for the item's
	 * URI, that value goes along as SEEK_TO so playback resumes there. Nothing is sent when the
	 * adapter has no item at the index or the service is not bound.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist); // share Playlist object with Service instance
			audioService.playerType = 2;
			audioService.setActive(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				final int seekPosition = audioCacheService.getProgress(item.uri);

				if (seekPosition >= 0)
				{
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			// Dropped so setStatusText looks the title view up again.
			trackTitleView = null;

			// startService gives no reference to the service, so it also binds when not yet bound;
			// audioServiceBinding keeps onStart from issuing a second bind.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean showShareAction = true;
	/**
	 * Static, so the setting is shared by every instance of this activity.
	 */
	private static boolean cacheActionsEnabled = true;

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Localised name of a sound type for toasts; any value other than the three SOUND_ constants
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case SOUND_RINGTONE:
				resId = R.string.ringtone;
				break;
			case SOUND_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case SOUND_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	String statusText;

	private static AndromoActivity.AdGate activityPrefs = new AndromoActivity.AdGate();

	/**
	 * Null until onCreateOptionsMenu finds the item, and null again for lists without a refresh
	 * action, which is why the animation can be deferred through showRefreshProgress.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so the field also marks whether it is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheTask;

	/**
	 * Bound means onServiceConnected has run; binding means bindService was called and the
	 * connection is awaited. onStart binds only when both are false, and onStop resets both after
	 * unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Same pair for the cache service; when already bound, onStart reselects the caches directly
	 * instead of binding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean needsRefreshAction;
	private boolean showRefreshProgress;
	/**
	 * Last playback position passed to onPositionChanged, ignoring -1.
	 */
	private int pendingPosition;

	private View trackInfoView;
	// UI views
	protected RecyclerView recyclerView;            // List pane
	private SeekBar seekBar;

	protected LinearLayoutManager layoutManager;
	// Playlist data
	private Playlist playlist;

	private CacheSnapshot cacheSnapshot;

	/**
	 * Visibility the blink timer applies to the time label on its next tick; flips on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post UI work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private boolean retainingConfig;
	/**
	 * Display rotation recorded at the end of onCreate, -1 until then.
	 */
	private int lastRotation = -1;

	@Override protected final boolean shouldShowAds() { return activityPrefs.isAllowed(this, "none"); }

	@Override protected final boolean isHomeActivity() { return false; }
	@Override public final String[] getActivityClasses() { return(getResources().getStringArray(R.array.activity_000_classes)); }

	@Override protected final String getActivityType() { return "Podcast"; }
	@Override protected final String getActivityTitle() { return getString(R.string.Podcast24935_activity_title); }
	@Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	@Override public final void loadAds()
	{
		super.loadAds();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service only when it is bound. Previous and next go through
	 * the service only while it holds this playlist; otherwise they just move the playlist's
	 * current index and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist); // share Playlist object with Service instance
				audioService.playerType = 2;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Starts from the playlist's current index, or index 0 when there is no playlist.
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

				startService(intent);

				Analytics.logEvent("Podcast", "Play", "Podcast24935");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else // Update the UI directly
			{
				if (playlist != null)
				{
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else // Update the UI directly
			{
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
			// toast naming the new mode; with no playlist the mode counts as OFF, so the tap
			// selects ONE_TRACK.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the command, as set in
	 * onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass;
	 * everything handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem = null;
		Intent intent = null;

		// Track info is handled before the switch: it stores the item and shows the progress
		// dialog, whose onPrepareDialog starts the fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					showDialog(DIALOG_RETRIEVING_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case ACTION_RINGTONE:
			{
				// For each sound type the write-settings permission is checked first; the storage
				// step in requestSoundPermission runs now when it is held, or later from
				// onActivityResult once the user grants it.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(ACTION_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(ACTION_RINGTONE, index);
					}
				}
				break;
			}

			case ACTION_NOTIFICATION:
			{
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(ACTION_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(ACTION_NOTIFICATION, index);
					}
				}
				break;
			}

			case ACTION_ALARM:
			{
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(ACTION_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(ACTION_ALARM, index);
					}
				}
				break;
			}

			case CONTEXT_MENU_SHARE:
			{
				if (canShare)
				{
					String message;

					if (playlist != null)
					{
						audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							message = buildNowPlayingText(audioItem);

							if (message.length() == 0)
							{
								message = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

					if (intent != null) startActivity(intent);
				}
				break;
			}

			// Only remote items that are not live streams are downloaded. With the cache service
			// bound the download starts directly with the autoplay intent; otherwise a DOWNLOAD
			// intent carrying the same URI and autoplay extras starts the service, so the request
			// still goes out before any binding exists.
			case DOWNLOAD_AND_PLAY_COMMAND:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);

								this.startService(intent);
							}

							Analytics.logEvent("Podcast", "Play", "Podcast24935");
						}
						else // pendingIntent==null
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case DOWNLOAD_COMMAND:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null) // start download avoiding crash if service not found
						{
							final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
						else
						{
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the choice does nothing.
			case CANCEL_DOWNLOAD_COMMAND:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Stream and play take the same path through playTrackAt.
			case STREAM_COMMAND:
			case PLAY_COMMAND:
			{
				playTrackAt(index);

				Analytics.logEvent("Podcast", "Play", "Podcast24935");
				break;
			}

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; other rows are ignored.
			case PAUSE_COMMAND:
			{
				// Service playback
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true); 

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case STOP_COMMAND:
			{
				// Service playback
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true); 

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case REWIND_COMMAND: // to start of current track
			{
				// For the playing track the service seeks to 0 and the saved progress is reset;
				// for any other track only the saved progress is reset, so its next play starts at
				// 0 through the SEEK_TO step in playTrackAt. The list is redrawn only when
				// something changed.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true); 

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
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

			case DELETE_COMMAND:
			{
				if (playlist != null)
				{
					// Delete cached file
					audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Unbound, the delete goes to the cache service as a DELETE intent
						// carrying the URI; bound, deleteItem is called directly.
						if (audioCacheService == null)
						{
							final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
							this.startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, and reads AutoPlayTrack
	 * from the intent. When the manager is idle, expandable playlists request the saved file while
	 * fixed ones are built at once from the resource arrays; when the manager is already loading
	 * or expanding, the activity waits for that result and only restores the refresh state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Podcast24935_activity_title);

		// UI views
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); 
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean tasksRunning;

		if (savedInstanceState != null)
		{
			// True when the track info dialog was showing before recreation; a pending fetch also
			// sets it below, and either one makes the saved-playlist age limit 0.
			tasksRunning = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = tasksRunning;
			// These keys must match the ones written in onSaveInstanceState exactly, including
			// LastBad7Html.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) tasksRunning = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setStatusText(statusText);
			}
			
			this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			tasksRunning = false;
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent; consumed once by onServiceConnected or
			// refreshPlaylistView.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnResume = false;

		if (!Podcast24935_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast24935_track_types,
				R.array.Podcast24935_track_files);

			// Expandable lists come from the manager, so the refresh action is enabled and the
			// saved copy is requested before any expansion.
			if (playlistExpandable)
			{
				this.needsRefreshAction = true;

				// Accept a saved playlist up to a day old unless state is being restored
				long maxAge = ((!this.showingTrackInfo) && (!tasksRunning)) ? (24 * 60 * 60 * 1000) : 0;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int arithmetic and
				// well below the int limit of about 2.1 billion.
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Built synchronously with the same path, source, modes and item class as the
				// template in expandPlaylist, so both kinds of list are set up alike.
				builder.path = "Podcast24935/podcast_playlist_407387_214224_24935";

				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Podcast24935_track_files,
					R.array.Podcast24935_track_titles,
					R.array.Podcast24935_track_descriptions,
					R.array.Podcast24935_track_types);

				resourceBuilder.source = PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935_Episode";

				playlist = resourceBuilder.build();

				// Creates the adapter now; audioCacheService is still null here, and the cache is
				// attached when the cache service connects.
				refreshPlaylistView();
			}
		}
		else // restore state
		{
			// Without a bundle the expandable flag cannot be restored, so it is computed again.
			if (savedInstanceState == null)
			{
				this.needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast24935_track_types,
					R.array.Podcast24935_track_files);
			}

			// Only an expansion, not a plain load, shows the refresh animation.
			if (Podcast24935_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		// Banner Ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Track current orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) this.lastRotation = display.getRotation();
	}

	/**
	 * Each managed dialog is built here once per id until removeDialog; its content and the fetch
	 * are handled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag keeps onSaveInstanceState from recording the
								// dialog as open.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;
			}

			case DIALOG_RETRIEVING_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Back on the progress dialog cancels a running fetch, clears the pending item and
				// removes the dialog; with no task running it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_RETRIEVING_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is forced into the action bar when enabled and removed otherwise; the refresh
	 * item is kept only when needsRefreshAction is set, and a refresh animation requested before
	 * the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh action for expandable playlists
		if (needsRefreshAction)
		{
			// Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand and
			// collapse its action view.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (showRefreshProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running track info fetch and drops the service reference; unbinding was already
	 * done in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Any intent chosen in the switch is started after it; handled items return true, and the rest
	 * are offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if ((playlist != null) && (audioService != null))
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					// The break skips the toast, so the toast means the service is not on this
					// playlist or no track is current.
					if (playing && (index != -1))
					{
						intent = new Intent(this, Podcast24935_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);

						Podcast24935_PlaylistManager.setCurrentPlaylist(playlist);
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			// The scroll position is saved first so the list can return to it once the expanded
			// playlist is shown.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24935");
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			// With the service active the text is its now-playing text, unless that equals the
			// no_track string, plus the current item's URI; otherwise it comes from the playlist's
			// current item; if still empty it names the app.
			case R.id.share:
			{
				String message = "";

				if ((audioService != null) && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}

			// Shuffle items are not handled here and go on to the superclass.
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
				// Ensure playback stops
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		if (intent != null)
		{
			startActivity(intent);
		}

		// Short-circuit: super.onOptionsItemSelected runs only when handled is false.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Every pause writes the list's scroll position, playback state and current track index to
	 * this activity's preferences.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		this.retainingConfig = false;	
	}

	/**
	 * Runs each time a managed dialog is shown. For track info, each optional section has a
	 * heading, divider and text that become visible together when its text is non-empty and gone
	 * together otherwise. For the progress dialog it starts the fetch that matches the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if ((this.showingTrackInfo) && (trackInfoView != null))
			{
				TextView textView = null;
				View headingView = null;
				View divider = null;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// Empty titles show the track_has_no_title string instead.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE) ;
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE) ;
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE) ;
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE) ;
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE) ;
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE) ;
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE) ;
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE) ;
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE) ;
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll happens after layout, when the description's
							// height is known; the offset is the one saved before recreation, or 0
							// for a new dialog.
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
							);
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE) ;
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_RETRIEVING_INFO)
		{
			final AudioItem audioItem = pendingTrackItem;

			if (audioItem != null)
			{
				// Live streams whose URI equals lastBadHtml are not fetched again and get empty
				// info straight away.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(audioItem, trackInfo);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
					else // don't retry HTML
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else // not live stream
				{
					pendingTrackItem = audioItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo)
						{
							showTrackInfo(audioItem, trackInfo);
						}
					};

					// Asset items are opened through the asset manager as file descriptors, under
					// the playlist folder when one is set; folder F and URI a.mp3 give F/a.mp3.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try
						{
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String filename;

							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + uri;
							}
							else
							{
								filename = uri;
							}

							assetInfoTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the in-flight state is cleared and,
							// on the main thread, the progress dialog is removed and a toast names
							// the URI.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(DIALOG_RETRIEVING_INFO);
										Toast.makeText(Podcast24935.this, "Unable to open '" + audioItem.uri + "'", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else // not asset
					{
						// Any other item is fetched by its URI.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			}
			else // pendingTrackItem==null
			{
				// With no item to fetch, the progress dialog is removed rather than left spinning.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(DIALOG_RETRIEVING_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Go-to-current-track is visible only when the service holds this playlist and it has a
	 * current index, the same test that guards the action in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);

		if (menuItem != null)
		{
			boolean visible = false;

			if ((playlist != null) && (audioService != null))
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

				int index = playlist.getCurrentIndex();

				if (playing && (index != -1))
				{
					visible = true;
				}
			}

			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ACTION_ values passed to requestPermissions; a grant applies the
	 * matching SOUND_ type to pendingTrackIndex, and the pending pair is cleared afterwards
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case ACTION_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_RINGTONE);
				}
				break;
			}

			case ACTION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_NOTIFICATION);
				}
				break;
			}

			case ACTION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, SOUND_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingActionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped activity, an expandable playlist follows the manager's recorded
	 * status: EXPANDED triggers a new expansion and SAVED requests the file with a one-day maximum
	 * age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast24935_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

				loadPlaylistIfStale(MILLISECS_IN_DAY);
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
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state that onCreate reads back; the key strings here and there
	 * must stay identical.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is saved.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);   
		outState.putString("TrackInfoAlbum", trackInfoAlbum);   
		outState.putString("TrackInfoArtist", trackInfoArtist);   
		outState.putString("TrackInfoYear", trackInfoYear);   
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);   

		outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service, and starts and binds the cache service, unless a bind is already
	 * done or pending, then registers the four local receivers. The cache service is started as
	 * well as bound, so it keeps running after onStop unbinds it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Start service playback
		if ((!audioServiceBound) && (!audioServiceBinding))
		{
			audioServiceBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
				this,
				AudioService.class);

			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((!cacheServiceBound) && (!cacheServiceBinding))
		{
			cacheServiceBinding = true;

			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheServiceBound) && (audioCacheService != null))
		{
			// Already bound, so onServiceConnected will not run again; the cache selection and
			// merge it performs are repeated here.
			audioCacheService.selectCache("audio_cache.dat"); // ensure default cache is current
			audioCacheService.loadAndMerge("Podcast24935_cache.dat");
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
		// process reach them.
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver(); 
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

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

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * refresh, unbinds both services, detaches the cache from the adapter, asks for the cache to
	 * be saved, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist manually so its state is preserved
		if (this.playlistExpandable && !Podcast24935_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter's cache reference is cleared before the cache service is unbound, so the
		// list no longer reads from it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}

		// Called while audioCacheService is still set; the field is nulled only after unbinding
		// below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;

			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Cached views are dropped; setStatusText looks the title view up again when next called.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * The body is empty, so whatever the superclass does on a leave hint does not run for this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		
	}

	// True if the cache has the named file on disk
	private boolean isCachedFilePresent(String fileName)
	{
		// Reads the field once into a local because this runs on the CacheRefreshTask thread while
		// onStop may null the field; the null test and the use then see the same reference.
		AudioCacheService audioCacheService = this.audioCacheService;
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Starts a new background reconciliation and keeps it in cacheTask so onStop can cancel it.
	 */
	private void startCacheRefresh()
	{
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) cacheTask.execute();
	}

	private void setTimeCurrentText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	// Updates the cache status of every playlist item to match the files and the player
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Runs off the main thread and returns true when any item's cache state was changed, which
		 * makes onPostExecute redraw the list. With the audio service bound it also aligns
		 * PLAYING, STREAMING and PAUSED with what the service is doing; without it only file
		 * availability is checked. Cancellation stops the loop between items.
		 */
		@Override
		protected final Boolean doInBackground(Void... unused)
		{
			AudioCacheService audioCacheService = Podcast24935.this.audioCacheService;
			CacheItem item;
			CacheStatus status;
			String uri;
			AudioItem trackItem;

			boolean keepCachedFiles;
			boolean autoDownloadEnabled;

			boolean result = false;

			if ((playlist != null) && (audioCacheService != null))
			{
				// Cached files count only while external storage is available; otherwise every
				// available entry is marked unavailable.
				keepCachedFiles = StorageUtils.isExternalStorageAvailable();
				autoDownloadEnabled = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared instead
					// of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i)
					{
						trackItem = playlist.getItem(i);

						if (trackItem != null)
						{
							uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);

							if (audioCacheService.isCached(uri))
							{
								item = audioCacheService.getItem(uri);

								// An entry marked available whose file is missing, or whose
								// storage is unavailable, is marked unavailable.
								if (item.available)
								{
									if (!(keepCachedFiles && isCachedFilePresent(item.fileName)))
									{
										audioCacheService.setAvailable(uri, false);
										result = true;
									}
								}
								else if (item.status == CacheStatus.DOWNLOADED)
								{
									// A DOWNLOADED entry not marked available becomes available
									// again if its file exists, otherwise it is reset to NONE,
									// which makes the download entries show again in the context
									// menu.
									if (keepCachedFiles && isCachedFilePresent(item.fileName))
									{
										audioCacheService.setAvailable(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheStatus.NONE);
									}

									result = true;
								}

								status = item.status;

								// Queued remote items that are not live streams start downloading
								// once StorageUtils allows downloads.
								if (autoDownloadEnabled && status == CacheStatus.QUEUED)
								{
									// Live streams can be on the playlist but aren't downloaded
									if (trackItem.isRemote() && !trackItem.type.isLiveStream())
									{
										audioCacheService.startDownload(trackItem.uri, false);
									}
								}
								else if (((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrent)))
								{
									// A row left as PLAYING or STREAMING that is not the service's
									// current track is set to STOPPED.
									audioCacheService.setStatus(uri, CacheStatus.STOPPED);
									result = true;
								}
							}

							// The service's current track becomes STREAMING or PLAYING while
							// playing, or PAUSED while paused; any other state leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									status = audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;

									audioCacheService.setStatus(uri, status);
									result = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else // do a simple scan of the cache
				{
					// Same availability rules as above, with no playback status changes.
					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i)
					{
						trackItem = playlist.getItem(i);

						if (trackItem != null)
						{
							uri = trackItem.uri;

							if (audioCacheService.isCached(uri))
							{
								item = audioCacheService.getItem(uri);

								if (item.available)
								{
									if (keepCachedFiles && isCachedFilePresent(item.fileName))
									{
										// Nothing changed for this item, so result is not set.
										continue;
									}

									audioCacheService.setAvailable(uri, false);
								}
								else
								{
									if (item.status != CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (keepCachedFiles && isCachedFilePresent(item.fileName))
									{
										audioCacheService.setAvailable(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheStatus.NONE);
									}
								}

								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the task was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist. State changes
	 * redraw the list, position updates move the seek bar and time label, and error messages
	 * replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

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
					// The position is in milliseconds and is shown through TimeFormatter.
					int positionInMilliseconds = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

					seekBar.setProgress(positionInMilliseconds);

					setTimeCurrentText(formatTime(positionInMilliseconds));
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
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Status changes redraw the rows; a deletion toasts only when the URI belongs to this
	 * playlist; LOADED for the default cache file or this podcast's cache file starts a
	 * reconciliation and a redraw; non-empty errors show as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String uri = null;
			String filename = null;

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
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (playlist != null)
					{
						if (playlist.indexOfUri(uri) != -1)
						{
							Toast.makeText(Podcast24935.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only the two files named in selectCache and loadAndMerge trigger a refresh.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24935_cache.dat")))
				{	
					startCacheRefresh();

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
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					Toast.makeText(Podcast24935.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track if it is the same list
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's list differs from the one shown, the new list is handed over
				// only if it is the same playlist as the service's; otherwise the method returns
				// and the service keeps its own list.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's current index is kept when the new list has the same item
					// there; otherwise the item is looked up with indexOf and then by URI. For
					// example, a refresh that adds two episodes at the top moves the playing item
					// from index 0 to 2, and the lookup finds 2.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}

					// A result of -1 leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, which onCreateItemContextMenu
				// reads to choose the play, pause and stop entries.
				newPlaylist.playbackState = audioService.getState();
			}

			// When the service has no playlist yet, the new list is handed over with no matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The playlist itself is read from the manager's static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the service with
				// the previous list: false when unbound, true when the service has no playlist or
				// the same one.
				boolean isPlayingThisPlaylist = !((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Podcast24935.this.playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast24935_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					Podcast24935.this.playlist = loadedPlaylist;

					// Repeat is reset to OFF and shuffle set from getShuffleMode on every load,
					// whatever the file held.
					Podcast24935.this.playlist.repeatMode = repeatMode;
					Podcast24935.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Podcast24935.this.playlist);

					refreshPlaylistView();

					savePlaylistToFile();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(Podcast24935.this.playlist);
						audioService.playerType = 2;
					}

					// Refresh options menu
					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file was loaded, so the playlist is built afresh by expansion.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = !((audioService == null)
					|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(Podcast24935.this.playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Podcast24935_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					Podcast24935.this.playlist = expandedPlaylist;

					Podcast24935.this.playlist.repeatMode = repeatMode;
					Podcast24935.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(Podcast24935.this.playlist);

					refreshPlaylistView();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(Podcast24935.this.playlist);
						audioService.playerType = 2;
					}

					// Refresh options menu
					supportInvalidateOptionsMenu();
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if (message != null)
				{
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(message);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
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
	 * On connection the activity and service settle on one Playlist object: if the service holds a
	 * non-empty list that is the same playlist, the activity adopts the service's object; if the
	 * service holds none or an empty one, it receives this activity's list; a different non-empty
	 * list is left alone. A cache reconciliation and any pending autoplay follow.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceRef.get();

			audioServiceBound = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();

				if ((serviceList != null) && (serviceList.size() != 0))
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						// The adapter is switched to the service's object as well, so rows and
						// service index the same list.
						playlist = serviceList; // for correct indexing
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// Service did not have it, so pass this one to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// ...refresh its view of the cache
				startCacheRefresh();

				// An explicit AutoPlayTrack wins over autoPlayOnResume, and both are cleared once
				// used so autoplay happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnResume = false;
				}
				else if (autoPlayOnResume)
				{
					playTrackAt(0);
					autoPlayOnResume = false;
				}
			}

			// Menus are rebuilt so go-to-current-track reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceBound = false;
		}
	};

	private AudioService audioService;
	int autoPlayTrack = -1;
	/**
	 * On connection the default cache is selected and this podcast's cache file loaded and merged,
	 * the service is marked active if it plays this playlist, and the adapter receives the cache
	 * before a reconciliation starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to Service, cast the IBinder and get Service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat"); // ensure default cache is current
			audioCacheService.loadAndMerge("Podcast24935_cache.dat");

			if ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())))
			{
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache(audioCacheService);

			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;

			// Clear the snapshot so the adapter doesn't use stale content
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; nothing happens until
	 * the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time label, reposting itself every 1000 ms
	 * only while the service is playing, so the updates stop by themselves on pause or stop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			int position;

			if ((audioService != null) && (seekBar != null))
			{
				position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);

					setTimeCurrentText(formatTime(position));
				}
				else
				{
					seekBar.setProgress(position);

					setTimeCurrentText("0:00");
				}

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Keeps the last valid position; -1 reports are ignored.
	 */
	@Override
	protected final void onPositionChanged(int position, int duration)
	{
		if (position != -1)
		{
			pendingPosition = position;
		}
	}

	/**
	 * Remote items with no local file get download, download-and-play, cancel, stream, pause, stop
	 * and rewind entries as their status allows; local or downloaded items get play, pause, stop,
	 * rewind and delete. Share is added last when enabled. Each entry's group is its command and
	 * its item id the row index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int audioItemIndex)
	{
		if ((playlist != null) && (playlist.isValidIndex(audioItemIndex)))
		{
			AudioItem audioItem = playlist.getItem(audioItemIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);   
			}
			else // audioItem==null
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);   
			}

			if (audioCacheService != null)
			{
				boolean isCurrentTrack;
				CacheStatus status;
				String uri;

				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!audioCacheService.hasLocalFile(audioItem.uri)))
				{
					// Remote file, no local file
					if (cacheActionsEnabled)
					{
						uri = audioItem.uri;
						// status is assigned inside the condition, so the later comparisons test
						// that same value. Download needs a status other than QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING, and download-and-play is also left out while
						// STREAMING.
						boolean canDownload = (audioCacheService != null)
							&& ((status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED)
							&& (status != CacheStatus.DOWNLOADING)
							&& (status != CacheStatus.DOWNLOADED)
							&& (status != CacheStatus.PLAYING);

						if (canDownload)
						{
							if (audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING)
							{
								menu.add(DOWNLOAD_AND_PLAY_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					uri = audioItem.uri;
					boolean isDownloading = (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING);

					if (isDownloading)
					{
						menu.add(CANCEL_DOWNLOAD_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					uri = audioItem.uri;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null)
						&& ((status = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING)
						&& (status != CacheStatus.DOWNLOADING)
						&& (status != CacheStatus.DOWNLOADED)
						&& (status != CacheStatus.PLAYING);

					if (canStream)
					{
						menu.add(STREAM_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_stream);
					}

					isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex);

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(PAUSE_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_pause);
					}

					// Rewind for the current track needs a service position above 0; for other
					// tracks it needs saved progress above 0 in the cache.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(STOP_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(REWIND_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(REWIND_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Local file to play, or not remote
					isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex);
					// The playlist's playbackState, set from the service in
					// syncPlaylistWithService, decides which controls the current track gets.
					PlaybackState state = playlist.playbackState;

					// Play is offered unless this is the current track and already Playing; pause
					// needs Playing or Preparing, and stop any state other than Stopped.
					if (!isCurrentTrack || (state != PlaybackState.Playing))
					{
						menu.add(PLAY_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))
						{
							menu.add(PAUSE_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped)
						{
							menu.add(STOP_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_stop);
						}

						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(REWIND_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(REWIND_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_rewind);
					}

					if ((audioItem != null) && audioCacheService.hasLocalFile(audioItem.uri))
					{
						menu.add(DELETE_COMMAND, audioItemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (canShare)
			{
				menu.add(CONTEXT_MENU_SHARE, audioItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, with a template carrying
	 * path, modes and item class passed through the manager's static field, and to save the result
	 * to the JSON file afterwards. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
	 * stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		// Create Intent to Expand playlist
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), Podcast24935_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Podcast24935/podcast_playlist_407387_214224_24935";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935_Episode";

		// Pass the playlist template to PlaylistManager via static
		Podcast24935_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24935_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24935_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24935_track_descriptions);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24935_track_types);

		// Save the playlist to a file after expanding
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24935_playlist.json");
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist and, when
	 * bound, the cache; then restores the saved scroll position and runs any pending autoplay once
	 * the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			// audioCacheService is null until the cache service connects, and the connection then
			// calls setCache.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24935));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}

		this.restoreScrollPosition();

		if ((playlist != null) && (audioService != null))
		{
			boolean isCurrentTrack;

			if (autoPlayTrack >= 0)
			{
				isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));

				// Autoplay runs only when the service is prepared, or paused on a different
				// playlist; the requested track is cleared either way, so it is never played
				// later.
				if ((audioService.isPrepared()) || ((audioService.isPaused()) && (!isCurrentTrack)))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnResume)
				{
					// No autoplay is pending, so autoPlayOnResume is left as it is.
					return;
				}

				isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if ((audioService.isPrepared()) || ((audioService.isPaused()) && (!isCurrentTrack)))
				{
					playTrackAt(0);
				}
			}

			autoPlayOnResume = false;
		}
	}

	/**
	 * Returns ShuffleMode.SEQUENTIAL, the value the local is initialised with.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the row saved under listIndex by saveListState, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null)
		{
			int position = settings.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Records the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
	 * returns -1, together with the playlist's playback state name and current track index.
	 */
	private void saveListState()
	{
		int position = 0;

		if (layoutManager == null) return;

		position = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (position == -1) position = 0;

		// Save which item is at top of list view, for restoring scroll position

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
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

	/**
	 * True only when the service is bound and holds the same playlist as this activity; previous,
	 * next and AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
}
