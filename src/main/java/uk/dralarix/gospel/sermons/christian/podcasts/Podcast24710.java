/*
 * Runs a podcast episode list screen that plays tracks through a bound AudioService, tracks
 * downloads through a bound AudioCacheService and gets its Playlist from the
 * Podcast24710_PlaylistManager service. onStart binds both services and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them in the opposite direction. The
 * playlist field is shared state: the playlist manager's LOADED or EXPANDED broadcasts replace it,
 * the service connections and syncServicePlaylist hand it to the audio service, and setupList
 * shows it in the RecyclerView. Row context-menu actions lead to playback, download, ringtone,
 * share and a two-step track-info dialog flow (progress dialog 3, then info dialog 2).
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own item, context-menu,
 * click and cache listener for PlaylistAdapter, which is why setupList passes this three times to
 * the adapter constructor.
 */
public class Podcast24710 extends AndromoActivity
		implements View.OnClickListener,
				   EpisodeListeners.ItemClickListener,
				   EpisodeListeners.ContextMenuListener,
				   PlaylistAdapter.AdapterClickListener,
				   PlaylistAdapter.AdapterCacheListener
{
	// Text shown in the track title view, kept across configuration changes.
	private String statusText;

	// Whether download items are offered in the track context menu.
	private static boolean downloadMenuEnabled = true;

	// Decides whether ads are shown.
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	// This is our connection to the service that handles
	// playing music in the background.
	// If this is null, it means that we are not bound
	// to the service.
	private AudioService audioService;

	// If true, we are bound to the service that handles
	// playing music in the background.
	// If false, we are not bound to the service.
	private boolean audioBound = false;

	// Sometimes there's a delay between requesting to
	// bind to a service and the time when the connection
	// is actually established. This is true after binding
	// to a service until the service is actually bound, and
	// false after that.
	// We use this to avoid trying to bind to a service more
	// than once at the same time.
	private boolean audioBinding = false;

	// This is a local broadcast manager, used
	// to listen for broadcasts from the services.
	private LocalBroadcastManager localBroadcastManager;

	// This is an object that receives broadcasts
	// from the audio service, so we can be notified
	// of what it is doing.
	private AudioServiceReceiver audioServiceReceiver;

	// This is an object that receives broadcasts
	// from the service that handles setting files
	// as ringtones.
	private SetRingtoneReceiver ringtoneReceiver;

	// Receives broadcasts from the playlist manager service.
	private PlaylistManagerReceiver playlistManagerReceiver;

	// This is our connection to the service that handles
	// caching audio.
	// If this is null, it means that we are not bound
	// to the service.
	private AudioCacheService audioCacheService;

	// If true, we are bound to the service that handles
	// caching audio.
	// If false, we are not bound to the service.
	private boolean cacheBound;

	// Sometimes there's a delay between requesting to
	// bind to a service and the time when the connection
	// is actually established. This is true after binding
	// to a service until the service is actually bound, and
	// false after that.
	// We use this to avoid trying to bind to a service more
	// than once at the same time.
	private boolean cacheBinding;

	// This is an object that receives broadcasts
	// from the audio cache service, so we can be
	// notified of what it is doing.
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Cache snapshot reference; onServiceDisconnected of the cache connection resets it to null
	 * together with the adapter's cache.
	 */
	private CacheSnapshot cacheProvider;

	/**
	 * Read from PodcastPreferences in each onStart and defaults to STREAM until then; the audio
	 * service's own playerType is set to the literal 2 throughout, independently of this field.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	// This is the object that is used to
	// bind to (connect to and talk to) the music service.
	private ServiceConnection audioConnection = new ServiceConnection()
													{
														// Runs on the main thread once bindService from
														// onStart or playTrackAt completes, and decides
														// whose playlist wins: an empty service gets ours, a
														// service holding the same playlist gives us its
														// copy, and a service playing a different playlist
														// is left alone.
														@Override
														public final void onServiceConnected(ComponentName klass, IBinder binder)
														{
															// The binder is expected to be a ServiceBinder whose
															// serviceRef yields the AudioService; the result can
															// be null, which the check below guards.
															audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
															audioBound = true;
															if (playlist != null && audioService != null)
															{
																Playlist audioPlaylist = audioService.getPlaylist();
																// A missing or zero-size service playlist means
																// nothing is loaded there yet, so this screen's list
																// is installed and the service is marked active.
																if (audioPlaylist == null || audioPlaylist.size() == 0)
																{
																	audioService.setPlaylist(playlist);
																	audioService.playerType = 2;
																	audioService.setActive(true);
																}
																else if (playlist.isSamePlaylist(audioPlaylist))
																{
																	// Use the service's copy of this playlist
																	playlist = audioPlaylist;
																	// Adopting the service's copy keeps the current
																	// index and playback state in line with what is
																	// actually playing, rather than with the copy this
																	// activity loaded.
																	audioService.playerType = 2;
																	audioService.setActive(true);

																	// Refresh the UI with new track list
																	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
																	if (adapter != null)
																		adapter.setPlaylist(audioPlaylist);
																}
																// Re-synchronising cache statuses now that the
																// service is known lets the rows show PLAYING,
																// STREAMING or PAUSED for the track the service
																// holds.
																startCacheSync();

																// autoPlayTrack comes from the launching intent's
																// "AutoPlayTrack" extra; it is reset to -1 after use
																// so a later rebind does not restart the same track.
																// Example: extra 3 plays track 3 once, and
																// pendingAutoPlay is cleared too.
																if (autoPlayTrack >= 0)
																{
																	playTrackAt(autoPlayTrack);

																	autoPlayTrack = -1;
																	pendingAutoPlay = false;
																}
																else if (pendingAutoPlay)
																{
																	// pendingAutoPlay asks for the first track when no
																	// specific index was requested.
																	playTrackAt(0);
																	pendingAutoPlay = false;
																}
															}

															// Rebuilds the options menu so onPrepareOptionsMenu
															// can show the go-to-current-track item now that
															// audioService is available.
															supportInvalidateOptionsMenu();
														}

														@Override
														public final void onServiceDisconnected(ComponentName componentName)
														{
															// Only the bound flag is reset here; onStop checks
															// it before calling unbindService.
															audioBound = false;
														}
													};

	private ServiceConnection cacheConnection = new ServiceConnection()
													{
														@Override
														public final void onServiceConnected(ComponentName klass, IBinder binder)
														{
															// Same binder pattern as the audio connection; the
															// cache service is used straight after, so the
															// reference must be set first.
															audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
															cacheBound = true;

															// The shared cache file is selected first and the
															// per-podcast file is merged into it; onStart
															// repeats this pair when the service is already
															// bound.
															audioCacheService.selectCache("audio_cache.dat");
															audioCacheService.loadAndMerge("Podcast24710_cache.dat");

															// If the audio service is already playing this
															// playlist it is reactivated now that cache state is
															// available.
															if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
																audioService.setActive(true);

															// Giving the adapter the cache lets each row show
															// its download or playback status.
															PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
															if (adapter != null)
																adapter.setCache(audioCacheService);

															// Cache entries may describe files that were deleted
															// or tracks that stopped while unbound, so a sync
															// pass runs as soon as the service is reachable.
															startCacheSync();
														}

														@Override
														public final void onServiceDisconnected(ComponentName componentName)
														{
															// Clearing the adapter's cache stops rows from
															// reading a service that has gone away.
															cacheBound = false;
															cacheProvider = null;

															PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
															if (adapter != null)
																adapter.setCache((CacheSnapshot) null);
														}
													};

	// Blinks the current time display.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
										   {
											   // Each tick flips titleVisible, so successive runs
											   // alternate the current-time view between visible
											   // and invisible; nothing happens until that view has
											   // been looked up.
											   @Override
											   public final void run()
											   {
												   if (currentTimeView != null)
												   {
													   if (titleVisible)
														   currentTimeView.setVisibility(View.VISIBLE);
													   else
														   currentTimeView.setVisibility(View.INVISIBLE);
													   titleVisible = !titleVisible;
												   }
											   }
										   });

	private Runnable progressUpdater = new Runnable()
										   {
											   @Override
											   public final void run()
											   {
												   // Polls the service once per second and re-posts
												   // itself only while isPlaying() is true, so the loop
												   // ends by itself when playback pauses or stops.
												   if (audioService != null && seekBar != null)
												   {
													   int position = audioService.getPosition();
													   // A position of -1 means the service has no
													   // position; the bar is still set to it and the text
													   // falls back to "0:00".
													   if (position != -1)
													   {
														   seekBar.setProgress(position);
														   setCurrentTimeText(TimeFormatter.format(position));
													   }
													   else
													   {
														   seekBar.setProgress(position);
														   setCurrentTimeText("0:00");
													   }
													   if (audioService.isPlaying())
														   seekBar.postDelayed(progressUpdater, 1000L);
												   }
											   }
										   };

	/**
	 * Collapsing the refresh item's action view stops the spinner, and clearing the flag keeps
	 * onCreateOptionsMenu from restarting it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressRunning = false;
	}

	// Gets the event name to be recorded
	// when an item in this list is played.
	private static String getEventName()
	{
		// Builds the lower-cased activity type plus "_event", so "Podcast" gives "podcast_event";
		// a null name would give the empty string.
		StringBuilder eventName = null;

		final String activityName = "Podcast";
		if (activityName != null)
		{
			eventName = new StringBuilder();
			eventName.append(activityName.toLowerCase());
			eventName.append("_event");
		}

		return (eventName != null) ? eventName.toString() : "";
	}

	// Sends an intent to the PlaylistManager service to
	// save the state of its playlist.
	private void savePlaylist()
	{
		// The intent carries only the file name, while the playlist itself is handed over through
		// the static setter, which therefore has to be called before startService.
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.action.SAVE", null, this, Podcast24710_PlaylistManager.class);
		// The filename is required for all PlaylistManager
		// commands.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24710_playlist.json");
		Podcast24710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The request code separates PendingIntents that would otherwise compare equal, because
	 * Android ignores extras when matching them; callers get a fresh code from
	 * RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
	 * id, the manager's action prefix and an optional title.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		final Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		// Without a playlist the id extra is left out, but the track index is still sent.
		if (playlist != null)
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24710_PlaylistManager.getActionPrefix());

		// An empty or null title adds no TITLE extra.
		if (trackTitle != null && !trackTitle.isEmpty())
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);

		// A second PendingIntent wraps the manager intent from createLoadIntent for the same JSON
		// file, with its own request code so it does not collide with the outer one.
		final Intent loadPlaylistIntent = Podcast24710_PlaylistManager.createLoadIntent(context, "Podcast24710_playlist.json");
		final PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return playIntent;
	}

	// Builds and returns a "listening to" string describing a track.
	private String describeTrack(AudioItem track)
	{
		// Text for sharing: the uri alone when there is no title, otherwise the title, then any of
		// artist, album and date in parentheses, then a space and the uri. Example: title
		// "Sermon", artist "Speaker", album "Series", a date, uri "u.mp3" gives "Sermon (Speaker,
		// Series, <date>) u.mp3".
		String displayText = "";
		if (track != null)
		{
			boolean haveTitle = false;
			String title = track.title;
			// Each field counts as present only when it is non-null and non-empty.
			if (title != null && title.length() > 0)
				haveTitle = true;

			boolean haveArtist = false;
			String artist = track.artist;
			if (artist != null && artist.length() > 0)
				haveArtist = true;

			boolean haveAlbum = false;
			String album = track.album;
			if (album != null && album.length() > 0)
				haveAlbum = true;

			boolean haveDate = false;
			String dateString = track.date;
			if (dateString != null && dateString.length() > 0)
				haveDate = true;

			// With no title and no uri, displayText stays "" and only the listening_to wrapper
			// remains.
			if (!haveTitle)
			{
				if (track.uri != null && track.uri.length() > 0)
					displayText = track.uri;	// If there's no title, then use the filename
			}
			else
			{
				String heading = title;

				// If we have at least one of the artist, album and date,
				// then display the title and then in parentheses whatever
				// of them we have.
				if (haveArtist || haveAlbum || haveDate)
				{
					// Only the first present field follows "(" directly; later fields are joined
					// with ", ".
					heading = title + " (";

					if (haveArtist)
					{
						heading += artist;
						if (haveAlbum)
							heading = heading + ", " + album;

						if (haveDate)
						{
							// Dates are parsed from the item's string and formatted with
							// abbreviated month and weekday names for the device locale.
							Date date = DateParser.parse(dateString);
							int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							heading = heading + ", " + DateUtils.formatDateTime(Podcast24710.this, date.getTime(), dateFormatFlags);
						}
					}
					else
					{
						// Without an artist the album becomes the first field, for example "Sermon
						// (Series, <date>)".
						if (haveAlbum)
						{
							heading = heading + album;
							if (haveDate)
							{
								Date date = DateParser.parse(dateString);
								int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
								heading = heading + ", " + DateUtils.formatDateTime(Podcast24710.this, date.getTime(), dateFormatFlags);
							}
						}
						else
						{
							// Only a date gives "Sermon (<date>)".
							if (haveDate)
							{
								Date date = DateParser.parse(dateString);
								int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
								heading = heading + DateUtils.formatDateTime(Podcast24710.this, date.getTime(), dateFormatFlags);
							}
						}
					}

					heading += ")";
				}

				// The trailing space separates the heading from the uri appended next.
				displayText = heading;
				if (displayText.length() > 0)
					displayText += " ";

				displayText += track.uri;
			}
		}

		// The final text is always wrapped in the listening_to string resource, even when
		// displayText is empty.
		return getString(R.string.listening_to, displayText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
	 * milliseconds; onCreate passes 0 or one day and onRestart passes one day. The outcome arrives
	 * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.action.LOAD", null, this, Podcast24710_PlaylistManager.class);
		// The filename is required for all PlaylistManager
		// commands.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24710_playlist.json");

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, so callers must switch on which; the separate cancel
	 * listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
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
	 * Called when a track-info fetch finishes; clearing currentTask and pendingItem first stops
	 * onSaveInstanceState from saving a fetch that has already ended.
	 */
	private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// The handler belongs to the main thread, so the dialog work below runs on the UI
			// thread wherever the listener was called from.
			handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									String details;
									// The progress dialog is removed before the info dialog is
									// shown so the two never stack.
									removeDialog(3);

									// Only a real result fills the stream statistics; null and the
									// shared empty instance both fall to the plain-title branch.
									if (info != null && info != TrackInfo2.empty())
									{
										String separator = System.getProperty("line.separator");

										// With a song title the heading becomes the item title, a
										// blank line, then the song title.
										if (info.getSongTitle().length() > 0)
											trackInfoTitle = item.title + separator + separator + info.getSongTitle();
										else
											trackInfoTitle = item.title;

										// Five lines: online or offline status, current and unique
										// listeners, peak listeners, maximum listeners and
										// bitrate, each from a formatted string resource.
										details =	getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
													getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
													getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
													getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
													getString(R.string.metadata_bitrate, info.bitrate);
									}
									else
									{
										trackInfoTitle = item.title;
										details = "";
									}

									trackInfoShoutcast = details;
									// Artist, album and year are emptied so onPrepareDialog hides
									// their sections.
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									// showingTrackInfo must be true before showDialog(2), because
									// onPrepareDialog fills the view only when it is set.
									showingTrackInfo = true;
									showDialog(2);

									isNewErrorHtml(item.uri);
								}
							});
		}
	}

	// The last page that was fetched for track info.
	private volatile String lastErrorHtml;
	/**
	 * True for a non-null string that differs from lastErrorHtml; while lastErrorHtml is null any
	 * non-null value counts as new. onPrepareDialog uses it to decide whether a live stream is
	 * fetched again.
	 */
	private boolean isNewErrorHtml(final String errorHtml)
	{
		return errorHtml != null && !errorHtml.equals(lastErrorHtml);
	}

	/**
	 * Applies the mode to the service and to the local playlist and stores its enum name, for
	 * example "ALL_TRACKS", under REPEAT_MODE in the named preferences file; commit writes it
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast, which is how the options-menu repeat items
		// switch the mode silently.
		if (statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0)
		{
			// One Toast is created lazily and reused, so quick repeated taps replace its text
			// instead of queuing several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}

	// Toast used to show short "status" messages
	// such as "repeating all songs"
	private Toast toast = null;

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
	 * lazily because onStop and playTrackAt clear titleView.
	 */
	private void setStatusText(final String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Looks up the current-time view on first use; if the layout lacks it the text is silently
	 * dropped.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private int stateFlagA = -536870913;
	private int stateFlagB = -536870913;
	/**
	 * These three flags are checked by onContextItemSelected before the ringtone, notification and
	 * alarm actions run.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Gates both the share entry in the row context menu and its handling.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the permission request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * These two hold the requested action and track across the asynchronous permission or settings
	 * round trip; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Three cases: storage permission already granted runs the action at once, a needed rationale
	 * shows a confirmation dialog before asking, otherwise the system prompt appears directly.
	 * Asynchronous answers come back through onRequestPermissionsResult with the same request
	 * code.
	 */
	private void requestSetRingtone(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener()
											{
												@Override
												public final void onClick(DialogInterface dialog, int which)
												{
													switch (which)
													{
														case DialogInterface.BUTTON_POSITIVE:
															// The stored pendingRequestCode is passed so
															// onRequestPermissionsResult can tell ringtone,
															// notification and alarm requests apart.
															ActivityCompat.requestPermissions(Podcast24710.this,
																									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
																									pendingRequestCode);
															break;
														case DialogInterface.BUTTON_NEGATIVE:
														default:
														{
															// Just cancel
															pendingRequestCode = -1;
															pendingTrackIndex = -1;
															break;
														}
													}
												}
											},
										new DialogInterface.OnCancelListener()
											{
												@Override
												public final void onCancel(DialogInterface dialog)
												{
													// Just cancel
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
												}
											});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		}
		else
		{
			// Maps the request code to a RingtoneManager type; for example code 2 sets a
			// notification sound. Unknown codes do nothing.
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The action finished synchronously, so the pending state is cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why system write access is needed; OK opens this app's page in the system settings,
	 * and onActivityResult resumes with the stored code and track.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
															{
																@Override
																public final void onClick(DialogInterface dialog, int which)
																{
																	switch (which)
																	{
																		case DialogInterface.BUTTON_POSITIVE:
																		{
																			final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
																			// ACTION_MANAGE_WRITE_SETTINGS takes a "package:"
																			// uri to open the page for a single app.
																			intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
																			startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
																			break;
																		}
																		case DialogInterface.BUTTON_NEGATIVE:
																		default:
																		{
																			// Just cancel
																			pendingRequestCode = -1;
																			pendingTrackIndex = -1;
																			break;
																		}
																	}
																}
															};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
																	{
																		@Override
																		public final void onCancel(DialogInterface dialog)
																		{
																			// Just cancel
																			pendingRequestCode = -1;
																			pendingTrackIndex = -1;
																		}
																	};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Before Android M the permission is granted at install, so true is returned; from M on the
	 * user's setting is asked.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
	 * telephony when a ringtone is requested; each failure shows its own toast instead of starting
	 * SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType)
	{
		if (isStorageMounted() == true)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					// A live stream has no finite file to copy, so none of the three sound types
					// can be set from it.
					if (item.type.isLiveStream() == true)
					{
						Toast.makeText(Podcast24710.this, getString(R.string.unable_to_set_live_stream, describeSoundType(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Podcast24710.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item, the playlist folder used to resolve the
							// item's path, and the RingtoneManager type.
							final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Podcast24710.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(Podcast24710.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(Podcast24710.this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so only the three types may be passed.
	 */
	private String describeSoundType(int ringtoneType)
	{
		int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}
		return getString(stringId);
	}

	/**
	 * Track index requested by the launching intent; -1 means none, and it is used by whichever
	 * runs first with both a playlist and a service, onServiceConnected or setupList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager: the manager's
	 * current playlist is seeded with path, source, modes and item class, and the intent carries
	 * the array ids. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
	 * and both stop the refresh spinner started here.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the service intent does not depend on this activity's
		// lifetime.
		final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24710_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast24710/podcast_playlist_407387_214224_24710";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710_Episode";
		Podcast24710_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24710_track_files);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24710_track_titles);
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24710_track_descriptions);

		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24710_track_types);

		// The filename is required for all PlaylistManager
		// commands.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24710_playlist.json");

		// Asking the manager to save after expanding is why the EXPANDED handler does not call
		// savePlaylist itself.
		intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the spinner now, or remembers to show it once the refresh menu item exists.
		startRefreshProgress();
	}

	/**
	 * Makes the adapter on first call and reuses it afterwards, then restores the scroll position
	 * and handles any pending autoplay.
	 */
	private void setupList()
	{
		if (recyclerView == null)
			return;

		final RecyclerView listView = recyclerView;
		// The adapter is created once per activity with this as its click, context-menu and cache
		// listener; later calls only swap playlist and cache.
		if (listView.getAdapter() == null)
		{
			// Add the playlist to the list
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24710);
			listView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				boolean serviceIsPlayingSelectedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				// Autoplay goes ahead only when the service is stopped, or paused on a different
				// playlist, so it does not interrupt playback. Example: paused on this same
				// playlist gives ok == false and nothing starts.
				boolean ok = audioService.isStopped() || (audioService.isPaused() && serviceIsPlayingSelectedPlaylist == false);
				if (ok)
					playTrackAt(autoPlayTrack);

				// The request is used up whether or not it played.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				boolean serviceIsPlayingSelectedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				boolean ok = audioService.isStopped() || (audioService.isPaused() && serviceIsPlayingSelectedPlaylist == false);
				if (ok)
					playTrackAt(0);
			}
			else
				return;

			pendingAutoPlay = false;
		}
	}

	/**
	 * Gives the shuffle mode for a freshly built or loaded playlist, starting from SEQUENTIAL; the
	 * playlist and then the service are consulted only when that starting value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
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
	 * Scrolls to the first row saved by saveListPosition in this activity's own preferences, or to
	 * row 0 when nothing has been saved.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first completely visible row plus the playlist's playback state name and current
	 * index. Nothing is written when the layout manager does not exist yet.
	 */
	private void saveListPosition()
	{
		int listIndex = 0;

		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// INVALID_POSITION (-1) occurs when no row is fully visible, for example an empty
			// list, and is stored as 0.
			if (listIndex == AdapterView.INVALID_POSITION)
				listIndex = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing, so callers can use it as their only
	 * guard before calling audioService.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean serviceIsPlayingSelectedPlaylist = false;

		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			serviceIsPlayingSelectedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
		}

		return serviceIsPlayingSelectedPlaylist;
	}

	// Whether the cached copy of a file is present on storage.
	private boolean cachedFileExists(String localFilename)
	{
		AudioCacheService service = audioCacheService;
		return service != null && localFilename != null && localFilename.length() > 0
				&& new File(service.getFilePath(localFilename)).exists();
	}

	// Brings a freshly loaded playlist in line with what the audio service
	// is playing, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare() runs before comparing the two playlists with matches().
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist))
				{
					// A service playing a different playlist keeps it, and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if the new list has the same item there;
					// otherwise the item is searched for, first as an object and then by uri.
					// Example: playing item X at index 4, a refresh puts a new episode first,
					// getItem(4) is no longer X, and indexOf(X) returns 5.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							trackIndex = -1;
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied so the context menu, which reads
				// playlist.playbackState, matches the service.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Each call starts a new CacheSyncTask and keeps only the newest in cacheSyncTask, which
	 * onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * The running track-info fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	private TrackInfoTask currentTask;

	/**
	 * Track whose info is being fetched; saved as a parcelable so a recreated activity still knows
	 * it, and onPrepareDialog of dialog 3 reads it to start the fetch.
	 */
	private AudioItem pendingItem;

	/**
	 * Storage counts as usable only in the MEDIA_MOUNTED state; read-only and unmounted states
	 * fail.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Toggled by titleBlinker on every tick.
	 */
	private boolean titleVisible = false;

	@Override
	protected final boolean isHomeActivity()
	{
		// This is not the app's home screen.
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
		return getString(R.string.Podcast24710_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// The ad gate decides from this activity and its "none" argument whether ads appear.
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// The layout must provide the recycler, track_title, time_current and contentAdLayout
		// views looked up elsewhere.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		// Adds a banner to the content ad layout after the base class has loaded its ads.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Created together with the activity on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Request to start the first track once playlist and service are both ready; onCreate resets
	 * it to false and it is cleared after use.
	 */
	private boolean pendingAutoPlay;

	protected RecyclerView recyclerView;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu and only while needRefreshAction
	 * is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means a refresh started before the menu item existed, so the spinner is started when
	 * the menu is created; it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshProgressRunning;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Passed to AppUtils.getAppName when no track text is available to share.
	 */
	int defaultTitleId = -1;

	/**
	 * Whether the playlist comes from the manager (load, expand, save) or straight from resource
	 * arrays; it drives onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Contents of the track-info dialog, kept in fields so onPrepareDialog can refill the dialog
	 * and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The list shown on screen; replaced by the manager broadcasts and shared with the audio
	 * service.
	 */
	private Playlist playlist;

	/**
	 * Last track index reported by onPositionChanged; -1 reports do not overwrite it.
	 */
	private int selectedIndex;

	private boolean retainingConfig;

	/**
	 * Coming back from the write-settings screen, the permission is checked again directly instead
	 * of relying on resultCode. If granted, the stored action continues through
	 * requestSetRingtone, which may still ask for storage permission; otherwise the pending state
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings() == true)
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	private View trackInfoView;

	/**
	 * Handles the transport buttons; play, pause and stop need a bound service, while previous and
	 * next fall back to moving the local cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before the PLAY command, so pressing play
					// switches the service to this screen's list.
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
					Intent dummyIntent = new Intent(audioService.getPlayAction(), null, Podcast24710.this, audioService.getClass());
					int playIndex;
					// Plays the playlist's current index, or index 0 when there is no playlist.
					if (playlist != null)
						playIndex = playlist.getCurrentIndex();
					else
						playIndex = 0;
					dummyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playIndex);
					dummyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(dummyIntent);

					getEventName();
					Analytics.logEvent("Podcast", "Play", "Podcast24710");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Podcast24710.this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Podcast24710.this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list it steps the track itself; otherwise only the
				// local current index moves and the rows are redrawn, without any playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Podcast24710.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Podcast24710.this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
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
				// A missing playlist counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
				// new mode with a toast.
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets up the list view, restores track-info and refresh state, then chooses where the
	 * playlist comes from: wait for a busy playlist manager, load the saved file for expandable
	 * playlists, or build directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast24710_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that content changes do not resize the view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean shouldScheduleUpdate = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Restores lastErrorHtml under the same key that onSaveInstanceState writes.
			lastErrorHtml  = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way when the activity was destroyed forces a fresh playlist
			// load below.
			shouldScheduleUpdate = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view.
			if (statusText != null)
				setStatusText(statusText);

			refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is started.
		if (Podcast24710_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24710_track_types, R.array.Podcast24710_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 is used while the info dialog is showing or a fetch is pending;
				// otherwise 24*3600*1000 = 86,400,000 ms, one day.
				final long maxAge = (showingTrackInfo || shouldScheduleUpdate) ? 0l : (24*3600*1000l);
				loadPlaylist(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast24710/podcast_playlist_407387_214224_24710";
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// so setupList can run at once; autoplay then waits for the service connection.
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast24710_track_files, R.array.Podcast24710_track_titles, R.array.Podcast24710_track_descriptions, R.array.Podcast24710_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = currentShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710_Episode";
				playlist = loaded.build();

				setupList();
			}
		}
		else
		{
			// On a fresh start the flags are worked out from the resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast24710_track_types, R.array.Podcast24710_track_files);

			// An expansion in progress shows the refresh spinner, or defers it until the menu
			// exists.
			if (Podcast24710_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// So if the user has a hardware volume control
		// button, it will change the STREAM_MUSIC
		// volume, not some other stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	private int displayRotation = -1;

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while fetching;
	 * onPrepareDialog fills the first and starts the fetch for the second.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener()
									{
										@Override
										public final void onClick(DialogInterface dialog, int which)
										{
											// Clearing the flag on OK or cancel keeps a recreated
											// activity from showing the dialog again.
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
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog; only when a task is running
				// is the state cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
														{
															@Override
															public final void onCancel(DialogInterface dialog)
															{
																if (currentTask != null)
																{
																	currentTask.cancel(true);
																	currentTask = null;
																	pendingItem = null;
																	removeDialog(3);
																}
															}
														});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	protected LinearLayoutManager layoutManager;

	/**
	 * Inflates the menu, shows share as an always-visible action with an icon or removes it, and
	 * keeps the refresh item only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		{
			inflater.inflate(R.menu.podcast_list_options_menu, menu);

			if (shareMenuVisible == true)
			{
				MenuItem menuItem = menu.findItem(R.id.share);
				if (menuItem != null)
				{
					// Set its appearance
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (menuItem != null)
					{
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
				menu.removeItem(R.id.share);

			if (needRefreshAction)
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				// A refresh started before the menu existed gets its spinner now.
				if (refreshProgressRunning)
					startRefreshProgress();
			}
			else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

			// The base class finishes the menu through its own createOptionsMenu.
			return super.createOptionsMenu(inflater, menu);
		}
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for handled items; repeat items with no playlist and unknown ids go to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean processed = false;
		switch (id)
		{
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Podcast24710.this, audioService.getClass()));
				processed = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				break;
			}
			case R.id.shuffle_mode_off:
			{
				break;
			}
			case R.id.goto_current_track:
			{
				// The episode screen opens only when the service plays this playlist and it has a
				// current track; every other case shows no_current_track and still counts as
				// handled.
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (samePlaylist && currentTrack != -1)
					{
						Intent nowPlayingIntent = new Intent(this, Podcast24710_Episode.class);
						nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						nowPlayingIntent.putExtra("TRACK_INDEX", currentTrack);
						// The playlist is handed to the episode screen through the static setter,
						// because the intent carries only the index.
						Podcast24710_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(nowPlayingIntent);
						processed = true;
					}
				}
				if (processed == false)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					processed = true;
				}
				break;
			}
			case R.id.share:
			{
				String trackInfo = "";

				// Text priority: the service's now-playing text with the current uri, then
				// describeTrack of the local current item, then the app name.
				if (audioService != null && audioService.isActive() == true)
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						String defaultTitle = getString(R.string.no_track);
						// The no_track placeholder returned by the service is not worth sharing,
						// so it is skipped.
						if (title.equals(defaultTitle) == false)
							trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += currentTrack.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						trackInfo = describeTrack(playlist.getCurrentItem());
					}
				}

				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

				startActivity(shareIntent);
				processed = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding so setupList can restore it when
				// the new list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				Analytics.logEvent("Podcast", "Refresh", "Podcast24710");
				processed = true;
				break;
			}
			case R.id.preferences:
			{
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				processed = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll position and current track whenever the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 each section is shown only when its field has text; for dialog 3 the fetch for
	 * pendingItem is started, matched to the item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Nothing is filled unless showingTrackInfo was set by prepareTrackInfo or
				// restored from saved state.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// The heading, divider line and text of a section are shown or hidden
					// together; the same pattern repeats for album, year, shoutcast and
					// description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting the scroll lets layout finish first, so the saved offset
								// can actually be reached.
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
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live streams are fetched only when their uri is new according to
					// isNewErrorHtml; a repeat uri gets the empty info and a title-only dialog
					// straight away.
					if (item.type.isLiveStream() == true)
					{
						if (isNewErrorHtml(item.uri) == true)
						{
							pendingItem = item;

							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
																				{
																					@Override
																					public final void onTrackInfo(TrackInfo2 info)
																					{
																						prepareTrackInfo(item, info);
																					}
																				};

							// The task is stored in currentTask before it starts so cancelling the
							// progress dialog can stop it.
							Downloader task = new Downloader(listener);
							currentTask = task;
							task.execute(item.uri);
						}
						else
						{
							prepareTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
																			{
																				@Override
																				public final void onTrackInfo(TrackInfo2 trackInfo)
																				{
																					prepareTrackInfo(item, trackInfo);
																				}
																			};

						// Assets are read locally through a file descriptor; anything else goes to
						// RemoteInfoTask with the uri.
						if (item.isAsset() == true)
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;

							try
							{
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the uri, for example
								// folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
								// empty folder uses the uri alone.
								String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
								AssetFileDescriptor assetFd = getAssets().openFd(fullPath);
								task.execute(assetFd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the state is cleared and a
								// title-only info dialog is posted in place of the progress
								// dialog.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
													{
														@Override
														public final void run()
														{
															removeDialog(3);
															prepareTrackInfo(item, null);
														}
													});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);

							currentTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed; the removal is posted to run after the current show.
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
			}
		}
	}

	/**
	 * Go-to-current-track is visible only when the service plays this playlist and a current index
	 * exists; supportInvalidateOptionsMenu calls after connecting or loading re-run this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true))
			{
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
					visible = true;
			}
			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps each permission request code back to its sound type and uses the stored track index; an
	 * empty grantResults array, as when the request is interrupted, counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending state is cleared after every result, including codes handed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the activity comes back from the stopped state, an expandable playlist is refreshed
	 * from the manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast24710_PlaylistManager.readStatus(this);
			// An EXPANDED status rebuilds from resources; SAVED reloads the file with a one-day
			// limit; other statuses change nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 * 3600 * 1000 = 86,400,000 ms, one day; the L suffix makes the product a
				// long.
				final long MS_PER_DAY = 24 * 3600 * 1000L;
				loadPlaylist(MS_PER_DAY);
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
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate; the scroll offset is taken from the live view only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);

		// Saving the pending item lets the recreated dialog 3 restart its fetch through
		// onPrepareDialog.
		if (pendingItem != null)
			out.putParcelable("GettingTrackInfo", pendingItem);

		out.putString("LastBad7Html", lastErrorHtml);

		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no phone radio,
	 * and setAudioAs then refuses to set a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With the menu item present the spinner starts at once and the flag is cleared; without it
	 * the flag is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress()
	{
		boolean startWhenReady;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
			startWhenReady = true;

		refreshProgressRunning = startWhenReady;
	}

	/**
	 * Binds both services and registers the four local receivers; every step is guarded so
	 * repeated onStart calls do not bind or register twice, and onStop undoes each of them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// audioBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart in that gap does not bind again.
		if (audioBound == false && audioBinding == false)
		{
			audioBinding = true;

			Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBinding == false)
		{
			cacheBinding = true;

			// The cache service is started as well as bound so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound == true && audioCacheService != null)
		{
			// When already bound, the same cache files are selected and merged again, as on first
			// connection.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast24710_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, which keeps registration balanced.
		if (audioCacheReceiver == null)
		{
			IntentFilter cacheEventFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			cacheEventFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so only broadcasts carrying that category
			// match.
			cacheEventFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheEventFilter);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds both services, unregisters every
	 * receiver and drops cached view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable == true)
		{
			// The playlist is not saved while the manager is saving or expanding.
			boolean saving = Podcast24710_PlaylistManager.isSavingOrExpanding(this);
			if (saving == false)
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound == true)
		{
			unbindService(audioConnection);
			// Both flags are reset so the next onStart binds again.
			audioBound = audioBinding = false;
		}

		// The adapter's cache is detached before unbinding so rows do not read from a service that
		// is no longer bound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);
		// Asks the cache service to persist its state before the binding is released.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = cacheBinding = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again on next use after the activity restarts.
		titleView = null;
		seekBar = null;

		// A spinner left running is collapsed and its pending flag cleared.
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reacts to the audio service's broadcasts only while that service plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Also false before the service is bound, so broadcasts that arrive before the
			// connection are ignored.
			if (isPlayingThisPlaylist() == false)
				return;

			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) == true)
			{
				intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				// A state change can move the playing marker between rows, so every row is
				// redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				if (seekBar != null)
				{
					// The position comes from the broadcast, with 0 when the extra is missing.
					int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) == true)
			{
				String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setStatusText(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles cache service broadcasts by redrawing rows, showing toasts or re-synchronising
	 * statuses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true)
			{
				// Just refresh the display so it shows any changed download status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) == true
							 || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true)
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) == true)
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						// The deletion toast is shown only when the deleted uri belongs to this
						// playlist.
						if (playlist.indexOfUri(fromUri) != -1)
						{
							Toast.makeText(Podcast24710.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) == true)
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null)
				{
					// Only the two cache files this screen selected and merged trigger a sync and
					// redraw.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast24710_cache.dat"))
					{
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty or missing error messages show no toast.
				String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast24710.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager results: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED falls back to expanding, and ERROR stops the spinner for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Evaluated before playlist is replaced, because it compares the service's
				// playlist with the old one: true when the service has no playlist or holds the
				// one about to be replaced, false when no service is bound.
				boolean autoplayTrack = audioService == null ? false : (audioService.getPlaylist() == null || true == audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast24710_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// A loaded playlist is reset to repeat OFF and the current shuffle mode,
					// whatever was stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the service's current track with the new list before the rows are
					// built.
					syncServicePlaylist(playlist);

					setupList();
					// Writes the list back with the modes just applied.
					savePlaylist();

					// When the service had no playlist or held the old one, it now gets the new
					// one.
					if (autoplayTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// No saved playlist could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				boolean autoplayTrack = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast24710_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					if (autoplayTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The refresh spinner stops even if the manager delivered no playlist.
				stopRefreshProgress();
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{
			}
			else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24710.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf needs the exact enum constant name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// Brings the cache entries of the playlist's tracks in line with the
	// files on storage and with what the audio service is doing.
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// A local copy of the service reference keeps the loop working even if onStop sets the
			// field to null meanwhile.
			AudioCacheService audioCacheService = Podcast24710.this.audioCacheService;
			boolean result = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean storageReady = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadOk = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, playingItem is AudioItem.empty() and
					// itemIsCurrentTrack is used only together with playingThisPlaylist.
					AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					// isCancelled is checked before each item, so onStop's cancel(true) stops the
					// pass between items.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String filename = item.uri;
							boolean itemIsCurrentTrack = item.isSameAs(playingItem);

							if (audioCacheService.isCached(filename))
							{
								CacheItem entry = audioCacheService.getItem(filename);
								if (entry.available)
								{
									// An entry marked available becomes unavailable when storage
									// is not ready or its file is gone.
									if (!(storageReady && cachedFileExists(entry.fileName)))
									{
										audioCacheService.setAvailable(filename, false);
										result = true;
									}
								}
								else if (entry.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReady && cachedFileExists(entry.fileName))
										audioCacheService.setAvailable(filename, true);
									else
										audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
									result = true;
								}

								// entry.status was read before the updates above, so it is the
								// status at the start of this item. Example: DOWNLOADED with a
								// missing file is set to NONE, yet status here still reads
								// DOWNLOADED, so neither branch below applies.
								CacheItem.CacheStatus status = entry.status;
								// Queued entries start downloading only when auto-download is
								// allowed and the track is a remote, non-live file.
								if (autoDownloadOk == true && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.startDownload(item.uri, false);
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !itemIsCurrentTrack))
								{
									audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves it unchanged.
							if (playingThisPlaylist && itemIsCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
									else
										audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
									result = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only availability is checked, with the same rules as the
					// first loop.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							if (audioCacheService.isCached(filename))
							{
								CacheItem entry = audioCacheService.getItem(filename);
								if (entry.available)
								{
									if (!(storageReady && cachedFileExists(entry.fileName)))
									{
										audioCacheService.setAvailable(filename, false);
										result = true;
									}
								}
								else if (entry.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageReady && cachedFileExists(entry.fileName))
										audioCacheService.setAvailable(filename, true);
									else
										audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object aResult)
		{
			// doInBackground returns a boolean, boxed into the Object result, so the cast to
			// Boolean holds.
			Boolean result = (Boolean)aResult;
			// A cancelled task does not touch the UI.
			if (isCancelled() == false)
			{
				if (result)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Newest cache sync task, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Opens the episode screen for the tapped row; the playlist goes through the static setter,
	 * and the launch is passed to AdLoader.showInterstitial wrapped in an IntentLauncher rather
	 * than started directly. Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int aIndex)
	{
		if (aIndex >= 0)
		{
			Intent nowPlayingIntent = new Intent(this, Podcast24710_Episode.class);
			nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			nowPlayingIntent.putExtra("TRACK_INDEX", aIndex);
			Podcast24710_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new IntentLauncher(this, nowPlayingIntent));
		}
	}

	/**
	 * Reports of -1 do not overwrite the remembered selection.
	 */
	@Override
	protected final void onPositionChanged(int aTrackIndex, int aSelStart)
	{
		if (aTrackIndex != -1)
			selectedIndex = aTrackIndex;
	}

	/**
	 * Permission request codes, passed to requestPermissions and matched in
	 * onRequestPermissionsResult; they differ from WRITE_SETTINGS_REQUEST (50).
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

	// Starts playing a track of the playlist through the audio service.
	private void playTrackAt(int index)
	{
		// The playlist's index moves even when playback does not start below.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				// A saved progress of 0 or more resumes there, for example 90000 sends SEEK_TO
				// 90000; a negative value sends no seek.
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
			}
			startService(playIntent);
			// Forces the next setStatusText to look up the title view again.
			titleView = null;

			// If the activity is not bound yet, it binds with the play intent so
			// onServiceConnected runs once the service is up.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Each menu item was added with the action as its group id and the track index as its item id,
	 * so groupId chooses the action and itemId the track; known groups return true, others and
	 * itemId -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case SET_RINGTONE:
				{
					// Setting a sound needs system write-settings access first and then storage
					// permission; requestWriteSettings makes the detour through system settings
					// when access is missing.
					if (canSetRingtone == true)
					{
						if (canWriteSettings() == true)
						{
							requestSetRingtone(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						}
						else
							requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
					}
					break;
				}
				case SET_NOTIFICATION_SOUND:
				{
					if (canSetNotification == true)
					{
						if (canWriteSettings() == true)
						{
							requestSetRingtone(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
						}
						else
							requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
					}
					break;
				}
				case SET_ALARM_SOUND:
				{
					if (canSetAlarm == true)
					{
						if (canWriteSettings() == true)
						{
							requestSetRingtone(PERMISSIONS_REQUEST_SET_ALARM, itemId);
						}
						else
							requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, itemId);
					}
					break;
				}
				case SHARE_DESCRIPTION:
				{
					// The share text is built with describeTrack for the chosen row, not for the
					// playing track.
					Intent shareIntent = null;
					if (shareEnabled == true)
					{
						String trackInfo = "";
						AudioItem currentTrack;

						if (playlist != null)
						{
							currentTrack = playlist.getItem(itemId);
							if (currentTrack != null)
							{
								trackInfo = describeTrack(currentTrack);

								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				case AUDIO_PLAY_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(itemId);
						// Download-and-play applies only to remote, non-live items.
						if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream())
						{
							// A fresh request code keeps this play PendingIntent distinct from
							// earlier ones, which would otherwise be reused.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(Podcast24710.this, playlist, itemId, playItem.title, requestCode);

							if (pendingIntent != null)
							{
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY and the play PendingIntent starts
								// it.
								if (audioCacheService != null)
									audioCacheService.startDownloadWithAutoplay(playItem.uri, false, true, pendingIntent);
								else
								{
									Intent autoPlayIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									autoPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playItem.uri);
									autoPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									autoPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(autoPlayIntent);
								}

								getEventName();
								Analytics.logEvent("Podcast", "Play", "Podcast24710");
							}
							else
								Toast.makeText(Podcast24710.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case AUDIO_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(itemId);
						if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream())
						{
							// Without a bound cache service the download goes through a DOWNLOAD
							// intent with AUTOPLAY false.
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
								audioCacheService.startDownload(playItem.uri, false);
						}
					}
					break;
				}
				case AUDIO_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound service; without it the item does nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem playItem = playlist.getItem(itemId);
						if (playItem != null)
							audioCacheService.cancelDownload(playItem.uri);
					}
					break;
				}
				case AUDIO_STREAM:
				case AUDIO_PLAY:
				{
					// Stream and play share one path; playTrackAt resumes from the cached
					// progress, if any.
					playTrackAt(itemId);

					getEventName();
					Analytics.logEvent("Podcast", "Play", "Podcast24710");
					break;
				}
				case AUDIO_PAUSE:
				{
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null, Podcast24710.this, audioService.getClass()));
					}
					break;
				}
				case AUDIO_STOP:
				{
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null, Podcast24710.this, audioService.getClass()));
					}
					break;
				}
				case AUDIO_REWIND:
				{
					if (audioService != null && playlist != null)
					{
						boolean rewound = false;
						// The playing row seeks to 0 and clears its saved progress; any other row
						// only has its saved progress reset to 0.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							rewound = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							rewound = true;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case AUDIO_DELETE:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(itemId);
						if (playItem != null)
						{
							// Deletion uses the bound service when available, otherwise a DELETE
							// intent for the same uri.
							if (audioCacheService != null)
								audioCacheService.deleteItem(playItem.uri);
							else
							{
								Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", playItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case SHOW_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to choose and start the fetch.
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Group ids for row context-menu actions, read back in onContextItemSelected; 1 to 3 equal the
	 * permission request codes numerically but are used only as group ids.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE_DESCRIPTION = 4;
	private static final int AUDIO_PLAY_DOWNLOAD = 11;
	private static final int AUDIO_DOWNLOAD = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_STREAM = 14;
	private static final int AUDIO_PLAY = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int AUDIO_REWIND = 18;
	private static final int AUDIO_DELETE = 19;
	private static final int SHOW_TRACK_INFO = 6;

	/**
	 * Builds a row's context menu from the item, its cache status and the service state; audio
	 * actions need a bound cache service, and share depends only on shareEnabled.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
					menu.setHeaderTitle(item.title);
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (audioCacheService != null)
				{
					// Remote items with no local file get download and stream actions; everything
					// else goes to the local branch below.
					if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri))
					{
						if (downloadMenuEnabled)
						{
							String filename = item.uri;
							boolean visible = false;
							if (audioCacheService != null)
							{
								CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
								// Download items are hidden while the track is queued,
								// downloading, downloaded or playing; download-and-play is also
								// hidden while streaming.
								visible  = status != CacheItem.CacheStatus.QUEUED &&
														   status != CacheItem.CacheStatus.DOWNLOADING &&
														   status != CacheItem.CacheStatus.DOWNLOADED &&
														   status != CacheItem.CacheStatus.PLAYING;
							}
							if (visible)
							{
								if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
									menu.add(AUDIO_PLAY_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
								menu.add(AUDIO_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
							}
						}

						String filename = item.uri;
						// Cancel appears only during an active download.
						boolean visible = audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
						if (visible)
							menu.add(AUDIO_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);

						filename = item.uri;
						visible = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
							// Stream is offered unless the track is already streaming,
							// downloading, downloaded or playing.
							visible  = status != CacheItem.CacheStatus.STREAMING &&
														   status != CacheItem.CacheStatus.DOWNLOADING &&
														   status != CacheItem.CacheStatus.DOWNLOADED &&
														   status != CacheItem.CacheStatus.PLAYING;
						}
						if (visible)
							menu.add(AUDIO_STREAM, index, 0, R.string.audio_context_menu_stream);

						// Pause, stop and rewind against the service apply only to the service's
						// current track of this playlist.
						visible = (audioService != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));
						if (visible && audioService.isPlaying())
							menu.add(AUDIO_PAUSE, index, 0, R.string.audio_context_menu_pause);
						if (visible && (audioService.isPlaying() || audioService.isPaused()))
						{
							menu.add(AUDIO_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
								menu.add(AUDIO_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
						else
						{
							// Other rows offer rewind when a saved position above 0 exists in the
							// cache.
							if (audioCacheService.getProgress(item.uri) > 0)
								menu.add(AUDIO_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						boolean visible = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
						// The state comes from playlist.playbackState, which syncServicePlaylist
						// copies from the service.
						AudioService.PlaybackState state = playlist.playbackState;
						// Play is offered unless this is the current row and it is playing.
						if (!visible || state != AudioService.PlaybackState.Playing)
							menu.add(AUDIO_PLAY, index, 0, R.string.audio_context_menu_play);
						if (visible)
						{
							if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
								menu.add(AUDIO_PAUSE, index, 0, R.string.audio_context_menu_pause);
							// Stop is offered in every state except Stopped, including paused and
							// preparing.
							if (state != AudioService.PlaybackState.Stopped)
								menu.add(AUDIO_STOP, index, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0)
								menu.add(AUDIO_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
						else
						{
							if (audioCacheService.getProgress(item.uri) > 0)
								menu.add(AUDIO_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}

						if (item != null)
						{
							// Delete is offered only when a downloaded copy exists.
							if (audioCacheService.hasLocalFile(item.uri))
							{
								menu.add(AUDIO_DELETE, index, 0, R.string.audio_context_menu_delete);
							}
						}
					}
				}

				// Share is added for every valid row while shareEnabled is true, even when the
				// cache service is not bound.
				if (shareEnabled == true)
					menu.add(SHARE_DESCRIPTION, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
