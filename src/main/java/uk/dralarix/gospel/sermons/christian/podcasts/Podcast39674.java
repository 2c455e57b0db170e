/*
 * Shows one podcast's episode list and drives playback, download, sharing, ringtone setting and
 * track info lookups for it. The playlist is either built at once from resource arrays or loaded
 * and expanded by Podcast39674_PlaylistManager, which passes it back through a static holder and
 * announces it with a local broadcast that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * saves, unbinds and unregisters them in turn. When a service connects, its connection callback
 * aligns the service's playlist with the shared playlist field, hands the cache to the list
 * adapter and starts PlaylistCacheTask. That task brings each episode's cache record into line
 * with the files on storage and with what the player is doing.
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
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistExpander;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

public class Podcast39674
	extends AndromoActivity
	implements View.OnClickListener,
		EpisodeListeners.ItemClickListener,
		EpisodeListeners.ContextMenuListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterCacheListener
{
	/**
	 * Static switch read only by onCreateItemContextMenu: while true, remote episodes that are not
	 * yet queued, downloading, downloaded or playing get the download entries in the long-press
	 * menu.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Consulted by shouldShowAds on each call; the same instance is shared by every instance of
	 * this screen because it is static.
	 */
	private static AdGate appFlags = new AdGate();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu sees it and starts the animation then. It is also kept in the saved
	 * instance state so the spinner survives a rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only on the expandable path,
	 * where the list can be fetched again.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it selects loading over building in onCreate and enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Path handed to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
	 */
	private static final String EXPANDED_PLAYLIST_NAME = "Podcast39674/podcast_playlist_407387_214224_39674";
	/**
	 * Cache file the cache service is switched to on each connect or start; the LOADED broadcast
	 * handler also checks for this name before rerunning the cache task.
	 */
	private static final String EXPANDED_CACHE_NAME = "audio_cache.dat";
	private int noValueMarkerA = -536870913;
	private int noValueMarkerB = -536870913;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	/**
	 * audioBound and audioBinding together keep onStart and playTrack from issuing a second
	 * bindService while one is outstanding; onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the audio flags, for the cache service; cacheConnecting stays true until
	 * onStop so a later onStart takes the already-bound branch instead.
	 */
	private boolean cacheBound = false;
	private boolean cacheConnecting = false;
	private CacheSnapshot cacheSource;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The pending ringtone request as menu group and list position; -1 in either means no request
	 * is pending. They survive the trip to the system settings screen and the runtime permission
	 * prompt.
	 */
	private int permissionGroupId = -1;
	private int permissionItemId = -1;
	/**
	 * Refreshed from preferences on each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	private boolean retainingInstance;
	private PlaylistCacheTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private View trackInfoView;
	private int lastSeekValue;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int titleSourceId = -1;
	private int displayRotation = -1;
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used once,
	 * either by refreshList or by the audio connection callback, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Scroll offset of the track info dialog; captured in onSaveInstanceState and reapplied when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY;
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The episode whose details are being fetched while the progress dialog is up; it is stored
	 * under "GettingTrackInfo" so a rotation resumes the lookup.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status page could not be downloaded or read; isNewHtml
	 * compares against it so that page is not requested again. DownloaderCallback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; it makes onPrepareDialog fill the dialog and makes
	 * onCreate request the playlist with a max age of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * Maps a ringtone type code to its display name for toasts. Only 1, 2 and 4 are valid;
	 * requestRingtonePermission turns menu group 3 into type 4, so any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch(ringtoneType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(resId);
	}

	/**
	 * If the refresh item is not yet in the menu, the flag defers the animation until
	 * onCreateOptionsMenu runs; otherwise the item's action view is expanded at once and the flag
	 * cleared.
	 */
	private void startRefreshAnimation()
	{
		boolean delayProgress = true;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delayProgress = false;
		}

		startProgressWhenReady = delayProgress;
	}

	/**
	 * Clearing the flag as well keeps a later onCreateOptionsMenu from restarting a spinner that
	 * has already been stopped.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * current-playlist holder, so it must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.action.SAVE", null, this, Podcast39674_PlaylistManager.class);
		saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39674_playlist.json");
		Podcast39674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Wraps createPlayIntent for the download-and-play path; the caller's request code keeps this
	 * PendingIntent distinct from others built for the same service.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY request for AudioService with the track index, player type 2, the playlist id
	 * when a playlist exists, the manager's action prefix and, when non-empty, the track title. It
	 * also embeds a PendingIntent that loads the saved playlist file, so the service can reload
	 * the list when it acts on this request.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent notifyIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
		notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
		notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

		if(playlist != null)
		{
			notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
		}

		String actionPrefix = Podcast39674_PlaylistManager.getActionPrefix();
		notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

		if(trackTitle != null && trackTitle.isEmpty() == false)
		{
			notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast39674_PlaylistManager.createLoadIntent(context, "Podcast39674_playlist.json");
		// A fresh request code from RequestCodes.next keeps this PendingIntent from being matched
		// to an existing one with an equal intent, which would reuse its extras.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return notifyIntent;
	}

	/**
	 * True only when the audio service is bound and is playing a playlist that isSamePlaylist
	 * accepts as this screen's one; most playback controls and the service broadcasts depend on
	 * it.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no per-app grant for system settings, so writing is assumed allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony service still counts as a phone.
	 */
	private boolean isCellularDevice()
	{
		boolean result = true; // default to cellular
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Builds share text as title, then a bracketed artist, album and short date in that order with
	 * only the parts present, then the uri. With title "T", artist "A" and album "B" the text is
	 * "T (A, B) " plus the uri; with no title only the uri is used. The result is always wrapped
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if(item != null)
		{
			String trackTitle = item.title;

			if(trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				nowPlayingText = trackTitle;

				if(hasArtist || hasAlbum || hasDate)
				{
					nowPlayingText += " (";

					if(hasArtist)
					{
						nowPlayingText += artist;

						if(hasAlbum)
						{
							nowPlayingText += ", " + album;
						}

						if(hasDate)
						{
							Date dateValue = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if(hasAlbum)
					{
						nowPlayingText += album;

						if(hasDate)
						{
							Date dateValue = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if(hasDate)
					{
						Date dateValue = DateParser.parse(date);
						nowPlayingText += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					nowPlayingText += ")";
				}

				if(nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}

				nowPlayingText += item.uri;
			}
			else
			{
				String uri = item.uri;

				if(uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		// The wrapping happens even when nowPlayingText is still empty, so callers that test the
		// length are testing the formatted string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A value of -1 is skipped so lastSeekValue always keeps the last real position reported.
	 */
	@Override
	protected final void onPositionChanged(int value, int flags)
	{
		if(value != -1)
		{
			lastSeekValue = value;
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id is the action code that
	 * onContextItemSelected dispatches on, and its item id is the row position. Remote episodes
	 * without a local file get download, cancel and stream entries; local or downloaded episodes
	 * get play and delete entries; both get pause, stop and rewind depending on the player state.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listPosition)
	{
		if(playlist != null && playlist.isValidIndex(listPosition))
		{
			AudioItem item = playlist.getItem(listPosition);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(audioCacheService != null)
			{
				boolean isCurrentTrack;

				// This branch covers remote episodes that have no local copy yet; everything else
				// falls to the local branch below.
				if(item != null && item.isRemote() && item.isLocalFile() == false && audioCacheService.hasLocalFile(item.uri) == false)
				{
					if(downloadMenuEnabled)
					{
						CacheStatus status = audioCacheService.getStatus(item.uri);
						// Downloading is offered only when the episode is in none of the four busy
						// or finished states.
						boolean canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;

						if(canDownload)
						{
							// Download-and-play is hidden while the episode is streaming, leaving
							// only the plain download entry.
							if(audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING)
							{
								menu.add(11, listPosition, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, listPosition, 0, R.string.audio_context_menu_download);
						}
					}

					if(audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING)
					{
						menu.add(13, listPosition, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					// Streaming is offered unless the episode is already streaming, downloading,
					// downloaded or playing; a QUEUED episode can still be streamed.
					boolean canStream = streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING;

					if(canStream)
					{
						menu.add(14, listPosition, 0, R.string.audio_context_menu_stream);
					}

					// The row is the current track only if the service plays this same playlist
					// and this row is that playlist's current index.
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);

					if(isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);

						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
					// This branch reads the state stored on the playlist rather than asking the
					// service, which the remote branch does.
					PlaybackState state = playlist.playbackState;

					if(isCurrentTrack == false || state != PlaybackState.Playing)
					{
						menu.add(15, listPosition, 0, R.string.audio_context_menu_play);
					}

					if(isCurrentTrack)
					{
						if(state == PlaybackState.Playing || state == PlaybackState.Preparing)
						{
							menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
						}

						if(state != PlaybackState.Stopped)
						{
							menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);
						}

						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, listPosition, 0, R.string.audio_context_menu_rewind);
					}

					if(item != null && audioCacheService.hasLocalFile(item.uri))
					{
						menu.add(19, listPosition, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added in both branches and also when no cache service is bound.
			if(shareEnabled)
			{
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A negative index is ignored. Otherwise the episode screen opens behind an interstitial ad,
	 * with the playlist handed over through the manager's static holder and the row passed as
	 * TRACK_INDEX.
	 */
	@Override
	public final void onItemClick(int itemIndex)
	{
		if(itemIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast39674_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast39674_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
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
		return getString(R.string.Podcast39674_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return appFlags.isAllowed(this, "none");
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
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
	 * screen. On return, a granted write permission resumes the stored ringtone request; a refusal
	 * drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(permissionGroupId != -1 && permissionItemId != -1)
				{
					requestRingtonePermission(permissionGroupId, permissionItemId);
				}
			}
			else
			{
				permissionGroupId = -1;
				permissionItemId = -1;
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
	 * Plays one row. It makes the row current, gives the service this playlist as player type 2,
	 * marks it active, and sends a PLAY request for that index. When the cache has a saved
	 * position for the episode, that position goes along as SEEK_TO so playback resumes there.
	 * Nothing is sent when the adapter or the audio service is missing.
	 */
	private void playTrack(int listPosition)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(listPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;

		if(adapter != null)
		{
			track = (AudioItem) adapter.getItem(listPosition);
		}

		if(track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent notifyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", listPosition);

			if(audioCacheService != null)
			{
				int progress = audioCacheService.getProgress(track.uri);

				// getProgress returns a negative value when there is no saved position, and then
				// playback starts from the beginning.
				if(progress >= 0)
				{
					notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
				}
			}

			startService(notifyIntent);
			// Dropping the cached view makes the next setStatusText look the title view up again.
			trackTitleView = null;

			// If the service was started but is not yet bound, the same intent also binds it so
			// the connection callback can finish setup.
			if(audioBound == false)
			{
				audioBinding = true;
				bindService(notifyIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
	 * it afterwards. The expander playlist goes to the static holder first, since the intent
	 * carries only resource ids and the file name. The result comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast, both of which stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast39674_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = EXPANDED_PLAYLIST_NAME;
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674_Episode";

		Playlist _playlist = expander.build();
		Podcast39674_PlaylistManager.setCurrentPlaylist(_playlist);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39674_track_files);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39674_track_titles);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39674_track_descriptions);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39674_track_types);
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39674_playlist.json");
		expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved playlist file, passing maxAge in milliseconds.
	 * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.action.LOAD", null, this, Podcast39674_PlaylistManager.class);
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39674_playlist.json");
		loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Handles the transport buttons. Play, pause and stop go to the service as intents; previous
	 * and next go to the service only while this playlist is active, and otherwise just move the
	 * playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();

			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent notifyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, play asks for index 0.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
					notifyIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					startService(notifyIntent);
					Analytics.logEvent("Podcast", "Play", "Podcast39674");
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent notifyIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(notifyIntent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent notifyIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(notifyIntent);
				}
			}
			else if(viewId == R.id.prev)
			{
				// When another playlist owns the player, previous only moves the local selection,
				// so nothing starts playing.
				if(isPlaylistActive())
				{
					Intent notifyIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(notifyIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlaylistActive())
				{
					Intent notifyIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(notifyIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
			}
			else if(viewId == R.id.indicator_repeat)
			{
				String message = "";

				// Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, announcing the new mode. A missing playlist counts as OFF, so the
				// first tap selects ONE_TRACK.
				switch(playlist != null ? playlist.repeatMode : RepeatMode.OFF)
				{
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, message);
						break;
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
	 * commit writes synchronously. A single Toast is kept and reused so quick taps replace the
	 * message instead of stacking; a null or empty message shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			if(message != null && message.length() > 0)
			{
				if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if(toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if(preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * playback state and current index when a playlist exists. onPause and the refresh action call
	 * it so the list returns to the same place.
	 */
	private void saveScrollPosition()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(position == -1) // nothing completely scrolled into view
			{
				position = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", position);

					if(playlist != null)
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
	 * Runs the action chosen in the long-press menu. The item id is the row position and the group
	 * id is the action code set by onCreateItemContextMenu. Cases that need a service request put
	 * it in intent, which is started once after the switch; trackPlayEvent logs a single Play
	 * event for the play-type actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int listPosition = item.getItemId();

		if(listPosition != -1)
		{
			int groupId = item.getGroupId();

			// group 6: track info
			if(groupId == 6)
			{
				if(playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(listPosition);

					if(audioItem != null)
					{
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}

				return true;
			}

			Intent intent = null;
			boolean trackPlayEvent = false;

			switch(groupId)
			{
				case 1:
				{
					// Groups 1 to 3 are ringtone, notification sound and alarm. Each first needs
					// the system write-settings permission and then the storage permission that
					// requestRingtonePermission checks.
					if(canSetRingtone)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(1, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(1, listPosition);
						}
					}

					break;
				}
				case 2:
				{
					if(canSetNotification)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(2, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(2, listPosition);
						}
					}

					break;
				}
				case 3:
				{
					if(canSetAlarm)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(3, listPosition);
						}
						else
						{
							requestWriteSettingsPermission(3, listPosition);
						}
					}

					break;
				}
				case 4:
				{
					if(shareEnabled)
					{
						Intent shareIntent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(listPosition);

							if(audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);

								// Falls back to naming the app when the built text is empty.
								if(shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, titleSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}
				case 11:
				{
					// download and play
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listPosition);

						// Live streams are never downloaded; only remote, finite episodes qualify.
						if(audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false)
						{
							int requestCode = RequestCodes.next();
							PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, listPosition, audioItem.title, requestCode);

							if(playPendingIntent != null)
							{
								if(audioCacheService != null)
								{
									audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									// Without a bound cache service, the same download with
									// autoplay is requested by intent, carrying the play
									// PendingIntent for when it finishes.
									Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
									downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}

								trackPlayEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12:
				{
					// download
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listPosition);

						if(audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false)
						{
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false);
							}
							else
							{
								// This intent is started after the switch, together with any other
								// intent chosen.
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
							}
						}
					}

					break;
				}
				case 13:
				{
					// cancel download
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(listPosition);

						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}
				// Stream and play share one path: playTrack sends the PLAY request and the service
				// decides how to fetch the audio.
				case 14:
				case 15:
				{
					// stream / play
					playTrack(listPosition);
					trackPlayEvent = true;
					break;
				}
				// Pause and stop act only on the row that is the service's current track in this
				// playlist; for any other row nothing is sent.
				case 16:
				{
					// pause
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}

					break;
				}
				case 17:
				{
					// stop
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}

					break;
				}
				// Rewind seeks the player to 0 when the row is playing and clears the saved resume
				// position either way. The list is redrawn so the row's progress display resets.
				case 18:
				{
					// rewind
					boolean updateAdapter = false;

					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(listPosition), 0);
							}

							updateAdapter = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(listPosition), 0);
							updateAdapter = true;
						}

						if(updateAdapter)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				// With a bound cache service the file is deleted directly; otherwise a DELETE
				// intent is sent after the switch.
				case 19:
				{
					// delete
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listPosition);

						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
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

			if(intent != null)
			{
				startService(intent);
			}

			if(trackPlayEvent)
			{
				Analytics.logEvent("Podcast", "Play", "Podcast39674");
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can carry it over a rotation; the view
	 * is looked up lazily and may still be absent.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the name to;
	 * null or empty names give false.
	 */
	private boolean isCachedFile(String uri)
	{
		AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its place. If the service's playlist
	 * is the same list as the new one but not the one held here, the current index is kept when
	 * the new list has the playing item at that index. Otherwise the index is found by item, then
	 * by uri. If the two lists differ, the service is left unchanged. Example: the service is at
	 * index 3 on item X and the new list holds X at 5, so index 5 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();

				if(servicePlaylist.matches((Object) playlist) == false)
				{
					if(servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						// Returning here leaves the service on its own playlist, because the new
						// list is a different playlist.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if(index == -1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem playingItem = audioService.getCurrentItem();

						if(playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);

							if(index == -1)
							{
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state so the rows draw the right
				// play or pause marks.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the pending request and asks to open the system write-settings screen for this
	 * package with request code 50; onActivityResult takes over from there. Cancel or a back press
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId)
	{
		permissionGroupId = groupId;
		permissionItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionGroupId = -1;
						permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionGroupId = -1;
				permissionItemId = -1;
			}
		});
	}

	/**
	 * Once write-settings is allowed, this checks the storage permission. If it is granted, it
	 * sets the sound at once, with group 3 becoming type 4, and clears the pending request. If
	 * not, it asks for the permission, after an explanation when the system recommends one, using
	 * the group id as request code so onRequestPermissionsResult can map the reply back.
	 */
	private void requestRingtonePermission(int groupId, final int itemId)
	{
		permissionGroupId = groupId;
		permissionItemId = itemId;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch(groupId)
			{
				case 1:
					setRingtone(itemId, 1);
					break;
				case 2:
					setRingtone(itemId, 2);
					break;
				case 3:
					setRingtone(itemId, 4);
					break;
			}

			permissionGroupId = -1;
			permissionItemId = -1;
		}
		else
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// permissionGroupId is read here when the button is pressed; the
								// negative and cancel paths clear it before that can happen.
								ActivityCompat.requestPermissions(Podcast39674.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionGroupId);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionGroupId = -1;
								permissionItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionGroupId = -1;
						permissionItemId = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid non-live item. It refuses ringtones
	 * on devices without phone service. It then hands the item, the playlist folder and the type
	 * to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtone(final int itemIndex, final int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			AudioItem item = null;

			if(playlist != null)
			{
				if(playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// ringtone type 1 needs a phone
					if(isCellularDevice() == false && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Supplies the shuffle mode for every playlist built or installed here; the local starts as
	 * SEQUENTIAL, and the lookup chain below runs only if it is null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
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
	 * Called when a lookup ends, from a callback or a posted runnable. It clears the task and
	 * pending item at once, then on the UI thread closes the progress dialog, fills the dialog
	 * fields and shows the track info dialog. For stream info the title gets the song title two
	 * line breaks below it, and the status text lists online state, listeners and bitrate.
	 */
	private void loadTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingAudioItem = null;

		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// TrackInfo2.empty() is compared by reference, so only that exact object, or
					// null, leads to the plain title branch.
					if(info != null && info != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						// With item title "T" and song title "S" the result is "T", two line
						// separators, then "S"; an empty song title leaves just "T".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These lookups fill only title, status and description, so artist, album and
					// year are emptied, and onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(final String html)
	{
		boolean isNew = false;

		if(html != null && html.equals(lastBadHtml) == false)
		{
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Dialog 2 is track info and dialog 3 is the indeterminate progress shown during a lookup.
	 * Dialog 2 inflates trackInfoView when it is created; onPrepareDialog fills it each time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Both ways of closing clear the flag so onCreate and onPrepareDialog
							// stop treating the dialog as open.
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
					})
					.create();

				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so it is rebuilt the next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Preparing dialog 3 starts the lookup for pendingAudioItem, with a downloader for live
	 * streams, an asset reader for bundled files or a remote reader for other files. Preparing
	 * dialog 2 copies the stored fields into the views. Because preparation runs on each show, a
	 * restored dialog 3 starts the lookup again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 3:
				if(pendingAudioItem != null)
				{
					final AudioItem item = pendingAudioItem;

					// A stream whose status page failed before skips the download and shows the
					// dialog with title and description only.
					if(item.type.isLiveStream())
					{
						if(isNewHtml(item.uri))
						{
							pendingAudioItem = item;
							DownloaderCallback callback = new DownloaderCallback(this, item);
							Downloader downloader = new Downloader(callback);
							trackInfoTask = downloader;
							downloader.execute(item.uri);
						}
						else
						{
							loadTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingAudioItem = item;
						TrackInfoCallback listener = new TrackInfoCallback(this, item);

						// Assets are opened relative to the playlist folder when one is set;
						// folder "audio" and uri "a.mp3" open "audio/a.mp3". A failed open posts
						// AssetErrorRunnable, which still shows the basic dialog.
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							AssetFileDescriptor fd;

							try
							{
								String fn = item.uri;
								String path = playlist != null ? playlist.folder : null;

								if(path != null && "".equals(path) == false)
								{
									fn = path + "/" + fn;
								}

								fd = getAssets().openFd(fn);
								assetTask.execute(fd);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingAudioItem = null;

								if(uiHandler != null)
								{
									uiHandler.post(new AssetErrorRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to look up, so NoItemRunnable closes
					// the progress dialog and reports it.
					if(uiHandler != null)
					{
						uiHandler.post(new NoItemRunnable(this));
					}
				}

				break;

			case 2:
				// Each section's heading, rule and text are shown only when its text is non-empty
				// and set to GONE otherwise, so empty sections take no space; a missing or empty
				// title shows track_has_no_title.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;
					View rootView = trackInfoView;
					textView = (TextView) rootView.findViewById(R.id.title_text);
					if(textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					headingView = rootView.findViewById(R.id.artist_heading);
					lineView = rootView.findViewById(R.id.artist_line);
					textView = (TextView) rootView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(headingView != null) headingView.setVisibility(View.VISIBLE);
						if(lineView != null) lineView.setVisibility(View.VISIBLE);
						if(textView != null) { textView.setText(trackInfoArtist);	textView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if(headingView != null) headingView.setVisibility(View.GONE);
						if(lineView != null) lineView.setVisibility(View.GONE);
						if(textView != null) { textView.setVisibility(View.GONE); }
					}

					headingView = rootView.findViewById(R.id.album_heading);
					lineView = rootView.findViewById(R.id.album_line);
					textView = (TextView) rootView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(headingView != null) headingView.setVisibility(View.VISIBLE);
						if(lineView != null) lineView.setVisibility(View.VISIBLE);
						if(textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if(headingView != null) headingView.setVisibility(View.GONE);
						if(lineView != null) lineView.setVisibility(View.GONE);
						if(textView != null) { textView.setVisibility(View.GONE); }
					}

					headingView = rootView.findViewById(R.id.year_heading);
					lineView = rootView.findViewById(R.id.year_line);
					textView = (TextView) rootView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(headingView != null) headingView.setVisibility(View.VISIBLE);
						if(lineView != null) lineView.setVisibility(View.VISIBLE);
						if(textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if(headingView != null) headingView.setVisibility(View.GONE);
						if(lineView != null) lineView.setVisibility(View.GONE);
						if(textView != null) { textView.setVisibility(View.GONE); }
					}

					headingView = rootView.findViewById(R.id.shoutcast_heading);
					lineView = rootView.findViewById(R.id.shoutcast_line);
					textView = (TextView) rootView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(headingView != null) headingView.setVisibility(View.VISIBLE);
						if(lineView != null) lineView.setVisibility(View.VISIBLE);
						if(textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if(headingView != null) headingView.setVisibility(View.GONE);
						if(lineView != null) lineView.setVisibility(View.GONE);
						if(textView != null) { textView.setVisibility(View.GONE); }
					}

					headingView = rootView.findViewById(R.id.description_heading);
					lineView = rootView.findViewById(R.id.description_line);
					textView = (TextView) rootView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(headingView != null) headingView.setVisibility(View.VISIBLE);
						if(lineView != null) lineView.setVisibility(View.VISIBLE);

						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

							if(scrollView != null)
							{
								// Posting the scroll lets the new text lay out first, so the
								// restored offset is applied to its full height.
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
						if(headingView != null) headingView.setVisibility(View.GONE);
						if(lineView != null) lineView.setVisibility(View.GONE);
						if(textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				break;
		}
	}

	/**
	 * Sets up the list, restores dialog and refresh state from a saved bundle, and reads the
	 * auto-play index. If the playlist manager is idle, it either loads the expandable playlist or
	 * builds a fixed one from resources and shows it. If the manager is already busy, the result
	 * arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast39674_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isConfigurationChange = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending lookup means the activity was recreated mid-lookup.
			isConfigurationChange = pendingAudioItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if(intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if(Podcast39674_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39674_track_types, R.array.Podcast39674_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Zero while a dialog is open or a lookup is pending, and otherwise one day: 24 ×
				// 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = showingTrackInfo || isConfigurationChange ? 0L : 24 * 60 * 60 * 1000l;
				// Playlist will be loaded from last expansion
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built here from the resource arrays and shown at
				// once; no manager service is involved.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = EXPANDED_PLAYLIST_NAME;
				expander = expander.fromResources(this, R.array.Podcast39674_track_files, R.array.Podcast39674_track_titles,
											R.array.Podcast39674_track_descriptions, R.array.Podcast39674_track_types);
				expander.source = PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Loading or expansion has been started but not finished yet

			if(savedInstanceState == null)
			{
				// Without saved state the flags are recomputed from resources so the refresh item
				// matches the playlist kind.
				boolean expanded = Playlist.isExpandable(this, R.array.Podcast39674_track_types, R.array.Podcast39674_track_files);
				playlistExpandable = expanded;
				needRefreshAction = expanded;
			}

			if(Podcast39674_PlaylistManager.isExpanding(this))
			{
				// Only expansion shows the spinner; a load in progress does not.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) displayRotation = display.getRotation();
	}

	/**
	 * Keeps or removes the share and refresh items. The refresh item reference is stored so the
	 * spinner can be started later, and a spinner requested before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns through the base class helper with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running lookup so its callback does not reach a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Cases that set result to false pass the item to the base class; the shuffle items always do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				boolean found = false;

				if(playlist != null && audioService != null)
				{
					boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					if(isPlaylistActive && index != -1)
					{
						found = true;
						Intent intent = new Intent(this, Podcast39674_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast39674_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}

				if(found == false)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			// The scroll position is saved first so refreshList can restore it when the expanded
			// list arrives.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Podcast", "Refresh", "Podcast39674");
				break;
			}
			case R.id.shuffle_mode_on:
			{
				result = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				result = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			// Shares the service's now-playing text and current uri when the service is active.
			// Otherwise it shares text built from this playlist's current item. If both give
			// nothing, it shares the app name.
			case R.id.share:
			{
				String shareText = "";

				if(audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();

					// The no_track placeholder text is not shared.
					if(trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null)
					{
						if(shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}

				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, titleSourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				break;
			}
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The go-to-current item is visible only while the service plays this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if(item != null)
		{
			boolean found = false;

			if(playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if(isPlaylistActive && index != -1)
				{
					found = true;
				}
			}

			item.setVisible(found);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the group ids passed by requestRingtonePermission; group 3 maps to
	 * ringtone type 4. A grant uses the stored row position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionItemId, 1);
				}

				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionItemId, 2);
				}

				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionItemId, 4);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared for every reply, granted or not.
		permissionGroupId = -1;
		permissionItemId = -1;
	}

	/**
	 * For an expandable playlist, an EXPANDED status from the manager triggers another expansion,
	 * and a SAVED status reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast39674_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache records for this playlist with storage and with
	 * the player. It returns true when any record was changed, and onPostExecute then redraws the
	 * list. The loops stop early once cancelled, which onStop does.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		public PlaylistCacheTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			AudioCacheService audioCacheService = Podcast39674.this.audioCacheService;
			boolean result = false;

			if(playlist != null && audioCacheService != null)
			{
				boolean isCachingEnabled = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				boolean isPlaying;
				AudioItem current;

				if(audioService != null)
				{
					isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, isPlaying is false, so the
					// current-track status updates below are skipped for every row.
					current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);

						if(item != null)
						{
							final String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if(audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A record marked available loses that mark when storage is
								// unavailable or its file is gone.
								if(cacheItem.available)
								{
									boolean keep = false;

									if(isCachingEnabled && isCachedFile(cacheItem.fileName))
									{
										keep = true;
									}

									if(keep == false)
									{
										result = true;
										audioCacheService.setAvailable(uri, false);
									}
								}
								else
								{
									// A downloaded record that was not marked available is marked
									// so again if its file exists; otherwise it is reset to NONE
									// so the row can be downloaded again.
									if(cacheItem.status == CacheStatus.DOWNLOADED)
									{
										boolean keep = false;

										if(isCachingEnabled)
										{
											if(isCachedFile(cacheItem.fileName))
											{
												keep = true;
											}
										}

										if(keep)
										{
											result = true;
											audioCacheService.setAvailable(uri, true);
										}
										else
										{
											result = true;
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
									}
								}

								CacheStatus status = cacheItem.status;

								// Queued remote episodes start downloading here only when
								// downloads are allowed; live streams are skipped.
								if(autoDownload && status == CacheStatus.QUEUED)
								{
									if(item.isRemote() && item.type.isLiveStream() == false)
									{
										audioCacheService.startDownload(item.uri, false);
									}
								}
								else if(status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
								{
									if(isPlaying && isCurrent)
									{
										// this is the current track
									}
									else
									{
										// this track was playing earlier but isn't playing now
										result = true;
										audioCacheService.setStatus(uri, CacheStatus.STOPPED);
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and otherwise unchanged.
							if(isPlaying && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										result = true;
										audioCacheService.setStatus(uri, CacheStatus.STREAMING);
									}
									else
									{
										result = true;
										audioCacheService.setStatus(uri, CacheStatus.PLAYING);
									}
								}
								else if(audioService.isPaused())
								{
									result = true;
									audioCacheService.setStatus(uri, CacheStatus.PAUSED);
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file availability is reconciled; play
					// states are left as they are.
					int count = playlist.size();

					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);

						if(item != null)
						{
							final String uri = item.uri;

							if(audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if(cacheItem.available)
								{
									boolean keep = false;

									if(isCachingEnabled)
									{
										if(isCachedFile(cacheItem.fileName))
										{
											keep = true;
										}
									}

									if(keep)
									{
										// item available as expected
									}
									else
									{
										result = true;
										audioCacheService.setAvailable(uri, false);
									}
								}
								else
								{
									if(cacheItem.status == CacheStatus.DOWNLOADED)
									{
										boolean keep = false;

										if(isCachingEnabled)
										{
											if(isCachedFile(cacheItem.fileName))
											{
												keep = true;
											}
										}

										if(keep)
										{
											result = true;
											audioCacheService.setAvailable(uri, true);
										}
										else
										{
											result = true;
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
									}
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground; a cancelled task never redraws.
			if(isCancelled() == false && (Boolean) result)
			{
				if(recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
		// is being recreated.
		retainingInstance = false;
	}

	/**
	 * Moves the seek bar and elapsed time to the service position, and shows 0:00 when the
	 * position is -1. It reposts itself every 1000 ms only while the service is playing, so it
	 * stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						if(timeCurrentView == null)
						{
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if(timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.format(currentPosition));
						}
					}
					else
					{
						seekBar.setProgress(currentPosition);

						if(timeCurrentView == null)
						{
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if(timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the elapsed time and flips blinkVisible, so the label blinks at the
	 * timer's rate.
	 */
	private final BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stores the new task in cacheTask, the reference onStop cancels.
	 */
	private void startCacheTask()
	{
		cacheTask = new PlaylistCacheTask();

		if(cacheTask != null)
		{
			cacheTask.execute();
		}
	}

	/**
	 * On connect, adopts the service's playlist when it is a non-empty copy of this screen's list,
	 * so the rows show the live state. Otherwise it gives the service this playlist. It then runs
	 * the cache task and starts any pending auto-play, with an explicit index taking priority over
	 * the pending flag.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();
			audioBound = true;

			if(playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced with this one rather than
				// adopted.
				if(audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				startCacheTask();

				if(autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so the go-to-current item reflects the new service state.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioBound = false;
		}
	};

	/**
	 * On connect, selects the shared cache file, merges this podcast's own cache file into it,
	 * gives the cache to the adapter and runs the cache task. A disconnect detaches the cache from
	 * the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache(EXPANDED_CACHE_NAME);
			audioCacheService.loadAndMerge("Podcast39674_cache.dat");

			if(audioService != null && playlist != null)
			{
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

				if(isActive)
				{
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;

			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Handles player broadcasts, ignoring all of them unless this playlist is the one playing. A
	 * state change redraws the list, a position change updates the seek bar and time, and an error
	 * message becomes the status text.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isPlaylistActive() == false)
			{
				return;
			}

			if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);

					if(timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if(error != null)
				{
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts. Status changes redraw the list, a deletion of one of this
	 * playlist's files is announced, and a finished cache load reruns the reconciliation task;
	 * error messages are shown as toasts.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					if(playlist.indexOfUri(fromUri) != -1)
					{
						Toast.makeText(Podcast39674.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

				// Only the two cache files this screen uses trigger the task; loads of other
				// screens' caches are ignored.
				if(filename != null && (filename.equals(EXPANDED_CACHE_NAME) || filename.equals("Podcast39674_cache.dat")))
				{
					startCacheTask();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

				if(error != null && error.length() > 0)
				{
					Toast.makeText(Podcast39674.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and updates it afterwards, then restores the scroll
	 * position. It plays the auto-play row only if the service is stopped or paused on another
	 * playlist, so a track already playing here is never interrupted. Either way the auto-play
	 * request is used up.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39674));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);

				if(audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && sameAsPlaying == false))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no index and no pending flag there is nothing to start, so the method ends
				// here.
				if(autoPlayPending == false)
				{
					return;
				}

				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && sameAsPlaying == false))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Receives playlist manager results. A loaded or expanded list replaces the field, gets repeat
	 * OFF and the shuffle mode, is synced into the service and shown. Loading also saves the list
	 * again; a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service against the
				// previous playlist; a service with no playlist counts as active.
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode oldRepeatMode = RepeatMode.OFF;
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast39674_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if(isActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode oldRepeatMode = RepeatMode.OFF;
				final ShuffleMode oldShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast39674_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if(isActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

				if(text != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus error = PlaylistStatus.valueOf(text);

					switch(error)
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

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reads the play mode, binds the audio service and starts and binds the cache service when
	 * neither is bound or pending, and registers the four local receivers. Each receiver is
	 * created only when its field is null, matching onStop, which nulls it after unregistering.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playbackSource = PodcastPreferences.getPlayMode(this);

		if(audioBound == false && audioBinding == false)
		{
			audioBinding = true;
			Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheBound == false && cacheConnecting == false)
		{
			cacheConnecting = true;
			Intent serviceConnectionIntent = new Intent(
				"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
				null,
				this.getApplicationContext(),
				AudioCacheService.class
			);
			// Starting the service before binding keeps it running after this screen unbinds in
			// onStop.
			startService(serviceConnectionIntent);
			bindService(
				serviceConnectionIntent,
				cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && audioCacheService != null)
		{
			audioCacheService.selectCache(EXPANDED_CACHE_NAME);
			audioCacheService.loadAndMerge("Podcast39674_cache.dat");
		}

		if(audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39674.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keeps the lookup and dialog state, the dialog scroll offset, the refresh flags and the
	 * status text; the keys must match those read in onCreate, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);

			if(view != null)
			{
				// The offset is read from the live scroll view so a rotation returns the dialog to
				// the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the playlist unless the manager is busy with it, and cancels the cache task. It then
	 * unbinds the audio service and detaches the cache from the adapter before asking for the
	 * cache to be saved and unbinding it. Finally it unregisters every receiver and drops the view
	 * references that onStart and the next lookups fill again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(Podcast39674_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if(adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}

		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so it is not asked for again.
     */
    static final class DownloaderCallback implements Downloader.DownloadListener2 {

        /**
         * The activity that receives the result; the callback holds it directly.
         */
        private final Podcast39674 outer;
        private final AudioItem item;

        DownloaderCallback(Podcast39674 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Only page and download errors are recorded; the uri is then skipped by isNewHtml on
            // later lookups.
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Any info, including an empty one, goes to loadTrackInfo, which closes the progress
            // dialog and shows what it has.
            outer.loadTrackInfo(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

        private final Podcast39674 outer;
        private final AudioItem item;

        TrackInfoCallback(Podcast39674 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            outer.loadTrackInfo(item, trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened; it still shows the track info dialog, using the
     * item's own title and description.
     */
    static final class AssetErrorRunnable implements Runnable {

        private final Podcast39674 outer;
        private final AudioItem item;

        AssetErrorRunnable(Podcast39674 screen, AudioItem audioItem) {
            outer = screen;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.loadTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and says so.
     */
    static final class NoItemRunnable implements Runnable {

        private final Podcast39674 outer;

        NoItemRunnable(Podcast39674 screen) {
            outer = screen;
        }

        @Override
        public final void run() {
            // Removing dialog 3 rather than dismissing it makes the next lookup build a fresh
            // progress dialog.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
